/*
 * Checks ProfileActivity and the profile tab of MainActivity against the server. ProfileActivity
 * is opened with a toUser id; it shows that user's fields and photo, adds them to favorites and
 * opens the chat with them. The tab shows the signed-in user, routes its buttons to other screens,
 * and on logout empties the local store. Each test signs in before starting a screen, since the
 * screens read the current user.
 */
package com.elravo.chat

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Someone's profile and my own. */
class ProfileTest : AppFixture() {
    @Test
    fun someonesProfileShowsTheirFieldsAndOpensTheChat() {
        val me = Server.completeUser()
        val ali = Server.completeUser(nickname = "Ali", gender = "m", year = 1375)
        val photo = Server.uploadPhoto()
        // Gives ali a relation, a single lookingFor entry and an uploaded photo, so that each
        // field has a known value to check.
        ali.update(JSONObject().put("relation", "divorce").put("lookingFor", JSONArray().put("friend")).put("photo", photo))
        val earlier = Server.completeUser()
        // A favorite already in the list lets the check below show that ali is added next to it
        // rather than replacing it.
        me.addTo("favoriteList", earlier.pointer)
        signIn(me)
        val profile = start<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("toUser", ali.id))
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals("Ali", text(R.id.nickname))
        // The age only has to fall within ages(1375), not match one number.
        assertTrue(text(R.id.age).toInt() in ages(1375))
        assertEquals(app.getString(R.string.male), text(R.id.gender))
        assertEquals(app.getString(R.string.divorce), text(R.id.relation))
        // The order is chat, friend, romance. Only friend is visible, matching ali's lookingFor.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.chat, R.id.friend, R.id.romance).map { profile.findViewById<View>(it).visibility })
        waitForImage(profile.findViewById(R.id.profilePhoto), photo.getString("url"))
        // Favorite is a menu item, so it is clicked through the activity's shadow rather than
        // through a view.
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.action_favorite)
        // The related list must hold exactly the earlier favorite and ali.
        waitUntil { Server.related(me, "favoriteList").toSet() == setOf(earlier.id, ali.id) }
        profile.findViewById<View>(R.id.action_message).performClick()
        val intent = waitForStarted(profile)
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        assertEquals(ali.id, intent.getStringExtra("toUser"))
    }

    @Test
    fun aProfileThatCantBeLoadedCloses() {
        signIn(Server.completeUser())
        val profile = start<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("toUser", "noSuchUser"))
        // An id with no user behind it makes the screen finish during start.
        assertTrue(profile.isFinishing)
    }

    private fun myProfile(user: TestUser) = mainOn(user, R.id.navigation_profile, R.id.editProfile)

    @Test
    fun myProfileShowsMeAndRoutesItsButtons() {
        val me = Server.completeUser(nickname = "Sara")
        val main = myProfile(me)
        assertEquals("Sara", main.findViewById<TextView>(R.id.nickname).text.toString())
        assertEquals(me.id, main.findViewById<TextView>(R.id.userId).text.toString())
        main.findViewById<View>(R.id.editProfile).performClick()
        val edit = waitForStarted(main)
        assertEquals(SignupActivity::class.java.name, edit.component!!.className)
        assertEquals("edit", edit.getStringExtra("action"))
        main.findViewById<View>(R.id.terms).performClick()
        assertEquals("https://www.chatapp.example/terms.html", waitForStarted(main).dataString)
        main.findViewById<View>(R.id.help).performClick()
        assertEquals("https://www.chatapp.example/help.html", waitForStarted(main).dataString)
        main.findViewById<View>(R.id.support).performClick()
        val support = waitForStarted(main)
        assertEquals(MessageActivity::class.java.name, support.component!!.className)
        // The support user is found on the server by its role, and the message screen must open
        // toward that user.
        val supportId = Server.find("_User", JSONObject().put("role", "support")).getJSONObject(0).getString("objectId")
        assertEquals(supportId, support.getStringExtra("toUser"))
    }

    @Test
    fun logoutClearsTheLocalStoreAndOpensSplash() {
        val main = myProfile(Server.completeUser())
        // Pinning puts the user into the local datastore, so the emptiness check after logout has
        // something to remove.
        ParseUser.getCurrentUser().pin("chats")
        // Queued behind the screen's own fetch of the current user, so that one has landed, as a
        // user sees the screen before pressing logout.
        ParseUser.getCurrentUser().fetch()
        main.findViewById<View>(R.id.logout).performClick()
        assertEquals(SplashActivity::class.java.name, waitForStarted(main).component!!.className)
        assertNull(ParseUser.getCurrentUser())
        // After logout, no _User is left in the local datastore.
        assertTrue(ParseQuery.getQuery<ParseObject>("_User").fromLocalDatastore().find().isEmpty())
        assertTrue(main.isFinishing)
    }
}
