package com.parse

/** Lets a test start the app again: Parse keeps static state between applications. */
object ParseReset {
    fun reset() = Parse.destroy()
}
