package com.elravo.chat

import android.app.Activity
import android.content.Intent
import com.parse.ParseUser
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): boots the app as Android does, the manifest's application and then
 * its launcher activity, follows the screens it opens, and prints the screen it reached. With
 * -Dstart.session=TOKEN it starts signed in as that session's user.
 */
class StartApp : AppFixture() {
    @Test
    fun start() {
        System.getProperty("start.session")?.takeIf { it.isNotEmpty() }?.let { ParseUser.become(it) }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            val shown = screen
            intent = null
            try {
                waitUntil(10) { shadowOf(shown).nextStartedActivity?.also { intent = it } != null }
            } catch (settled: AssertionError) {
                // the screen opened nothing else: it is the one reached
            }
        }
        println("Screen reached: ${screen!!.javaClass.simpleName}")
        println("Texts shown: " + texts(screen.window.decorView).filter { it.isNotBlank() })
    }
}
