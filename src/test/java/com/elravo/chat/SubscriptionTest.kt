/*
 * Covers the subscription tab of MainActivity and SubscriptionActivity. Without a subscription,
 * plans load into a list and purchase opens a payment page on the server, which leaves the user
 * unpaid. With a subscription from subscribe(), a detail panel replaces the list. Recreating
 * SubscriptionActivity keeps a single SubscriptionFragment.
 */
package com.elravo.chat

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Subscriptions, with the billing stand-in that always answers unpaid. */
class SubscriptionTest : AppFixture() {
    private fun subscriptionTab(user: TestUser) = mainOn(user, R.id.navigation_subscription, R.id.subscriptiondetail)

    @Test
    fun withoutSubscriptionThePlansAreListedAndPurchaseStaysUnpaid() {
        val me = Server.completeUser()
        val main = subscriptionTab(me)
        val plans = main.findViewById<RecyclerView>(R.id.planRecyclerView)
        // Plans load asynchronously, so the test waits until at least two rows are bound.
        waitUntil { (plans.adapter?.itemCount ?: 0) >= 2 }
        val row = rows(plans)[0]
        assertTrue(row.findViewById<TextView>(R.id.title).text.startsWith("اشتراک"))
        row.findViewById<View>(R.id.purchase).performClick()
        val page = waitForStarted(main)
        assertEquals(android.content.Intent.ACTION_VIEW, page.action)
        // The payment page sits at the server's root: the API url without its /api suffix,
        // followed by /pay?pid=.
        assertTrue(page.dataString!!.startsWith(Server.url.removeSuffix("/api") + "/pay?pid="))
        // Fetches the page directly. It must report no payment, and the user must gain no
        // subscription field.
        val body = java.net.URL(page.dataString).readText()
        assertTrue(body.contains("The payment was not made."))
        assertFalse(me.get().has("subscription"))
    }

    @Test
    fun theSubscriptionScreenKeepsOneListWhenRecreated() {
        signIn(Server.completeUser())
        val screen = org.robolectric.Robolectric.buildActivity(SubscriptionActivity::class.java).setup().recreate().get()
        // Recreating the activity must not add a second SubscriptionFragment.
        assertEquals(1, screen.supportFragmentManager.fragments.count { it is SubscriptionFragment })
    }

    @Test
    fun aValidSubscriptionShowsItsDetailsAndDaysLeft() {
        val main = subscriptionTab(Server.completeUser().subscribe())
        // With a valid subscription, the detail panel shows and the plan list is hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.subscriptiondetail).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.planRecyclerView).visibility)
        // The days left, type and end date are the values set by subscribe() on the server.
        assertEquals("3 روز", main.findViewById<TextView>(R.id.days).text.toString())
        assertEquals("vip", main.findViewById<TextView>(R.id.type).text.toString())
        assertEquals("1398/01/04", main.findViewById<TextView>(R.id.end).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.title).text.startsWith("اشتراک"))
    }
}
