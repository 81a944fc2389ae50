/*
 * Drives SignupActivity in its signup and edit modes. form signs the user in and starts the screen
 * with the action extra. In signup mode a save writes the profile to the server and opens the
 * photo step. In edit mode it writes the change and finishes with no further screen.
 */
package com.elravo.chat

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The profile form in signup and edit mode. */
class SignupTest : AppFixture() {
    /**
     * By default the user comes from Server.newUser, so the form starts without profile fields.
     */
    private fun form(action: String, user: TestUser = Server.newUser()): SignupActivity {
        signIn(user)
        return start(Intent(app, SignupActivity::class.java).putExtra("action", action))
    }

    @Test
    fun signupSavesTheProfileAndOpensThePhotoStep() {
        val user = Server.newUser()
        val signup = form("signup", user)
        assertEquals("", signup.findViewById<EditText>(R.id.nickname).text.toString())
        signup.findViewById<EditText>(R.id.nickname).setText("Sara")
        signup.findViewById<RadioGroup>(R.id.gender_select_radio_group).check(R.id.genderF)
        signup.findViewById<RadioGroup>(R.id.relation_radio_group).check(R.id.rMarried)
        signup.findViewById<CheckBox>(R.id.lookingFor_chat).isChecked = true
        // Spinner positions start at 0. Year position 11 is saved as 1370, and month position 4 is
        // saved as month 5.
        signup.findViewById<Spinner>(R.id.birthday_year_spinner).setSelection(11)
        signup.findViewById<Spinner>(R.id.birthday_month_spinner).setSelection(4)
        // Runs queued main-thread work so the spinners' selection handling takes effect before
        // save is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        signup.findViewById<android.view.View>(R.id.save_profile_btn).performClick()
        assertEquals(ProfilePhotoActivity::class.java.name, waitForStarted(signup).component!!.className)
        val saved = user.get()
        assertEquals("Sara", saved.getString("nickname"))
        assertEquals("f", saved.getString("gender"))
        assertEquals("married", saved.getString("relation"))
        assertEquals("chat", saved.getJSONArray("lookingFor").getString(0))
        assertEquals(1370, saved.getJSONObject("birthDay").getInt("year"))
        assertEquals(5, saved.getJSONObject("birthDay").getInt("month"))
        // Saving in signup mode also marks the profile as completed.
        assertTrue(saved.getBoolean("isCompleted"))
    }

    @Test
    fun emptyNicknameOrNoGenderIsRefused() {
        val user = Server.newUser()
        val signup = form("signup", user)
        val gender = signup.findViewById<RadioGroup>(R.id.gender_select_radio_group)
        gender.check(R.id.genderM)
        // The gender is set, so the refusal can only come from the empty nickname, which shows as
        // the field's error.
        signup.findViewById<EditText>(R.id.nickname).setText("")
        signup.findViewById<android.view.View>(R.id.save_profile_btn).performClick()
        assertEquals("نام خود را وارد کنید.", signup.findViewById<EditText>(R.id.nickname).error.toString())
        gender.clearCheck()
        signup.findViewById<EditText>(R.id.nickname).setText("Sara")
        signup.findViewById<android.view.View>(R.id.save_profile_btn).performClick()
        // With a nickname but no gender, the refusal comes as a toast instead of a field error.
        assertEquals("جنسیت انتخاب شود", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertNothingStarted(signup)
        // Neither refusal starts a screen or writes a nickname to the server.
        assertFalse(user.get().has("nickname"))
    }

    @Test
    fun editModeSavesAndFinishes() {
        val user = Server.completeUser(nickname = "Old")
        val edit = form("edit", user)
        // Edit mode fills the form from the saved profile.
        assertEquals("Old", edit.findViewById<EditText>(R.id.nickname).text.toString())
        edit.findViewById<EditText>(R.id.nickname).setText("New")
        edit.findViewById<android.view.View>(R.id.save_profile_btn).performClick()
        waitUntil { edit.isFinishing }
        assertEquals("New", user.get().getString("nickname"))
        // Edit mode finishes without opening the photo step.
        assertNull(shadowOf(edit).nextStartedActivity)
    }
}
