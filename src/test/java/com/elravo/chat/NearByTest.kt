/*
 * Runs the nearby-people search against the server through the main screen. Each test places users
 * around a random spot and feeds the device that spot as a GPS fix. It then clicks search and next
 * and reads the single card the list shows. spot is drawn once per test instance by querying the
 * server, and place sets users due north of it. Users must be placed before nearBy starts the
 * screen, because the search reads the server when clicked. One test binds NearByAdapter rows
 * directly, and one checks that having no location provider leads to the location dialog.
 */
package com.elravo.chat

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.apptik.widget.MultiSlider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** People near you, by the cloud function nearMe, one card at a time. */
class NearByTest : AppFixture() {
    // A spot of this run's own: no user placed by an earlier run lies within the search's 500 km.
    private val spot = generateSequence { (-600..600).random() / 10.0 to (-1700..1700).random() / 10.0 }.first { (lat, lon) ->
        val near = JSONObject().put("\$nearSphere", JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon))
            .put("\$maxDistance", 600 / 6371.0) // radians
        // Draws a latitude in -60..60 and a longitude in -170..170 in 0.1 degree steps, keeping
        // the first spot whose query finds no user. The query's $maxDistance is in radians: 600 /
        // 6371 is 600 km on a 6371 km Earth radius. That is wider than the 500 km search, so
        // earlier runs' users stay out. Each draw is one server round trip.
        Server.find("_User", JSONObject().put("location", near), "limit=1&").length() == 0
    }
    private val lat = spot.first
    private val lon = spot.second

    /**
     * One degree of latitude is about 111.2 km, so kmNorth / 111.2 gives the latitude offset. For
     * example, 5 km gives about 0.045 degrees. Longitude is unchanged, so each placed user sits
     * straight north of the searcher.
     */
    private fun place(user: TestUser, kmNorth: Double) = user.update(
        JSONObject().put("location", JSONObject().put("__type", "GeoPoint").put("latitude", lat + kmNorth / 111.2).put("longitude", lon))
    )

    /**
     * Signs in a fresh complete user and grants fine location. The GPS provider is turned on only
     * when located is true. The searcher ends up at spot, 1 km from Near and 5 km from Far.
     */
    private fun nearBy(located: Boolean): MainActivity {
        signIn(Server.completeUser())
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The device's position is the host's part.
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, located)
        // The network provider is always off, so the simulated GPS fix is the only possible
        // position. With located false, no provider is on and no fix exists.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        if (located) {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis()
                // The fix is stamped with the present wall clock and boot clock, as a freshly
                // taken fix would be.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val main = start<MainActivity>()
        // start returns before the nearby views exist, so the test waits for the search button to
        // appear before using the screen.
        waitUntil { main.findViewById<View>(R.id.search) != null }
        return main
    }

    /**
     * Returns a nickname only when the list is visible and holds exactly one item, otherwise null.
     * A waitUntil on a name therefore also checks that cards come one at a time.
     */
    private fun card(main: MainActivity): String? {
        val list = main.findViewById<RecyclerView>(R.id.nearByRecyclerView)
        if (list.visibility != View.VISIBLE || list.adapter?.itemCount != 1) return null
        return rows(list).firstOrNull()?.findViewById<TextView>(R.id.userListNickname)?.text?.toString()
    }

    /**
     * Near is 1 km away and Far is 5 km away, so distance order puts Near first. Far's birth year
     * is 20 earlier, so an age bound can split the two.
     */
    private fun users() {
        place(Server.completeUser(nickname = "Near", year = 1378), 1.0)
        place(Server.completeUser(nickname = "Far", gender = "m", year = 1358), 5.0)
    }

    @Test
    fun searchByDistanceShowsTheNearestThenTheNextThenAsksForSubscription() {
        users()
        val main = nearBy(located = true)
        main.findViewById<View>(R.id.search).performClick()
        waitUntil { card(main) == "Near" }
        main.findViewById<View>(R.id.next).performClick()
        waitUntil { card(main) == "Far" }
        main.findViewById<View>(R.id.next).performClick()
        // shownOnly = false also searches views that are not visible, since the prompt only has to
        // be present.
        waitUntil { texts(main.window.decorView, shownOnly = false).contains("برای مشاهده تعداد بیشتر، باید عضویت ویژه داشته باشید.") }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.filter).visibility)
    }

    @Test
    fun theAgeFilterLeavesOutAUserOutsideIt() {
        users()
        val main = nearBy(located = true)
        // A first search with the whole age range, seen to its end.
        main.findViewById<View>(R.id.search).performClick()
        waitUntil { card(main) == "Near" }
        // The two clicks pass Near and then Far, reaching the end of the results, where the filter
        // reappears.
        repeat(2) { main.findViewById<View>(R.id.next).performClick() }
        waitUntil { main.findViewById<View>(R.id.filter).visibility == View.VISIBLE }
        val slider = main.findViewById<MultiSlider>(R.id.ageSlider)
        val pad = slider.height / 2f
        // Maps an age in 17..100 to an x coordinate along the slider, inset by half the height at
        // each end. For example, with width 1000 and height 100, x(30) = 50 + 900 × 13 / 83 ≈ 191.
        fun x(age: Int) = pad + (slider.width - 2 * pad) * (age - 17) / (100 - 17f)
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        // A down, move and up sequence 10 ms apart drags the minimum thumb from 17 to 30.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(17), y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x(30), y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x(30), y, 0))
        // The label reading 30 confirms the drag moved the minimum thumb rather than the maximum.
        assertEquals("30", main.findViewById<TextView>(R.id.minAgeLabel).text.toString())
        main.findViewById<View>(R.id.search).performClick()
        // With the minimum age at 30, Near is left out, so Far is the first card. One next then
        // reaches the end.
        waitUntil { card(main) == "Far" }
        main.findViewById<View>(R.id.next).performClick()
        waitUntil { main.findViewById<View>(R.id.filter).visibility == View.VISIBLE }
    }

    @Test
    fun aRowBoundToAnotherUserShowsOnlyThatUsersParts() {
        // Binds the adapter with no screen. Row 0 carries every field and row 1 is an empty User.
        // The same holder is bound twice, so row 1 must hide everything row 0 turned on.
        signIn(Server.completeUser())
        val full = User().apply {
            put("birthDay", JSONObject().put("year", 1370).put("month", 1)); put("displayDistance", true)
            put("distance", 5); put("lookingFor", arrayListOf("chat", "romance"))
        }
        val adapter = NearByAdapter()
        adapter.nearByAdapter(app, arrayListOf(full, User()), R.layout.item_user, true)
        val holder = adapter.createViewHolder(android.widget.FrameLayout(app), adapter.getItemViewType(0))
        val parts = listOf(R.id.distanceLabel, R.id.userLookingForChat, R.id.userLookingForFriend, R.id.userLookingForRomance)
        fun shown() = parts.map { holder.itemView.findViewById<View>(it).visibility == View.VISIBLE }
        adapter.bindViewHolder(holder, 0)
        // The order is distance, chat, friend, romance. Distance shows because displayDistance is
        // true, and only chat and romance are in lookingFor.
        assertEquals(listOf(true, true, false, true), shown())
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(false, false, false, false), shown())
        // With no birthDay, the age text is left empty rather than keeping row 0's value.
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.userAge).text.toString())
    }

    @Test
    fun aFailedLocationShowsTheLocationDialog() {
        // No provider is enabled, so no fix can arrive.
        val main = nearBy(located = false)
        main.findViewById<View>(R.id.search).performClick()
        // The search opens a dialog asynchronously, so the test waits for it to show before
        // reading its texts.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView, shownOnly = false).contains("دسترسی مکان"))
    }
}
