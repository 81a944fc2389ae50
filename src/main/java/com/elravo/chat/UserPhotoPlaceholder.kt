/*
 * Maps a gender code to a drawable: "m" and "f" get their own images, and any other text gets the
 * shared users image.
 */
package com.elravo.chat

class UserPhotoPlaceholder {
    var gender: String?
    var placeholder = R.drawable.users

    constructor(gender: String) {
        this.gender = gender
        when (this.gender) {
            "m" -> this.placeholder = R.drawable.m
            "f" -> this.placeholder = R.drawable.f
            else ->
                this.placeholder = R.drawable.users
        }
    }
}
