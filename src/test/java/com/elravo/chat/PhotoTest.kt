/*
 * Covers the two ways a photo is set: ProfilePhotoActivity after signup, and the edit button on
 * the profile tab. Both go through cropPhoto and then read the user back from the server.
 */
package com.elravo.chat

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The profile photo step and the photo change, through the crop screen. */
class PhotoTest : AppFixture() {
    @Test
    fun profilePhotoIsCroppedUploadedAndOpensMain() {
        val me = Server.completeUser()
        signIn(me)
        val step = start<ProfilePhotoActivity>()
        step.findViewById<View>(R.id.editProfilePhoto).performClick()
        cropPhoto(step)
        // Once the upload is done, the photo step opens MainActivity.
        assertEquals(MainActivity::class.java.name, waitForStarted(step).component!!.className)
        val user = me.get()
        assertTrue(user.getJSONObject("photo").getString("name").endsWith("photo.jpg"))
        // photo and thumb carry the same file name.
        assertEquals(user.getJSONObject("photo").getString("name"), user.getJSONObject("thumb").getString("name"))
    }

    @Test
    fun myProfileChangesThePhoto() {
        val me = Server.completeUser()
        val main = mainOn(me, R.id.navigation_profile, R.id.editPhoto)
        main.findViewById<View>(R.id.editPhoto).performClick()
        cropPhoto(main)
        // The save finishes after the click returns, so the test polls the server until photo
        // exists.
        waitUntil { me.get().has("photo") }
        assertTrue(me.get().getJSONObject("photo").getString("name").endsWith("photo.jpg"))
    }
}
