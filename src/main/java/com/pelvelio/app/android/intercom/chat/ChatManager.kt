/*
 * Holds the chat history in memory as a StateFlow of messages and derives from it a per-peer list
 * of conversations, newest first. Each public change runs under the instance lock and updates both
 * flows at once. It then queues the matching database write and a rewrite of the JSON file on a
 * single-threaded IO scope, so the UI sees the change before it is stored. At construction the
 * database contents are loaded on that same scope and merged with any messages added in the
 * meantime. Export and import convert the list to and from a JSON array.
 */
package com.pelvelio.app.android.intercom.chat

import android.content.Context
import android.util.Log
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.database.PelveLioDatabaseHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class ChatManager(private val context: Context, private val dbHelper: PelveLioDatabaseHelper) {
    private val TAG = "ChatManager"
    // One write at a time, in order, so a message's read mark lands after the message itself
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * Rewritten in full by saveChatJson after each stored change; nothing in this class reads it
     * back.
     */
    private val chatFile = File(context.filesDir, "chat_history.json")

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())
    val conversations: StateFlow<List<ChatConversation>> = _conversations.asStateFlow()

    init {
        loadMessages()
    }

    private fun loadMessages() {
        scope.launch {
            val loaded = dbHelper.getAllChatMessages()
            // Messages added or imported before the load ran stay
            synchronized(this@ChatManager) {
                // The database copy is kept for any id held in both lists, and in-memory messages
                // that the database does not have yet are appended after the loaded ones.
                val ids = loaded.map { it.id }.toSet()
                val merged = loaded + _messages.value.filter { it.id !in ids }
                _messages.value = merged
                updateConversations(merged)
            }
        }
    }

    private fun updateConversations(msgs: List<ChatMessage>) {
        val grouped = msgs.groupBy {
            if (it.isMine) it.peerNumber else it.senderNumber
        }
        val list = grouped.mapNotNull { (peerNumber, peerMsgs) ->
            if (peerNumber.isBlank()) return@mapNotNull null
            val lastMsg = peerMsgs.maxByOrNull { it.timestamp }
            if (lastMsg != null) {
                ChatConversation(
                    peerNumber,
                    lastMsg,
                    peerMsgs.count { !it.isMine && !it.isRead }
                )
            } else null
        }.sortedByDescending { it.lastMessage.timestamp }
        _conversations.value = list
    }

    @Synchronized
    fun addMessage(
        senderNumber: String,
        peerNumber: String,
        text: String,
        isMine: Boolean,
        isFile: Boolean = false,
        fileName: String? = null,
        filePath: String? = null,
        fileSize: Long? = null
    ): ChatMessage {
        // Own messages start as read, so they never add to an unread count; a null fileSize is
        // stored as 0.
        val msg = ChatMessage(
            senderNumber = senderNumber,
            peerNumber = peerNumber,
            text = text,
            isMine = isMine,
            timestamp = System.currentTimeMillis(),
            isFile = isFile,
            fileName = fileName,
            filePath = filePath,
            fileSize = fileSize ?: 0L,
            isRead = isMine
        )

        val newList = _messages.value + msg
        _messages.value = newList
        updateConversations(newList)

        // The write is only queued, so the returned message may not be in the database yet.
        scope.launch {
            dbHelper.insertChatMessage(msg)
            saveChatJson()
        }
        return msg
    }

    @Synchronized
    fun markConversationRead(peerNumber: String) {
        val cleanPeer = peerNumber.trim()
        val newlyRead = mutableListOf<ChatMessage>()
        // Only received, unread messages whose sender or peer equals the trimmed number are
        // replaced; all others keep their instances.
        val updated = _messages.value.map {
            if (!it.isMine && (it.senderNumber == cleanPeer || it.peerNumber == cleanPeer) && !it.isRead) {
                it.copy(isRead = true).also { read -> newlyRead += read }
            } else it
        }
        _messages.value = updated
        updateConversations(updated)

        // Re-inserting a message is how its is_read is updated in the database
        if (newlyRead.isNotEmpty()) scope.launch {
            dbHelper.insertChatMessages(newlyRead)
            saveChatJson()
        }
    }

    @Synchronized
    fun deleteConversation(peerNumber: String) {
        val cleanPeer = peerNumber.trim()
        // Removes messages in both directions by matching the trimmed number as either sender or
        // peer.
        val filtered = _messages.value.filterNot { it.peerNumber == cleanPeer || it.senderNumber == cleanPeer }
        _messages.value = filtered
        updateConversations(filtered)

        scope.launch {
            dbHelper.deleteChatMessagesForPeer(cleanPeer)
            saveChatJson()
        }
    }

    @Synchronized
    fun clearAllChats() {
        _messages.value = emptyList()
        // Conversations are emptied directly because there are no messages left to group.
        _conversations.value = emptyList()
        scope.launch {
            dbHelper.clearAllChatMessages()
            saveChatJson()
        }
    }

    @Throws(JSONException::class)
    fun exportChatsToJson(): String {
        val array = JSONArray()
        _messages.value.forEach { msg ->
            array.put(msg.toJson())
        }
        return array.toString(2)
    }

    /**
     * Imports chat messages from a JSON string, adding unique messages.
     * Returns the number of messages imported.
     */
    @Synchronized
    fun importChatsFromJson(jsonStr: String): Int {
        // Any parse failure, even in a single element, is logged and returns 0 before the list is
        // touched, so an import is all or nothing.
        return try {
            val array = JSONArray(jsonStr)
            val importedMsgs = mutableListOf<ChatMessage>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                importedMsgs.add(ChatMessage.fromJson(obj))
            }
            if (importedMsgs.isNotEmpty()) {
                val currentList = _messages.value.toMutableList()
                // Filter duplicates based on ID
                val existingIds = currentList.map { it.id }.toSet()
                // Only ids that are already held are skipped, and the returned count is the number
                // of messages actually added.
                val newMsgs = importedMsgs.filter { it.id !in existingIds }
                currentList.addAll(newMsgs)
                // Sort by time
                val sorted = currentList.sortedBy { it.timestamp }
                _messages.value = sorted
                updateConversations(sorted)
                
                scope.launch {
                    dbHelper.insertChatMessages(newMsgs)
                    saveChatJson()
                }
                newMsgs.size
            } else 0
        } catch (e: Exception) {
            Log.e(TAG, "Error importing chats from JSON", e)
            0
        }
    }

    /**
     * Runs on the write scope and serializes whatever list is current when it runs, so every
     * queued save writes the latest state over the whole file; failures are only logged.
     */
    private fun saveChatJson() {
        try {
            val array = JSONArray()
            _messages.value.forEach { array.put(it.toJson()) }
            chatFile.writeText(array.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving chat history json", e)
        }
    }
}
