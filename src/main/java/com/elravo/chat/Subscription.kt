/*
 * Exposes the fields of a Parse "Subscription" object as Kotlin properties; every setter is empty,
 * so assignments are ignored and values come only from the stored data.
 */
package com.elravo.chat

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Subscription") class Subscription : ParseObject(){
    var active: Boolean?
        get() = getBoolean("active")
        set(value){}
    var status: Int?
        get() = getInt("status")
        set(value){}
    var expire : Int?
        get() = getInt("expire")
        set(value){}
    var type: String?
        get() = getString("type")
        set(value){}
    var isValid: Boolean?
        get()=SubscriptionIsValid(this).isValid
        set(value){}
    var plan: Plan
        get() = getParseObject("plan")?.fetchIfNeeded<Plan>()!!
        set(value){}
    /**
     * Reads duration.shamsi.start; when duration is absent the safe calls yield null, which
     * toString turns into the text "null".
     */
    var start : String
        get() {
            val duration = getJSONObject("duration")
            val shamsi = duration?.getJSONObject("shamsi")
            return shamsi?.getString("start").toString()
        }
        set(value){}
    var end : String
        get() {
            val duration = getJSONObject("duration")
            val shamsi = duration?.getJSONObject("shamsi")
            return shamsi?.getString("end").toString()

        }
        set(value){}
    var days : String
        get() {
            // Whole days left until expire: 200,000 seconds ahead gives 2, and the division
            // truncates toward zero, so a past expire gives zero or a negative count.
            val days = ((getInt("expire") - (System.currentTimeMillis()/1000))/86400).toString()
            return days
        }
        set(value){}
}
