/*
 * Shows a list of Chat objects as RecyclerView rows and opens the conversation that a row stands
 * for. chatAdapter has to be called with a context and the list before the RecyclerView asks for
 * views, because every callback reads those two lateinit fields. Each holder fills its row from
 * the chat's toUser, its lastMessage pointer, its timestamp and its per-user unread map. Picasso
 * loads the partner's thumbnail through CircleTransform.
 */
package com.elravo.chat

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.squareup.picasso.Picasso

/**
 * Rows of the chat list: the partner's photo and nickname, the last message, how long ago, and the
 * current user's unread count; a row opens MessageActivity with the partner as "toUser".
 */
class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {
    private lateinit var chatContext: Context
    private lateinit var chatList: List<Chat>

    /**
     * Sets both lateinit fields. Until it runs, inflating, binding or counting rows throws.
     */
    fun chatAdapter(chatContext: Context, chatList: List<Chat>) {
        this.chatContext = chatContext
        this.chatList = chatList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder =
        ChatViewHolder(LayoutInflater.from(chatContext).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) = holder.bind(chatList[position])

    override fun getItemCount(): Int = chatList.size

    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photo: ImageView = itemView.findViewById(R.id.userListPhoto)
        private val nickname: TextView = itemView.findViewById(R.id.userListNickname)
        private val lastMessage: TextView = itemView.findViewById(R.id.lastMessage)
        private val ago: TextView = itemView.findViewById(R.id.messageDate)
        private val unread: TextView = itemView.findViewById(R.id.unread)

        internal fun bind(chat: Chat) {
            val user = chat.toUser
            nickname.text = user?.nickname
            lastMessage.text = (chat.getParseObject("lastMessage") as Message?)?.messageText
            ago.text = TimeAgo.getTimeAgo(chat.getLong("timestamp"))
            // The unread map is keyed by user object id, so only the current user's count shows.
            // For example, {"<my id>": 2} gives "2" and a visible badge, while a missing map or
            // key gives 0 and hides the badge.
            val count = chat.getJSONObject("unread")?.optInt(ParseUser.getCurrentUser().objectId) ?: 0
            unread.text = count.toString()
            unread.visibility = if (count > 0) View.VISIBLE else View.GONE
            // With no partner or no placeHolder, the generic users drawable is shown both while
            // loading and on error.
            val placeholder = user?.placeHolder ?: R.drawable.users
            Picasso.get().load(user?.thumbPhoto).transform(CircleTransform())
                .placeholder(placeholder).error(placeholder).into(photo)
            itemView.setOnClickListener {
                val intent = Intent(chatContext, MessageActivity::class.java)
                // If toUser is null, calling toString on the null id puts the text "null" in the
                // extra.
                intent.putExtra("toUser", user?.objectId.toString())
                chatContext.startActivity(intent)
            }
        }
    }
}
