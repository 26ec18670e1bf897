package lol.thedihmaster.sonava.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit client for the Sonava app API.
 */
interface SonavaApi {

    @GET("api/app/version")
    suspend fun appVersion(): AppVersion

    @POST("api/app/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /** Revokes the current Bearer token server-side. */
    @POST("api/app/auth/logout")
    suspend fun logout()

    @GET("api/app/me")
    suspend fun me(): MeResponse

    /** Paginated tracks. */
    @GET("api/app/tracks")
    suspend fun tracks(
        @Query("limit") limit: Int = 40,
        @Query("page") page: Int = 1,
    ): TrackList

    /** The same endpoint, filtered by a search query. */
    @GET("api/app/tracks")
    suspend fun search(
        @Query("search") q: String,
        @Query("limit") limit: Int = 40,
    ): TrackList

    @GET("api/app/genres")
    suspend fun genres(): GenreList

    /**
     * Pages are 1-based here and in tracks(), and page 1 is the default.
     */
    @GET("api/app/artists")
    suspend fun artists(
        @Query("limit") limit: Int = 60,
        @Query("page") page: Int = 1,
    ): ArtistList

    /** Tracks of a genre (the same endpoint with a genre filter). */
    @GET("api/app/tracks")
    suspend fun tracksByGenre(
        @Query("genre") genre: String,
        @Query("limit") limit: Int = 60,
    ): TrackList

    /** Tracks of an artist. */
    @GET("api/app/tracks")
    suspend fun tracksByArtist(
        @Query("artist") artistId: Long,
        @Query("limit") limit: Int = 60,
    ): TrackList

    companion object {
        fun create(): SonavaApi {
            // A reflective adapter factory for Kotlin classes that honours constructor defaults
            // and nullability.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

            // The token is read on every request, so signing in and out takes effect without
            // rebuilding the client.
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val req = chain.request().newBuilder()
                        .apply {
                            val key = ""
                            if (key.isNotEmpty()) header("X-API-Key", key)
                            header("User-Agent", "SonavaAndroid/2.0")
                            // When signed out, requests go without Authorization. After clear()
                            // the next request drops it.
                            Session.token?.let { header("Authorization", "Bearer $it") }
                        }
                        .build()
                    chain.proceed(req)
                }
                .addInterceptor(
                    HttpLoggingInterceptor().apply {
                        // Logging is disabled so the Bearer header is never written out.
                        level = HttpLoggingInterceptor.Level.NONE
                    }
                )
                .build()

            // Relative paths like "api/app/me" resolve against this base URL, which must end with
            // "/". The system property sonava.api.url points it elsewhere, e.g. at a local server.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("sonava.api.url", "https://sonava.example/"))
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(SonavaApi::class.java)
        }
    }
}
