/*
 * Opens MessageActivity with a partner's id and checks the conversation against the local Parse
 * server. It covers history order and row types, read ticks, sending text, voice and photo
 * messages, the rules that stop a send, the menu's relations, and live messages. The helpers sign
 * in, wait for the history adapter, and use the input box and send button. They then read the
 * caller's saved Message objects and their status straight from the server. Subscriptions are
 * given where a send must succeed; without one, the screen opens SubscriptionActivity instead.
 */
package com.elravo.chat

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The conversation and its message rows. */
class MessageTest : AppFixture() {
    /**
     * The adapter is set once the history query answers, so waiting for it means messageList is
     * loaded.
     */
    private fun open(me: TestUser, partner: TestUser): MessageActivity {
        signIn(me)
        val chat = start<MessageActivity>(Intent(app, MessageActivity::class.java).putExtra("toUser", partner.id))
        waitUntil { chat.messageRecyclerView.adapter != null }
        return chat
    }

    private fun send(chat: MessageActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageInputBox).setText(text)
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
    }

    /**
     * Only the messages this user sent, oldest first through the REST order option.
     */
    private fun messages(me: TestUser): List<JSONObject> {
        val results = Server.find("Message", JSONObject().put("from", me.pointer), "order=createdAt&")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }

    private fun status(message: String) = Server.call("GET", "classes/Message/$message").getString("status")

    @Test
    fun showsThePartnerAndTheHistoryOldestFirstAndReadsIt() {
        val me = Server.completeUser().subscribe()
        val ali = Server.completeUser(nickname = "Ali", gender = "m").subscribe()
        val one = Server.message(ali, me, "one")
        Server.message(me, ali, "two")
        // The ids of Ali's two messages, whose status should turn to "r" once the caller opens the
        // chat.
        val aliSent = listOf(one, Server.message(ali, me, "three")).map { it.getString("objectId") }
        val chat = open(me, ali)
        assertEquals("Ali", chat.findViewById<TextView>(R.id.userNickname).text.toString())
        assertEquals(listOf("one", "two", "three"), chat.messageList.map { it.messageText })
        val adapter = chat.messageRecyclerView.adapter!!
        // Rows of the partner's messages take view type 21 and the caller's own take 11, so one,
        // two, three gives 21, 11, 21.
        assertEquals(listOf(21, 11, 21), (0 until 3).map { adapter.getItemViewType(it) })
        // The caller's own message "two" has no tick yet, since Ali has not opened this chat.
        assertNull(rows(chat.messageRecyclerView)[1].findViewById<TextView>(R.id.messageStatus).background)
        // Opening the chat read Ali's messages: his own rows now show the double tick.
        waitUntil { aliSent.all { status(it) == "r" } }
        val aliChat = open(ali, me)
        assertEquals(listOf("one", "two", "three"), aliChat.messageList.map { it.messageText })
        // Seen from Ali's side, his messages are rows 0 and 2, and both show a tick background now
        // that they are read.
        val ticks = rows(aliChat.messageRecyclerView).map { it.findViewById<TextView>(R.id.messageStatus).background != null }
        assertEquals(listOf(true, true), listOf(ticks[0], ticks[2]))
    }

    @Test
    fun sendsATextAndDropsAnEmptyOne() {
        val me = Server.completeUser().subscribe()
        val chat = open(me, Server.completeUser(nickname = "Ali", gender = "m"))
        // The empty send saves nothing; messages(me).single() below fails if two messages were
        // saved.
        send(chat, "")
        send(chat, "salam")
        val input = chat.findViewById<EditText>(R.id.messageInputBox)
        waitUntil { input.text.isEmpty() }
        waitUntil { messages(me).isNotEmpty() }
        val sent = messages(me).single()
        assertEquals("salam", sent.getString("text"))
        // A freshly sent message has status "s" and points to its Chat.
        assertEquals("s", sent.getString("status"))
        assertNotNull(sent.optJSONObject("chat"))
    }

    @Test
    fun withoutSubscriptionTheSenderIsSentToSubscriptions() {
        val me = Server.completeUser()
        val chat = open(me, Server.completeUser(nickname = "Ali", gender = "m"))
        send(chat, "salam")
        assertEquals(SubscriptionActivity::class.java.name, waitForStarted(chat).component!!.className)
        // The redirect happens instead of a save, so the server holds no message from the caller.
        assertTrue(messages(me).isEmpty())
    }

    @Test
    fun aBlockedSenderGetsTheBlockedToast() {
        val me = Server.completeUser().subscribe()
        val ali = Server.completeUser(nickname = "Ali", gender = "m")
        // Ali puts the caller in his blockList relation, written with the master key.
        ali.addTo("blockList", me.pointer)
        val chat = open(me, ali)
        send(chat, "salam")
        // The expected toast is the app's fixed text for a send to a user who blocked the sender.
        waitUntil { ShadowToast.getTextOfLatestToast() == "ارسال پیام به این کاربر امکاانپذیر نمی باشد." }
        assertTrue(messages(me).isEmpty())
    }

    @Test
    fun menuBlocksReportsAddsToFavouritesAndMutes() {
        val me = Server.completeUser()
        val ali = Server.completeUser(nickname = "Ali", gender = "m")
        val chat = open(me, ali)
        val menu = shadowOf(chat)
        menu.clickMenuItem(R.id.action_favorite)
        assertEquals(listOf(ali.id), Server.related(me, "favoriteList"))
        menu.clickMenuItem(R.id.action_block)
        assertEquals(listOf(ali.id), Server.related(me, "blockList"))
        menu.clickMenuItem(R.id.action_report)
        waitUntil { Server.find("Report", JSONObject().put("reporter", me.pointer)).length() == 1 }
        menu.clickMenuItem(R.id.action_mute)
        // mute flips at once on the activity, while the muteList relation of Chat objects follows
        // on the server.
        assertTrue(chat.mute)
        waitUntil { Server.related(me, "muteList", "Chat").size == 1 }
        menu.clickMenuItem(R.id.action_mute)
        assertFalse(chat.mute)
        waitUntil { Server.related(me, "muteList", "Chat").isEmpty() }
    }

    @Test
    fun liveMessagesOfThisChatAppearAreReadAndRingUnlessMuted() {
        val me = Server.completeUser().subscribe()
        val ali = Server.completeUser(nickname = "Ali", gender = "m").subscribe()
        val reza = Server.completeUser(nickname = "Reza", gender = "m").subscribe()
        val audio = app.getSystemService(android.media.AudioManager::class.java)!!
        audio.setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0) // the device's volume
        val chat = open(me, ali)
        // Reading subscriptionHandling can fail before it is set, so runCatching turns each read
        // into a check. The pause after it gives the live query time before any message is saved.
        waitUntil { runCatching { chat.subscriptionHandling }.isSuccess }
        Thread.sleep(1500)
        // Reza's message to the caller belongs to another chat and must never reach this list.
        Server.message(reza, me, "other chat")
        val live = Server.message(ali, me, "live").getString("objectId")
        waitUntil { chat.messageList.any { it.messageText == "live" } }
        // The live-query thread rings after it has listed the message, as a user hears it a moment later.
        waitUntil { chat.ringtone.isPlaying }
        waitUntil { status(live) == "r" }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the short sound ends
        assertFalse(chat.ringtone.isPlaying)
        // With this chat muted, the next message from Ali is listed and read but makes no sound.
        shadowOf(chat).clickMenuItem(R.id.action_mute)
        val quiet = Server.message(ali, me, "quiet").getString("objectId")
        waitUntil { chat.messageList.any { it.messageText == "quiet" } }
        // That thread asks to mark the message read just before it would ring, so once the server
        // has it read, a ring would have started.
        waitUntil { status(quiet) == "r" }
        assertFalse(chat.ringtone.isPlaying)
        assertFalse(chat.messageList.any { it.messageText == "other chat" })
    }

    @Test
    fun recordsAndSendsAVoiceMessage() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val me = Server.completeUser().subscribe()
        val partner = Server.completeUser(nickname = "Ali", gender = "m")
        val chat = open(me, partner)
        val box = chat.findViewById<android.view.ViewGroup>(R.id.chatBoxInput)
        // The mic is the last child of the input box, tapped once before the bytes are written and
        // once after.
        val mic = box.getChildAt(box.childCount - 1)
        mic.performClick()
        // An AMR file header followed by 300 bytes whose values run from 0 to 255 and then wrap to
        // 0 again.
        val audio = "#!AMR\n".toByteArray() + ByteArray(300) { it.toByte() }
        // The bytes go into the write end that chat.parcelWrite holds, and the upload is expected
        // to carry exactly them.
        java.io.FileOutputStream(chat.parcelWrite.fileDescriptor).write(audio)
        mic.performClick()
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
        waitUntil { messages(me).isNotEmpty() }
        val voice = messages(me).single()
        assertEquals("voice", voice.getString("type"))
        val file = voice.getJSONObject("attachment")
        assertTrue(file.getString("name").endsWith("voice.amr"))
        val url = file.getString("url")
        // The attachment's url serves exactly the bytes written above.
        assertTrue(java.net.URL(url).readBytes().contentEquals(audio))
        // The device's player (the host's part) knows the file; a tap on the row plays its https address.
        val source = org.robolectric.shadows.util.DataSource.toDataSource(url)
        // ShadowMediaPlayer can prepare only sources that have registered media info; this clip
        // lasts 1000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(source, org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0))
        val row = rows(open(me, partner).messageRecyclerView).single()
        val players = mutableListOf<android.media.MediaPlayer>()
        // Every MediaPlayer the app creates from here on is collected, in creation order.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener { created, _ -> players += created }
        row.performClick()
        assertTrue(url.startsWith("https://"))
        assertEquals(source, shadowOf(players[0]).dataSource)
        waitUntil { players[0].isPlaying }
        // A second tap ends the first clip; a clip that ends lets its player go.
        row.performClick()
        waitUntil { players[1].isPlaying }
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        // Two seconds exceed the second clip's 1000 ms, so the clip plays out and its player
        // reaches END.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }

    @Test
    fun aRecycledRowShowsTheTickOfItsOwnMessage() {
        signIn(Server.completeUser())
        // Local Message objects, never saved, whose text equals their status.
        fun message(status: String) = Message().apply { put("text", status); put("status", status); put("timestamp", 1) }
        val adapter = MessageAdapter()
        adapter.messageAdapter(app, listOf(message("r"), message("s")))
        for (type in listOf(11, 12)) { // a sent text row, a sent photo row
            val holder = adapter.createViewHolder(android.widget.FrameLayout(app), type)
            // The same holder is bound to a read message and then to an unread one, so a tick left
            // over from the first bind would show.
            adapter.bindViewHolder(holder, 0)
            assertNotNull(holder.itemView.findViewById<TextView>(R.id.messageStatus).background)
            adapter.bindViewHolder(holder, 1)
            assertNull(holder.itemView.findViewById<TextView>(R.id.messageStatus).background)
        }
    }

    @Test
    fun aCroppedPhotoIsUploadedAndSent() {
        val me = Server.completeUser().subscribe()
        val partner = Server.completeUser(nickname = "Ali", gender = "m")
        val chat = open(me, partner)
        chat.findViewById<View>(R.id.btnUploadPhoto).performClick()
        // cropPhoto answers the picker and crop screens and returns the result, after which the
        // app uploads the photo and sends it.
        cropPhoto(chat)
        waitUntil { messages(me).isNotEmpty() }
        val photo = messages(me).single()
        assertEquals("photo", photo.getString("type"))
        assertTrue(photo.getJSONObject("attachment").getString("name").endsWith("photo.jpg"))
        val row = rows(open(me, partner).messageRecyclerView).single()
        // On reopening the chat, the photo row must show the uploaded image itself, not its
        // placeholder.
        waitForImage(row.findViewById(R.id.messagePhoto), photo.getJSONObject("attachment").getString("url"))
    }
}
