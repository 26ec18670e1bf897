package lol.thedihmaster.sonava.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns auth state: the Bearer token (persisted in SharedPreferences) and the
 * current user (kept in memory).
 *
 * The token lives only in private app storage. Never log it or move it to
 * cleartext/backup.
 */
object Session {

    private const val PREFS = "sonava_session"
    private const val KEY_TOKEN = "token"

    /**
     * init must run before save, clear or prefs. Otherwise the lateinit access throws.
     */
    private lateinit var appContext: Context

    /**
     * Volatile because the request interceptor reads it on OkHttp threads.
     */
    @Volatile
    var token: String? = null
        private set

    private val _user = MutableStateFlow<AppUser?>(null)
    val user: StateFlow<AppUser?> = _user.asStateFlow()

    /**
     * After init the token may be restored while user is still null.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        token = prefs().getString(KEY_TOKEN, null)
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(token: String, user: AppUser) {
        // The field is set before the async apply(), so the next request already carries the
        // token.
        this.token = token
        prefs().edit().putString(KEY_TOKEN, token).apply()
        _user.value = user
    }

    fun setUser(user: AppUser?) {
        _user.value = user
    }

    fun clear() {
        token = null
        prefs().edit().remove(KEY_TOKEN).apply()
        _user.value = null
    }

    val isSignedIn: Boolean get() = token != null
}
