/*
 * Groups one chat thread: peer number, newest message, unread count.
 */
package com.pelvelio.app.android.intercom.chat

import com.pelvelio.app.android.intercom.chat.model.ChatMessage

data class ChatConversation(
    val peerNumber: String,
    val lastMessage: ChatMessage,
    val unreadCount: Int
)
