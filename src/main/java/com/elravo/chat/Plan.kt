/*
 * Maps the Parse "Plan" class; getters build strings through templates, so a missing field reads
 * as the text "null", while setters throw on null.
 */
package com.elravo.chat

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Plan")
class Plan : ParseObject() {
    var title: String?
        get() = "${getString("title")}"
        set(title) = put("title", title!!)
    var price: String?
        get() = "${getInt("price")} ریال "
        set(price) = put("price", price!!)
    var pid: String?
        get() = "${getString("pid")}"
        set(pid) = put("pid", pid!!)
}
