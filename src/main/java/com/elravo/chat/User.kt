/*
 * Wraps the Parse user record registered as "_User" and exposes its stored fields as typed
 * properties. Getters read straight from the record and turn stored values into display text,
 * ages, relative times and HTTPS links. Setters that write go through put, and their !! throws on
 * null.
 */
package com.elravo.chat

import com.parse.ParseClassName
import com.parse.ParseUser

@ParseClassName("_User")
class User : ParseUser() {

    fun getId() = getString("objectId")

    fun setId(objectId: String) {
        put("objectId", objectId)
    }

    var nickname: String?
        get() {
            // A missing nickname reads as empty text; line breaks are flattened so the name stays
            // on one line.
            val nickname = (getString("nickname") ?: "").replace("\r", " ").replace("\n", " ")
            // A 20-character name keeps only its first 16 characters.
            return if (nickname.length > 16) {
                nickname.substring(0, 16)
            } else
                nickname
        }
        set(v) {
            put("nickname", v!!)
        }
    var age: Int?
        // Birth years are solar hijri ones, so the age counts from this year of that calendar.
        get() = getJSONObject("birthDay")?.getString("year")?.toInt()?.let {
            // The stored year is subtracted from the current year in that calendar, so a year 28
            // below it gives 28. A missing birthDay yields null.
            android.icu.text.SimpleDateFormat("y", android.icu.util.ULocale("en@calendar=persian")).format(java.util.Date()).toInt() - it
        }
        set(v) {
            put("age", v!!)
        }
    var relation: String?
        get() = getString("relation")
        set(v) {
            put("relation", v!!)
        }
    var distance: String?
        get() = get("distance")?.toString()
        set(distance) {
            put("distance", distance!!)
        }
    var displayDistance: Boolean
        get() = getBoolean("displayDistance")
        set(distance) {
        }
    var gender: String?
        get() = getString("gender")
        set(gender) {
            put("gender", gender!!)
        }
    /**
     * lastSeen is stored in seconds, which getTimeAgo recognises by its cutoff. A zero or future
     * value makes it return null, shown here as empty text.
     */
    var lastSeen: String
        get() = TimeAgo.getTimeAgo(getInt("lastSeen").toLong()) ?: ""
        set(lastSeen) {

        }

    /**
     * With no gender, the template produces the text "null", which gets the default image.
     */
    var placeHolder: Int
        get() = UserPhotoPlaceholder("${get("gender")}").placeholder
        set(v) {

        }
    val thumbPhoto: String?
        get() = getParseFile("thumb")?.let { it.url.toString().replace(Regex("http://"), "https://") }

    var avatar: String
        get() = "${getParseFile("photo")?.url}".replace(Regex("http://"), "https://")
        set(v) {
        }
    /**
     * With no file, the template yields the text "null" rather than a null value; thumbPhoto is
     * the nullable form.
     */
    var thumb: String
        get() = "${getParseFile("thumb")?.url}".replace(Regex("http://"), "https://")
        set(v) {
        }

    // online means seen within the last 600 seconds
    val isOnline: Boolean
        get() = System.currentTimeMillis() / 1000 - getInt("lastSeen") < 600

    /**
     * Uses the same 600-second test as isOnline, so a lastSeen 300 seconds ago gives true.
     */
    var online: Boolean
        get() = System.currentTimeMillis() / 1000 - getInt("lastSeen") < 600
        set(v) {
        }
    var lookingFor: Any?
        get() = get("lookingFor")
        set(v) {
        }
    /**
     * fetchIfNeeded may load the object from the server on the calling thread.
     */
    var subscription: Subscription?
        get() = getParseObject("subscription")?.fetchIfNeeded()
        set(v) {
        }
    var isCompleted: Boolean
        get() = getBoolean("isCompleted")
        set(v) {
        }
    var role: String?
        get() = getString("role")
        set(v) {
        }

}
