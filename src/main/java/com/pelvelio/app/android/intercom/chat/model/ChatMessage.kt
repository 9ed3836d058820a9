/*
 * Represents one chat message, either text or a file, and converts it to and from an org.json
 * JSONObject. toJson writes each property under its own name, and fromJson reads the same keys
 * back, filling in defaults for any that are absent.
 */
package com.pelvelio.app.android.intercom.chat.model

import java.util.UUID
import org.json.JSONObject

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val senderNumber: String,
    val peerNumber: String = "",
    val text: String,
    val isMine: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val isFile: Boolean = false,
    val fileName: String? = null,
    val filePath: String? = null,
    val fileSize: Long = 0L,
    val isRead: Boolean = true
) {
    /**
     * A null fileName or filePath is written as an empty string, and fromJson turns it back into
     * null. An empty string also comes back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("senderNumber", senderNumber)
        put("peerNumber", peerNumber)
        put("text", text)
        put("isMine", isMine)
        put("timestamp", timestamp)
        put("isFile", isFile)
        put("fileName", fileName ?: "")
        put("filePath", filePath ?: "")
        put("fileSize", fileSize)
        put("isRead", isRead)
    }

    companion object {
        /**
         * An absent id becomes a new random UUID, and an absent timestamp becomes the current
         * time. Parsing the same incomplete object twice therefore yields messages that differ in
         * both fields.
         */
        fun fromJson(json: JSONObject): ChatMessage = ChatMessage(
            id = json.optString("id", UUID.randomUUID().toString()),
            senderNumber = json.optString("senderNumber", ""),
            peerNumber = json.optString("peerNumber", ""),
            text = json.optString("text", ""),
            isMine = json.optBoolean("isMine", false),
            timestamp = json.optLong("timestamp", System.currentTimeMillis()),
            isFile = json.optBoolean("isFile", false),
            fileName = if (json.isNull("fileName") || json.optString("fileName").isEmpty()) null else json.optString("fileName"),
            filePath = if (json.isNull("filePath") || json.optString("filePath").isEmpty()) null else json.optString("filePath"),
            fileSize = json.optLong("fileSize", 0L),
            isRead = json.optBoolean("isRead", true)
        )
    }
}
