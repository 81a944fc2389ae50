/*
 * Runs phone sign-in on the Auth screen against the server. sendNumber starts Auth, types the
 * number and presses the second child of step1. signIn then waits for step2, types a code and
 * presses its third child. By default the code is the one the server recorded for that phone. Each
 * test then checks which screen opens or which error the fields show.
 */
package com.elravo.chat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Phone sign-in through Auth and the cloud functions initAuth and logIn. */
class SignInTest : AppFixture() {
    /**
     * Set by sendNumber; every helper that reads it runs after that call.
     */
    private lateinit var auth: Auth

    /**
     * Buttons are found by their index in the step's layout, so reordering the layout's children
     * changes which button is clicked.
     */
    private fun button(step: Int, index: Int) = (auth.findViewById<ViewGroup>(step)).getChildAt(index)

    private fun sendNumber(phone: String) {
        auth = start()
        auth.findViewById<EditText>(R.id.phone_number).setText(phone)
        button(R.id.step1, 1).performClick()
    }

    private fun signIn(phone: String, code: (String) -> String = { Server.smsCode(it) }) {
        sendNumber(phone)
        waitUntil { auth.findViewById<View>(R.id.step2).visibility == View.VISIBLE }
        // The code step must echo the number that was sent.
        assertEquals(phone, auth.findViewById<TextView>(R.id.phoneLabel).text.toString())
        auth.findViewById<EditText>(R.id.code).setText(code(phone))
        button(R.id.step2, 2).performClick()
    }

    @Test
    fun newNumberReachesSignup() {
        signIn(Server.newPhone())
        val intent = waitForStarted(auth)
        assertEquals(SignupActivity::class.java.name, intent.component!!.className)
        assertEquals("signup", intent.getStringExtra("action"))
    }

    @Test
    fun completedNumberReachesMain() {
        val user = Server.completeUser()
        signIn(user.phone)
        assertEquals(MainActivity::class.java.name, waitForStarted(auth).component!!.className)
        assertEquals(user.id, com.parse.ParseUser.getCurrentUser().objectId)
    }

    @Test
    fun aFailedSwitchToTheNewSessionShowsTheCodeStepAgain() {
        val phone = Server.newPhone()
        signIn(phone)
        // The server's answer waits for the main thread, left idle here; meanwhile the session it made ends.
        var session: org.json.JSONObject? = null
        // With idle = false the main looper is not run, so the app cannot yet handle the server's
        // sign-in answer. The session the server made can then be found and deleted before the app
        // switches to it.
        waitUntil(idle = false) {
            val user = Server.find("_User", org.json.JSONObject().put("username", phone)).optJSONObject(0)
            session = user?.let { Server.find("_Session", org.json.JSONObject().put("user", Server.pointer("_User", it.getString("objectId")))).optJSONObject(0) }
            session != null
        }
        // Deleting the session makes the app's switch to it fail.
        Server.call("DELETE", "classes/_Session/" + session!!.getString("objectId"))
        val code = auth.findViewById<EditText>(R.id.code)
        waitUntil { code.error != null }
        assertEquals("خطا در ورود", code.error.toString())
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.step2).visibility)
        // After the failure no user is signed in.
        assertNull(com.parse.ParseUser.getCurrentUser())
    }

    @Test
    fun emptyNumberIsRefused() {
        sendNumber("")
        assertEquals("شماره موبایل خود را وارد کنید", auth.findViewById<EditText>(R.id.phone_number).error.toString())
    }

    @Test
    fun wrongCodeIsRefused() {
        // A code of 1 is never the one the server sent.
        signIn(Server.newPhone()) { "1" }
        val code = auth.findViewById<EditText>(R.id.code)
        waitUntil { code.error != null }
        assertEquals("کد وارد شده معتبر نمی باشد", code.error.toString())
        assertNull(com.parse.ParseUser.getCurrentUser())
    }
}
