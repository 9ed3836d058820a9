/*
 * Turns the contacts, call history and chat messages held by ContactsManager and ChatManager into
 * indented JSON backup text, and feeds backup text back into those managers. Each export reads the
 * managers' current values once, so a backup is a snapshot taken at call time. Every export writes
 * the same header fields before its data arrays, and its array keys are the ones importData looks
 * for. Import parses the text only to route each array; storing the records is left to the
 * managers' import methods, whose returned counts are collected into a BackupImportResult.
 */
package com.pelvelio.app.android.intercom.backup

import android.util.Log

import com.pelvelio.app.android.intercom.chat.ChatManager
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.contacts.ContactsManager
import com.pelvelio.app.android.intercom.contacts.model.CallRecord
import com.pelvelio.app.android.intercom.contacts.model.Contact

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no data of its own beyond the two managers, so every call works on their current contents.
 */
class BackupManager(
    private val contactsManager: ContactsManager,
    private val chatManager: ChatManager
) {
    private val TAG = "BackupManager"

    /**
     * The when is exhaustive over ExportType, so adding a constant there forces a new branch here.
     */
    fun exportData(type: ExportType): String {
        return when (type) {
            ExportType.ALL -> exportAll()
            ExportType.CONTACTS -> exportContacts()
            ExportType.CALL_HISTORY -> exportCallHistory()
            ExportType.CHATS -> exportChats()
        }
    }

    /**
     * The three arrays go under contacts, callHistory and chatHistory, the same keys importData's
     * object branch routes back to the managers.
     */
    fun exportAll(): String {
        val root = JSONObject()
        root.put("version", 1)
        root.put("appName", "PelveLio Intercom")
        root.put("backupType", "all")
        // Milliseconds since the epoch at export time; importData reads none of the header fields,
        // including version.
        root.put("exportedAt", System.currentTimeMillis())

        val contactsArray = JSONArray()
        contactsManager.contacts.value.forEach { contactsArray.put(it.toJson()) }
        root.put("contacts", contactsArray)

        val historyArray = JSONArray()
        contactsManager.callHistory.value.forEach { historyArray.put(it.toJson()) }
        root.put("callHistory", historyArray)

        val chatsArray = JSONArray()
        chatManager.messages.value.forEach { chatsArray.put(it.toJson()) }
        root.put("chatHistory", chatsArray)

        // Two-space indentation per level; importData trims and parses the text regardless of
        // whitespace.
        return root.toString(2)
    }

    /**
     * Same header as exportAll but with only the contacts array, so importData's object branch
     * imports just contacts from it.
     */
    fun exportContacts(): String {
        val root = JSONObject()
        root.put("version", 1)
        root.put("appName", "PelveLio Intercom")
        root.put("backupType", "contacts")
        root.put("exportedAt", System.currentTimeMillis())

        val contactsArray = JSONArray()
        contactsManager.contacts.value.forEach { contactsArray.put(it.toJson()) }
        root.put("contacts", contactsArray)

        return root.toString(2)
    }

    fun exportCallHistory(): String {
        val root = JSONObject()
        root.put("version", 1)
        root.put("appName", "PelveLio Intercom")
        root.put("backupType", "call_history")
        root.put("exportedAt", System.currentTimeMillis())

        val historyArray = JSONArray()
        contactsManager.callHistory.value.forEach { historyArray.put(it.toJson()) }
        root.put("callHistory", historyArray)

        return root.toString(2)
    }

    /**
     * Chats go under chatHistory, the key importData checks before its alternative key chats.
     */
    fun exportChats(): String {
        val root = JSONObject()
        root.put("version", 1)
        root.put("appName", "PelveLio Intercom")
        root.put("backupType", "chats")
        root.put("exportedAt", System.currentTimeMillis())

        val chatsArray = JSONArray()
        chatManager.messages.value.forEach { chatsArray.put(it.toJson()) }
        root.put("chatHistory", chatsArray)

        return root.toString(2)
    }

    /**
     * Accepts either an object backup or a bare array. It returns a failure result rather than
     * throwing for blank text, text starting with neither brace nor bracket, an unrecognized
     * array, or any exception.
     */
    fun importData(jsonString: String): BackupImportResult {
        // Trimming lets leading whitespace or a trailing newline pass the first-character checks
        // below.
        val cleanString = jsonString.trim()
        if (cleanString.isEmpty()) {
            return BackupImportResult(isSuccess = false, message = "Empty backup file")
        }

        var importedContacts = 0
        var importedHistory = 0
        var importedChats = 0

        try {
            when {
                // Each key is optional, so a partial backup imports only what it holds. An entry
                // that is present but not an array makes getJSONArray throw, which ends in the
                // catch.
                cleanString.startsWith("{") -> {
                    val root = JSONObject(cleanString)
                    if (root.has("contacts")) {
                        // Each array is turned back into a string because the managers' import
                        // methods take JSON text.
                        importedContacts = contactsManager.importContactsJson(root.getJSONArray("contacts").toString())
                    }
                    if (root.has("callHistory")) {
                        importedHistory = contactsManager.importCallHistoryJson(root.getJSONArray("callHistory").toString())
                    }
                    // chatHistory wins when both keys exist; chats is read only when chatHistory
                    // is absent.
                    if (root.has("chatHistory")) {
                        importedChats = chatManager.importChatsFromJson(root.getJSONArray("chatHistory").toString())
                    } else if (root.has("chats")) {
                        importedChats = chatManager.importChatsFromJson(root.getJSONArray("chats").toString())
                    }
                }
                cleanString.startsWith("[") -> {
                    val array = JSONArray(cleanString)
                    // An empty array skips all imports and falls through to a success result with
                    // the no-new-records message.
                    if (array.length() > 0) {
                        // A bare array's kind is guessed from the keys of its first item
                        val firstItem = array.getJSONObject(0)
                        // Order matters: an item with both callType and name is treated as call
                        // history, because call records are checked before chats and contacts.
                        when {
                            firstItem.has("callType") -> {
                                importedHistory = contactsManager.importCallHistoryJson(cleanString)
                            }
                            // A chat item needs text plus senderNumber or isMine; an item with
                            // text alone falls to the contact check or to the unrecognized
                            // failure.
                            firstItem.has("text") && (firstItem.has("senderNumber") || firstItem.has("isMine")) -> {
                                importedChats = chatManager.importChatsFromJson(cleanString)
                            }
                            firstItem.has("name") || firstItem.has("number") -> {
                                importedContacts = contactsManager.importContactsJson(cleanString)
                            }
                            else -> {
                                return BackupImportResult(isSuccess = false, message = "Unrecognized backup format")
                            }
                        }
                    }
                }
                else -> {
                    // Text starting with neither brace nor bracket is rejected without being
                    // parsed.
                    return BackupImportResult(isSuccess = false, message = "Invalid JSON file")
                }
            }

            // Only nonzero counts are listed; 3 contacts, 0 call records and 5 messages give
            // "Imported: 3 contacts, 5 messages".
            val summaryParts = mutableListOf<String>()
            if (importedContacts > 0) summaryParts.add("$importedContacts contacts")
            if (importedHistory > 0) summaryParts.add("$importedHistory call records")
            if (importedChats > 0) summaryParts.add("$importedChats messages")

            // Zero in every kind still counts as success, with a message saying nothing new was
            // found.
            val msg = if (summaryParts.isEmpty()) "No new records found in backup" else "Imported: ${summaryParts.joinToString(", ")}"

            return BackupImportResult(
                contactsCount = importedContacts,
                callHistoryCount = importedHistory,
                chatsCount = importedChats,
                isSuccess = true,
                message = msg
            )
        } catch (e: Exception) {
            // Any parse or import exception becomes a failure result instead of propagating.
            // MainActivity shows a failure's message after "Import failed: ".
            Log.e(TAG, "Error importing backup data", e)
            // The counts stay at their default of zero here, even for arrays imported before the
            // exception was thrown.
            return BackupImportResult(isSuccess = false, message = "${e.localizedMessage}")
        }
    }
}
