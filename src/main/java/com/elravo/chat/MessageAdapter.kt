/*
 * Shows the chat's messages as RecyclerView rows, choosing one of six row layouts from who sent a
 * message and its type. The activity hands over its context and list through messageAdapter before
 * attaching the adapter. getItemViewType then picks a view type per position, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back by the same
 * type and binds the message. Voice rows share the file-level voicePlayer, so one clip plays at a
 * time across all rows.
 */
package com.elravo.chat

import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseFile
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import java.io.IOException

/**
 * View types must stay distinct because RecyclerView keeps recycled holders per type. Sent types
 * use the teens and received types the twenties.
 */
private const val VIEW_MESSAGE_RECEIVED_AUDIO = 23
private const val VIEW_MESSAGE_SENT_AUDIO = 13
private const val VIEW_MESSAGE_RECEIVED_STICKER = 24
private const val VIEW_MESSAGE_RECEIVED_TEXT = 21
private const val VIEW_MESSAGE_RECEIVED_PHOTO = 22
private const val VIEW_MESSAGE_SENT_STICKER = 14
private const val VIEW_MESSAGE_SENT_PHOTO = 12
private const val VIEW_MESSAGE_SENT_TEXT = 11
// The voice clip that is playing, so that a tap on another one ends it.
private var voicePlayer: MediaPlayer? = null

class MessageAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(){
    private var messageList: List<Message>? = null
    private var messageContext: Context? = null

    /**
     * Keeps references to the caller's list and context, so later changes to that list show after
     * a notify call. It must run before the adapter is attached, because getItemCount asserts the
     * list is set.
     */
    fun messageAdapter(messageContext: Context,messageList:List<Message>){
        this.messageContext = messageContext
        this.messageList = messageList
    }

    /**
     * Rows are inflated without a parent. A view type outside the six handled here leaves holder
     * null, and the final assertion throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view: View
        val inflater:LayoutInflater = LayoutInflater.from(this.messageContext)
        var holder:androidx.recyclerview.widget.RecyclerView.ViewHolder?=null
        when (viewType) {
            VIEW_MESSAGE_SENT_TEXT -> { view = inflater.inflate(R.layout.item_message_sent,null); holder = MessageTextViewHolder(view) }
            VIEW_MESSAGE_SENT_PHOTO -> { view = inflater.inflate(R.layout.item_message_sent_media,null); holder = MessagePhotoViewHolder(view) }
            VIEW_MESSAGE_SENT_AUDIO -> { view = inflater.inflate(R.layout.item_message_sent_audio,null); holder = MessageAudioViewHolder(view) }
            VIEW_MESSAGE_RECEIVED_TEXT -> { view = inflater.inflate(R.layout.item_message_received,null); holder = MessageTextViewHolder(view) }
            VIEW_MESSAGE_RECEIVED_PHOTO -> { view = inflater.inflate(R.layout.item_message_received_media,null); holder = MessagePhotoViewHolder(view) }
            VIEW_MESSAGE_RECEIVED_AUDIO -> { view = inflater.inflate(R.layout.item_message_received_audio,null); holder = MessageAudioViewHolder(view) }
        }
        return holder!!
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val message = messageList?.get(position)

        // Dispatches on the holder's own view type, which is the one chosen for this position when
        // the holder was created.
        when (holder.itemViewType) {
            VIEW_MESSAGE_SENT_TEXT -> (holder as MessageTextViewHolder).bind(message)
            VIEW_MESSAGE_SENT_PHOTO -> (holder as MessagePhotoViewHolder).bind(message)
            VIEW_MESSAGE_SENT_AUDIO -> (holder as MessageAudioViewHolder).bind(message)
            VIEW_MESSAGE_RECEIVED_TEXT -> (holder as MessageTextViewHolder).bind(message)
            VIEW_MESSAGE_RECEIVED_PHOTO -> (holder as MessagePhotoViewHolder).bind(message)
            VIEW_MESSAGE_RECEIVED_AUDIO -> (holder as MessageAudioViewHolder).bind(message)
        }
    }

    override fun getItemCount(): Int {
        return messageList!!.size
    }

    // Messages from the current user use the "sent" layouts, all others the "received" ones
    override fun getItemViewType(position: Int): Int {
        // A missing type falls to the text layout. With no sender, from is null and
        // null.equals(id) is false for a non-null id, so the row counts as received.
        val type = messageList?.get(position)?.type
         val from= messageList?.get(position)?.from?.objectId
        val user = ParseUser.getCurrentUser()
        if (from.equals(user.objectId.toString())) {
            when (type) {
                "photo" -> return VIEW_MESSAGE_SENT_PHOTO
                "voice" -> return VIEW_MESSAGE_SENT_AUDIO
                else -> return VIEW_MESSAGE_SENT_TEXT
            }
        } else {
            when (type) {
                "photo" -> return VIEW_MESSAGE_RECEIVED_PHOTO
                "voice" -> return VIEW_MESSAGE_RECEIVED_AUDIO
                else -> return VIEW_MESSAGE_RECEIVED_TEXT
            }
        }
    }

    /**
     * Ids follow positions, not messages.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class MessageTextViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var messageText:TextView
        internal var messageDate:TextView
        internal var messageStatus:TextView

        init {
            messageText = itemView.findViewById(R.id.messageText)
            messageDate = itemView.findViewById(R.id.messageDate)
            messageStatus = itemView.findViewById(R.id.messageStatus)
        }

        internal fun bind(message: Message?) {
            messageText.text = message?.messageText
            // A null message is rejected here with a NullPointerException, so every later line can
            // use message directly.
            val messageTimestamp: Long = message?.getInt("timestamp")?.toLong() ?: throw NullPointerException()
            messageDate.text = message.ago
            // The double tick shows for "r" only, also on a recycled holder.
            if (message.status == "r") {
                messageStatus.background = App.context?.resources?.getDrawable(R.drawable.tick_double, null)
            } else {
                messageStatus.background = null
            }
        }
    }

    inner class MessagePhotoViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var messagePhoto:ImageView
        internal var messageText:TextView
        internal var messageDate:TextView
        internal var messageStatus:TextView

        init {
            messagePhoto = itemView.findViewById(R.id.messagePhoto)
            messageText = itemView.findViewById(R.id.messageText)
            messageDate = itemView.findViewById(R.id.messageDate)
            messageStatus = itemView.findViewById(R.id.messageStatus)
        }

        internal fun bind(message: Message?) {
            messageText.text = message?.messageText
            messageDate.text = message?.ago
            if (message?.status == "r") {
                messageStatus.background = App.context?.resources?.getDrawable(R.drawable.tick_double, null)
            } else {
                messageStatus.background = null
            }

            Picasso.get()
                .load(message!!.getParseFile("attachment")?.let { it.url.toString().replace("http://", "https://") })
                .placeholder(R.drawable.photo).error(R.drawable.photo_notload).into(messagePhoto)
        }

    }

    /**
     * Not an inner class, so it holds no adapter reference; playback state lives in the file-level
     * voicePlayer.
     */
    class MessageAudioViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        internal var playButton: ImageButton?
        internal var messageDate: TextView

        init {
            messageDate = itemView.findViewById(R.id.messageDate)
            playButton = itemView.findViewById(R.id.messageAudio)
        }

        internal fun bind(message: Message?) {

            messageDate.text = message?.ago
            // Casting to ParseFile throws when the message has no attachment, so every voice
            // message needs one.
            val voiceURL: String = (message?.getParseFile("attachment") as ParseFile).url.toString().replace("http://", "https://")

            // The listener is set on the whole row and replaced on each bind, so a recycled row
            // plays the clip of the message it now shows.
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v:View) {
                    // Each tap ends the clip still playing and plays this one; the player prepares
                    // off the main thread and is released when the clip ends or fails.
                    voicePlayer?.release()
                    val player = MediaPlayer()
                    voicePlayer = player
                    player.setOnPreparedListener { it.start() }
                    // end checks identity, so releasing an older player never clears the reference
                    // to a newer one that a later tap started.
                    fun end(mp: MediaPlayer) { mp.release(); if (voicePlayer == mp) voicePlayer = null }
                    player.setOnCompletionListener { end(it) }
                    player.setOnErrorListener { mp, _, _ -> end(mp); true }
                    try {
                        player.setDataSource(voiceURL)
                        player.prepareAsync()
                    } catch (e: IOException) {
                        end(player)
                    }
                }
            })
        }

    }

    /**
     * Binds a text row with a relative send time, and also reads the sender's gender and photo.
     */
    inner class MessageViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var messageText:TextView
        internal var messageSendDate:TextView

        init {
            messageText = itemView.findViewById(R.id.messageText)
            messageSendDate = itemView.findViewById(R.id.messageDate)
           }

        internal fun bind(message:Message){
            messageText.text = message.messageText
            // The cast requires the timestamp to be stored as a Long; a missing field makes it
            // throw.
            val timestamp: Long = message.get("timestamp") as Long
            val timeAgo = TimeAgo.getTimeAgo(timestamp)
            messageSendDate.text = timeAgo
            val userGender =  message.from?.get("gender").toString()
            // Looks up a drawable resource named after the sender's gender
            try {
                // An unknown gender name throws NoSuchFieldException, which is caught and printed.
                val field = R.drawable::class.java.getField(userGender)
                val imageResourceId = field.getInt(null)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
            // Turns on Picasso's debug indicators on the shared singleton, so every later image
            // load in the app shows them.
            Picasso.get().setIndicatorsEnabled(true)
            // Throws when the sender has no photo file, since null cannot be cast to ParseFile.
            val userimagefile = message.from?.getParseFile("photo") as ParseFile

            val circularAvatarURL = userimagefile.url.toString().replace("http://", "https://")
        }
    }

}
