@file:JvmName("ChatFragmentKt")

package com.elravo.chat

/**
 * Unused within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
val CHAT_LIST_LABEL = "chatList"
