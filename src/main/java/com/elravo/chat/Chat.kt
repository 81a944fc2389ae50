package com.elravo.chat

import com.parse.ParseClassName
import com.parse.ParseObject

/**
 * A conversation between two users: from and to are its participants, toUser is the one who is not
 * the current user (set on the object by the screens, so it is kept when the chat is pinned).
 */
@ParseClassName("Chat")
class Chat : ParseObject() {
    val from: User?
        get() = getParseUser("from") as User?
    val to: User?
        get() = getParseUser("to") as User?
    var toUser: User?
        get() = getParseUser("toUser") as User?
        set(v) = put("toUser", v!!)
    val readOnly: Boolean
        get() = getBoolean("readOnly")

    fun getMute(): Boolean = getBoolean("mute")
}
