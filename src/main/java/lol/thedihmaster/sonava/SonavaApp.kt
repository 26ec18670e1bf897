/*
 * Initialises Session once at process start, before any activity is created.
 */
package lol.thedihmaster.sonava

import android.app.Application
import lol.thedihmaster.sonava.data.Session

class SonavaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
    }
}
