/*
 * Checks model and helper rules with no screen: User's nickname, age and online state, the gender
 * placeholders, TimeAgo labels, Subscription validity and CircleTransform.
 */
package com.elravo.chat

import android.graphics.Bitmap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the screens rest on. */
class RulesTest : AppFixture() {
    /**
     * A getter, so each use reads the clock anew, in whole seconds.
     */
    private val now get() = (System.currentTimeMillis() / 1000).toInt()

    @Test
    fun userNicknameAgeAndOnline() {
        val user = User()
        user.put("nickname", "abcdefghij\nklmnopqrst")
        // The newline becomes a space and the result is cut to 16 characters: ten letters, a space
        // and five more.
        assertEquals("abcdefghij klmno", user.nickname)
        // A year given as a string still yields an age.
        user.put("birthDay", JSONObject().put("year", "1370").put("month", 2))
        assertTrue(user.age!! in ages(1370))
        assertEquals("", user.lastSeen)
        user.put("lastSeen", now - 599)
        // 599 seconds ago counts as online and 601 does not, which places the bound at 600
        // seconds.
        assertTrue(user.isOnline)
        user.put("lastSeen", now - 601)
        assertFalse(user.isOnline)
    }

    @Test
    fun placeholderPerGender() {
        assertEquals(R.drawable.m, UserPhotoPlaceholder("m").placeholder)
        assertEquals(R.drawable.f, UserPhotoPlaceholder("f").placeholder)
        // Any gender other than m or f, here the text null, falls back to the users drawable.
        assertEquals(R.drawable.users, UserPhotoPlaceholder("null").placeholder)
        assertEquals(R.drawable.f, User().apply { put("gender", "f") }.placeHolder)
    }

    @Test
    fun timeAgoLabels() {
        val s = System.currentTimeMillis() / 1000
        assertEquals(app.getString(R.string.ago_just_now), TimeAgo.getTimeAgo(s - 10))
        // This call passes milliseconds while the others pass seconds; (s - 300) × 1000 must still
        // read as 5 minutes.
        assertEquals("5" + app.getString(R.string.ago_minutes_ago), TimeAgo.getTimeAgo((s - 300) * 1000))
        // 75 minutes reads as an hour ago.
        assertEquals(app.getString(R.string.ago_an_hour_ago), TimeAgo.getTimeAgo(s - 75 * 60))
        // 30 hours reads as yesterday.
        assertEquals(app.getString(R.string.ago_yesterday), TimeAgo.getTimeAgo(s - 30 * 3600))
        // Three days and a minute reads as 3 days.
        assertEquals("3" + app.getString(R.string.ago_days_ago), TimeAgo.getTimeAgo(s - 3 * 86400 - 60))
        // A time in the future gives null.
        assertNull(TimeAgo.getTimeAgo(s + 600))
        // Zero also gives null.
        assertNull(TimeAgo.getTimeAgo(0))
        val locale = java.util.Locale.getDefault()
        try {
            // Formats the current Date under the fa-IR locale. The finally block restores the
            // default locale so later tests are unaffected.
            java.util.Locale.setDefault(java.util.Locale("fa", "IR"))
            assertEquals(app.getString(R.string.ago_just_now), TimeAgo.covertTimeToText(java.util.Date().toString()))
        } finally {
            java.util.Locale.setDefault(locale)
        }
    }

    @Test
    fun subscriptionValidWhileStatusOneAndNotExpired() {
        fun sub(status: Int, expire: Int) = Subscription().apply { put("status", status); put("expire", expire) }
        assertTrue(SubscriptionIsValid(sub(1, now + 60)).isValid!!)
        assertFalse(SubscriptionIsValid(sub(0, now + 60)).isValid!!)
        assertFalse(SubscriptionIsValid(sub(1, now - 60)).isValid!!)
        // Two days and 60 seconds left gives 2, so only whole days are counted.
        assertEquals("2", sub(1, now + 2 * 86400 + 60).days)
    }

    @Test
    fun circleTransformCropsToACentredCircle() {
        val source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        source.eraseColor(android.graphics.Color.RED)
        // A 200×100 source yields a 100×100 circle, the shorter side, and the source bitmap is
        // recycled.
        val circle = CircleTransform().transform(source)
        assertEquals(100, circle.width)
        assertEquals(100, circle.height)
        assertTrue(source.isRecycled)
        val tall = Bitmap.createBitmap(30, 90, Bitmap.Config.ARGB_8888)
        // For a 30×90 source the width is the shorter side, so the result is 30 high.
        assertEquals(30, CircleTransform().transform(tall).height)
    }
}
