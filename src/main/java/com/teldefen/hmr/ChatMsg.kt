/*
 * Holds one chat message's text and whether it is one's own.
 */
package com.teldefen.hmr

data class ChatMsg(val mine: Boolean, val text: String)
