/*
 * Wraps one Parse "Message" row. Each property reads or writes a field of the underlying
 * ParseObject, so values are stored only when the caller saves the object. Setters that use !!
 * reject null with a NullPointerException. The setters of voice and ago discard their value.
 */
package com.elravo.chat

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseUser

@ParseClassName("Message")
class Message:ParseObject(){
    private var id: String? = null
    private var text: String?=null
    private var sender:User?=null
    var chat:Chat
    get()= getParseObject("chat") as Chat
    set(value) {put("chat",value)}

    fun getId():String{
        return this.objectId
    }

    /**
     * A missing text field reads as a single space, never null.
     */
    var messageText:String?
        get()= getString("text") ?:" "
        set(messageText) {put("text",messageText!!)}

    var from: ParseUser?
    get()= getParseUser("from")
    set(messageFrom){put("from",messageFrom!!)}

    var to: ParseUser?
    get() = getParseUser("to")
    set(messageTo) {put("to",messageTo!!)}

    var type: String?
    get()= getString("type")
    set(messageType) {put("type",messageType!!)}
    var hasAttachment:Boolean?
    get()= getBoolean("hasAttachment")
    set(attachment) {put("hasAttachment",attachment!!)}
    /**
     * Without an attachment file, the safe call yields null, and toString turns that into the text
     * "null".
     */
    var voice:String
    get() = getParseFile("attachment")?.url.toString()
    set(value) {}

    var sentAt:String
    get() = getString("sentAt").toString()
    set(mSentAt) {put("sentAt", mSentAt)}
    var ago:String
    get()= TimeAgo.getTimeAgo(getLong("timestamp")) ?: ""
    set(value) {}

    var timestamp: Long
    get() = getLong("timestamp")
    set(timestamp){put("timestamp",timestamp)}


    var status:String
    get()= getString("status").toString()
    set(value) {put("status",value)}

}
