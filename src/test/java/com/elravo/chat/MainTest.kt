/*
 * Checks MainActivity's bottom navigation and people tabs, the signature preference, the start of
 * SearchActivity, and the push receiver. Where a screen needs a user, each test signs in as a
 * fresh complete user. Fragment changes are read only after idling the main looper, so that
 * pending transactions have run.
 */
package com.elravo.chat

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Main navigation, the people tabs, settings, the search screen and push. */
class MainTest : AppFixture() {
    /**
     * Idles the main looper first, so a pending fragment transaction has run before main_container
     * is read.
     */
    private fun shown(main: MainActivity): Fragment? {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.main_container)
    }

    @Test
    fun opensOnPeopleTabsAndEachItemShowsItsFragment() {
        signIn(Server.completeUser())
        val main = start<MainActivity>()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(R.id.navigation_users, nav.selectedItemId)
        assertTrue(shown(main) is UsersFragment)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Trends", "NearBy", "Favorite"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The middle tab, NearBy at index 1, is selected when the screen opens.
        assertEquals(1, tabs.selectedTabPosition)
        assertTrue((0 until tabs.tabCount).all { tabs.getTabAt(it)!!.icon != null })
        val expected = mapOf(
            R.id.navigation_profile to ProfileFragment::class.java, R.id.navigation_chat to ChatFragment::class.java,
            R.id.navigation_subscription to SubscriptionFragment::class.java,
            R.id.navigation_settings to SettingFragment::class.java, R.id.navigation_users to UsersFragment::class.java,
        )
        // mapOf keeps insertion order, so the loop ends by going from settings back to
        // UsersFragment. Each item must leave exactly the mapped class in main_container.
        for ((item, type) in expected) {
            nav.selectedItemId = item
            assertEquals(type, shown(main)!!.javaClass)
        }
    }

    @Test
    fun settingsKeepTheSignature() {
        signIn(Server.completeUser())
        val main = start<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        val settings = shown(main) as SettingFragment
        (settings.findPreference("signature") as EditTextPreference).text = "Hello from Sara"
        // Setting the preference's text writes it to the default shared preferences under the same
        // key.
        assertEquals("Hello from Sara", PreferenceManager.getDefaultSharedPreferences(app).getString("signature", null))
    }

    @Test
    fun searchScreenOpensWithThePeopleTabs() {
        signIn(Server.completeUser())
        val search = start<SearchActivity>()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // SearchActivity hosts the same UsersFragment, with its tabs, in its own main_container.
        assertTrue(search.supportFragmentManager.findFragmentById(R.id.main_container) is UsersFragment)
        assertTrue(search.findViewById<TabLayout>(R.id.tabs) != null)
    }

    @Test
    fun pushShowsAToastAndANotification() {
        // The receiver is given the Parse push intent directly, with an alert text and a push_hash
        // made unique by the clock.
        val push = Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("com.parse.Data", JSONObject().put("alert", "hi").put("push_hash", "push" + System.nanoTime()).toString())
        PushBroadcastReceiver().onReceive(app, push)
        // The toast text includes the intent's action, and the single notification shown carries
        // the alert as its text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.parse.push.intent.RECEIVE"))
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertEquals("hi", shown.single().extras.getString(android.app.Notification.EXTRA_TEXT))
    }
}
