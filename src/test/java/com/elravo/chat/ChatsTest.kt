/*
 * Drives MainActivity against the local Parse server to check the favourites tab and the chat
 * list. Each test builds its users on the server, signs in, and waits for the asynchronous loads
 * to fill a RecyclerView. It then lays the list out with rows() to read the bound views. Beyond
 * the first load, the tests check three refreshes: after the only favourite is removed, after the
 * minute poll, and after the refresh button with no chats. They also check that a refresh does not
 * add a second item decoration.
 */
package com.elravo.chat

import android.os.Looper
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Favourites and the chat list. */
class ChatsTest : AppFixture() {
    @Test
    fun favouritesAreListedAndARowOpensTheChat() {
        val me = Server.completeUser()
        val friend = Server.completeUser(nickname = "Ali", gender = "m")
        me.addTo("favoriteList", friend.pointer)
        signIn(me)
        val main = start<MainActivity>()
        // Tab index 2 is the third tab, whose list is starRecyclerView.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        val list = main.findViewById<RecyclerView>(R.id.starRecyclerView)
        waitUntil { list.adapter?.itemCount == 1 }
        val row = rows(list).single()
        assertEquals("Ali", row.findViewById<TextView>(R.id.userListNickname).text.toString())
        row.findViewById<View>(R.id.userViewLayout).performClick()
        // The tap starts MessageActivity for the favourite, with his object id as the toUser
        // extra.
        val intent = waitForStarted(main)
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        assertEquals(friend.id, intent.getStringExtra("toUser"))
        // The last favourite removed, a refresh (as the swipe runs it) empties the list.
        me.update(JSONObject().put("favoriteList", JSONObject().put("__op", "RemoveRelation").put("objects", org.json.JSONArray().put(friend.pointer))))
        val users = main.supportFragmentManager.fragments.filterIsInstance<UsersFragment>().single()
        // getUsers is called directly, as the swipe calls it, after the server relation has lost
        // its only member.
        users.childFragmentManager.fragments.filterIsInstance<StarFragment>().single().getUsers()
        // An empty favourites result leaves the list with no adapter at all, not an empty one.
        waitUntil { list.adapter == null }
        assertEquals(1, list.itemDecorationCount)
    }

    @Test
    fun chatsOfTheCallerAreListedWithThePartner() {
        val me = Server.completeUser().subscribe()
        val ali = Server.completeUser(nickname = "Ali", gender = "m").subscribe()
        val reza = Server.completeUser(nickname = "Reza", gender = "m").subscribe()
        // A chat with Ali opened through the getChat function has no messages, so his row should
        // hide the unread badge.
        Server.function("getChat", JSONObject().put("to", ali.id), me.session)
        Server.message(reza, me, "salam")
        Server.message(reza, me, "khubi?")
        // A message between two other users must not add a row for the caller.
        Server.message(ali, reza, "not yours")
        val main = mainOn(me, R.id.navigation_chat, R.id.chatRecyclerView)
        waitUntil { main.findViewById<RecyclerView>(R.id.chatRecyclerView)?.adapter?.itemCount == 2 }
        val list = main.findViewById<RecyclerView>(R.id.chatRecyclerView)
        val rows = rows(list).associateBy { it.findViewById<TextView>(R.id.userListNickname).text.toString() }
        assertEquals(setOf("Ali", "Reza"), rows.keys)
        assertEquals("khubi?", rows.getValue("Reza").findViewById<TextView>(R.id.lastMessage).text.toString())
        // Both of Reza's messages are unread by the caller, so his count is 2.
        assertEquals("2", rows.getValue("Reza").findViewById<TextView>(R.id.unread).text.toString())
        assertEquals(View.GONE, rows.getValue("Ali").findViewById<View>(R.id.unread).visibility)
        rows.getValue("Reza").performClick()
        assertEquals(reza.id, waitForStarted(main).getStringExtra("toUser"))
        // The next minute's poll refreshes the same list, with one divider.
        val chats = main.supportFragmentManager.findFragmentById(R.id.main_container) as ChatFragment
        val before = chats.chatList
        // Advancing the main looper's clock past 60 seconds runs the poll. The identity check then
        // waits for a new list object, not an edited one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        waitUntil { chats.chatList !== before }
        assertEquals(1, list.itemDecorationCount)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun withNoChatsTheRefreshStops() {
        val main = mainOn(Server.completeUser(), R.id.navigation_chat, R.id.chatRecyclerView)
        val refreshing = main.findViewById<View>(R.id.chatRecyclerView).parent as SwipeRefreshLayout
        main.findViewById<View>(R.id.refresh).performClick()
        assertTrue(refreshing.isRefreshing)
        waitUntil { !refreshing.isRefreshing }
    }
}
