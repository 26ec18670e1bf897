package lol.thedihmaster.sonava

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import lol.thedihmaster.sonava.data.LoginRequest
import lol.thedihmaster.sonava.data.Session
import lol.thedihmaster.sonava.data.SonavaApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val api = TestApi(bindService = false)

    private fun authorization() = api.requests.last().getHeader("Authorization")

    @Test
    fun aSavedTokenGoesWithEveryRequestAndSurvivesARestartUntilLogout() = runBlocking {
        val user = """{"id":1,"name":"سارا","email":"s@example.com","role":null,"avatar_url":null}"""
        api.json("/api/app/auth/login", """{"token":"t-1","user":$user}""")
        api.json("/api/app/me", """{"user":$user}""")
        api.json("/api/app/auth/logout", "{}")
        val sonava = SonavaApi.create()
        val login = sonava.login(LoginRequest("s@example.com", "secret"))
        assertEquals("""{"email":"s@example.com","password":"secret"}""", api.requests.last().body.readUtf8())
        assertNull(authorization())
        Session.save(login.token, login.user)
        assertEquals("سارا", sonava.me().user.name)
        assertEquals("Bearer t-1", authorization())
        // A restart forgets what was in memory; init reads the token back from storage.
        Session::class.java.getDeclaredField("token").apply { isAccessible = true }.set(Session, null)
        Session.init(ApplicationProvider.getApplicationContext())
        sonava.me()
        assertEquals("Bearer t-1", authorization())
        sonava.logout()
        Session.clear()
        sonava.me()
        assertNull(authorization())
    }
}
