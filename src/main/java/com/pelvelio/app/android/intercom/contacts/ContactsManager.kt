/*
 * Keeps the app's contacts and call history as in-memory lists exposed as StateFlows, and persists
 * every change to SQLite through the database helper and to a JSON file copy. Each mutator is
 * synchronized: it replaces the flow value first, then queues the database write and a whole-file
 * JSON rewrite on a one-thread IO scope. On construction, both loads are queued on that same
 * scope. The database is preferred, and the JSON file is read only when the database holds
 * nothing, in which case the file seeds the database. Deleted contacts are kept as tombstones, so
 * remote merges can compare by updatedAt (last write wins) and sync can report deletions.
 */
package com.pelvelio.app.android.intercom.contacts

import android.content.Context
import android.util.Log
import com.pelvelio.app.android.intercom.contacts.model.CallRecord
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.contacts.model.Contact
import com.pelvelio.app.android.intercom.database.PelveLioDatabaseHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * ContactsManager - contact and call history manager.
 * Persists through PelveLioDatabaseHelper (SQLite) while keeping a JSON file
 * copy. Merges remote contacts using Last Write Wins (LWW) on updatedAt.
 */
class ContactsManager(private val context: Context) {

    private val TAG = "ContactsManager"
    // One write at a time, in order, so saves of the JSON copy can't interleave
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Left public, so callers outside this class can reach the same database helper.
     */
    val dbHelper = PelveLioDatabaseHelper(context)
    
    /**
     * Both files sit in the app's private filesDir, and each save rewrites the whole file from the
     * current list.
     */
    private val contactsFile = File(context.filesDir, "contacts_store.json")
    private val callHistoryFile = File(context.filesDir, "call_history.json")

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    // Tombstones of deleted contacts, so a merge can't bring back an older copy and a sync sends them
    private val deletedContacts = mutableMapOf<String, Contact>()

    private val _callHistory = MutableStateFlow<List<CallRecord>>(emptyList())
    val callHistory: StateFlow<List<CallRecord>> = _callHistory.asStateFlow()

    /**
     * Both loads only queue work, so the flows start empty and callers may read or mutate before
     * loading finishes; the load steps merge with anything added meanwhile.
     */
    init {
        loadContacts()
        loadCallHistory()
    }

    /**
     * Create and add a new contact. Synchronized across threads to prevent data races.
     */
    @Synchronized
    fun addContact(
        name: String,
        number: String,
        providerId: String = Contact.extractProviderId(number),
        isFavorite: Boolean = false,
        notes: String = ""
    ): Contact {
        val contact = Contact(
            name = name.trim(),
            number = number.trim(),
            providerId = providerId,
            isFavorite = isFavorite,
            notes = notes.trim(),
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        val updatedList = _contacts.value.toMutableList()
        updatedList.add(0, contact)
        // sortedBy is stable, so putting the new contact at index 0 first places it ahead of any
        // existing contact with the same lowercase name.
        _contacts.value = updatedList.sortedBy { it.name.lowercase() }

        // The database write and the JSON save run as separate coroutines, one after the other.
        // saveContacts writes whatever list is current when it runs.
        scope.launch {
            dbHelper.upsertContact(contact)
        }
        saveContacts()
        return contact
    }

    @Synchronized
    fun updateContact(contact: Contact) {
        // The version is bumped from the caller's copy, not the stored one; the id is what locates
        // the entry to replace.
        val updatedContact = contact.copy(
            updatedAt = System.currentTimeMillis(),
            syncVersion = contact.syncVersion + 1L
        )
        val currentList = _contacts.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == contact.id }
        // An unknown id changes nothing, and nothing is written to the database or the file.
        if (index != -1) {
            currentList[index] = updatedContact
            _contacts.value = currentList.sortedBy { it.name.lowercase() }
            
            scope.launch {
                dbHelper.upsertContact(updatedContact)
            }
            saveContacts()
        }
    }

    @Synchronized
    fun deleteContact(id: String) {
        val currentList = _contacts.value.toMutableList()
        // The tombstone gets the current time, so getDirtyContactsSince reports it and a merge
        // ignores remote copies with an older updatedAt.
        currentList.find { it.id == id }?.let { deletedContacts[id] = it.copy(isDeleted = true, updatedAt = System.currentTimeMillis()) }
        currentList.removeAll { it.id == id }
        // Removing an entry keeps the remaining order, so no re-sort is needed here.
        _contacts.value = currentList

        scope.launch {
            dbHelper.deleteContact(id)
        }
        saveContacts()
    }

    @Synchronized
    fun toggleFavorite(id: String) {
        val currentList = _contacts.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == id }
        if (index != -1) {
            val c = currentList[index]
            val updated = c.copy(
                isFavorite = !c.isFavorite,
                updatedAt = System.currentTimeMillis(),
                syncVersion = c.syncVersion + 1L
            )
            currentList[index] = updated
            _contacts.value = currentList.sortedBy { it.name.lowercase() }
            
            scope.launch {
                dbHelper.upsertContact(updated)
            }
            saveContacts()
        }
    }

    /**
     * Only the input is trimmed; stored numbers match because addContact trims them on entry.
     */
    fun getContactByNumber(number: String): Contact? {
        val cleanNumber = number.trim()
        return _contacts.value.find { it.number == cleanNumber }
    }

    fun searchContacts(query: String): List<Contact> {
        // A blank or whitespace-only query returns the whole list unfiltered.
        if (query.isBlank()) return _contacts.value
        val q = query.trim().lowercase()
        return _contacts.value.filter {
            // The name check ignores case, while the number check is a plain substring match
            // against the lowercased query.
            it.name.lowercase().contains(q) || it.number.contains(q)
        }
    }

    /**
     * Log call details, keeping at most 200 records in memory.
     */
    @Synchronized
    fun recordCall(peerNumber: String, callType: CallType, mediaType: String = "audio", durationSeconds: Int = 0) {
        // The name is captured at call time, so renaming the contact later does not change
        // existing records, and an unknown number is used as its own name.
        val peerName = getContactByNumber(peerNumber)?.name ?: peerNumber
        val record = CallRecord(
            peerNumber = peerNumber,
            peerName = peerName,
            callType = callType,
            mediaType = mediaType,
            durationSeconds = durationSeconds,
            timestamp = System.currentTimeMillis()
        )
        val updatedHistory = _callHistory.value.toMutableList()
        updatedHistory.add(0, record)
        
        // New records go to the front, so the cap drops the oldest; for example, 200 stored plus 1
        // new gives 201, and take(200) discards the last one. The database insert below runs
        // either way.
        if (updatedHistory.size > 200) {
            _callHistory.value = updatedHistory.take(200)
        } else {
            _callHistory.value = updatedHistory
        }
        
        scope.launch {
            dbHelper.insertCallRecord(record)
        }
        saveCallHistory()
    }

    @Synchronized
    fun clearCallHistory() {
        _callHistory.value = emptyList()
        scope.launch {
            dbHelper.clearCallHistory()
        }
        saveCallHistory()
    }

    // --- Import / Export Helpers for JSON Format ---

    fun exportContactsJson(): String {
        val array = JSONArray()
        _contacts.value.forEach { c ->
            array.put(c.toJson())
        }
        return array.toString(2)
    }

    @Synchronized
    fun importContactsJson(jsonString: String): Int {
        // Every entry is parsed before any state is touched, so a malformed array or element
        // leaves the contacts unchanged and returns 0.
        return try {
            val array = JSONArray(jsonString)
            val importedList = mutableListOf<Contact>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                importedList.add(Contact.fromJson(obj))
            }
            if (importedList.isNotEmpty()) {
                // Entries are keyed by number, not id. An imported contact replaces an existing
                // one with the same number whatever its updatedAt, and among duplicate numbers in
                // the import the last one wins.
                val existingMap = _contacts.value.associateBy { it.number }.toMutableMap()
                importedList.forEach { c ->
                    existingMap[c.number] = c
                    scope.launch { dbHelper.upsertContact(c) }
                }
                _contacts.value = existingMap.values.sortedBy { it.name.lowercase() }
                saveContacts()
            }
            // This counts every parsed entry, including replacements and duplicates, not the net
            // growth of the list.
            importedList.size
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import contacts", e)
            0
        }
    }

    fun exportCallHistoryJson(): String {
        val array = JSONArray()
        _callHistory.value.forEach { r ->
            array.put(r.toJson())
        }
        return array.toString(2)
    }

    @Synchronized
    fun importCallHistoryJson(jsonString: String): Int {
        return try {
            val array = JSONArray(jsonString)
            val importedList = mutableListOf<CallRecord>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                importedList.add(CallRecord.fromJson(obj))
            }
            if (importedList.isNotEmpty()) {
                val currentList = _callHistory.value.toMutableList()
                val existingIds = currentList.map { it.id }.toSet()
                // Records whose id already exists are skipped, so importing the same export twice
                // adds nothing the second time.
                val toAdd = importedList.filter { it.id !in existingIds }
                currentList.addAll(0, toAdd)
                // Sorting newest-first before the cap keeps the most recent records; for example,
                // 150 existing plus 100 new gives 250, and only the 200 newest remain.
                currentList.sortByDescending { it.timestamp }
                
                _callHistory.value = if (currentList.size > 200) currentList.take(200) else currentList
                
                scope.launch {
                    toAdd.forEach { dbHelper.insertCallRecord(it) }
                }
                saveCallHistory()
                // The count can include records that the cap then dropped from memory, though they
                // are still inserted into the database.
                toAdd.size
            } else {
                0
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import call history", e)
            0
        }
    }

    // --- Synchronization Methods (Last Write Wins) ---

    /**
     * Get all local contacts that have been updated locally after the given timestamp.
     */
    @Synchronized
    fun getDirtyContactsSince(lastSyncTimestamp: Long): List<Contact> {
        // The comparison is strict, so a contact whose updatedAt equals lastSyncTimestamp is not
        // reported, and tombstones are included alongside live contacts.
        return (_contacts.value + deletedContacts.values).filter { it.updatedAt > lastSyncTimestamp }
    }

    /**
     * Apply a list of contacts received from remote peers, resolving conflicts
     * using the LWW (Last Write Wins) strategy based on updatedAt timestamp.
     */
    @Synchronized
    fun mergeRemoteContacts(remoteList: List<Contact>): Int {
        val currentMap = _contacts.value.associateBy { it.id }.toMutableMap()
        var updatedCount = 0
        
        remoteList.forEach { remote ->
            val local = currentMap[remote.id] ?: deletedContacts[remote.id]
            // When updatedAt values are equal the local copy is kept; for example, local 1000
            // against remote 1000 is not applied, while remote 1001 is.
            if (local == null || remote.updatedAt > local.updatedAt) {
                // Remote value is newer (or does not exist locally). Apply it.
                if (remote.isDeleted) {
                    currentMap.remove(remote.id)
                    deletedContacts[remote.id] = remote
                } else {
                    currentMap[remote.id] = remote
                    deletedContacts.remove(remote.id)
                }
                // The database is what the next start loads; a tombstone is kept there as deleted
                scope.launch { dbHelper.upsertContact(remote) }
                updatedCount++
            }
        }

        // If nothing was applied, the flow is not re-emitted and the file is not rewritten.
        if (updatedCount > 0) {
            _contacts.value = currentMap.values.sortedBy { it.name.lowercase() }
            saveContacts()
        }
        return updatedCount
    }

    // --- Storage Handling ---

    private fun loadContacts() {
        scope.launch {
            try {
                // First try database
                val (deleted, dbContacts) = dbHelper.getAllContacts(includeDeleted = true).partition { it.isDeleted }
                synchronized(this@ContactsManager) { deleted.associateByTo(deletedContacts) { it.id } }
                // The database takes precedence over the JSON file. The file is read only when the
                // database has no contacts, and database rows are sorted by name like the list.
                if (dbContacts.isNotEmpty()) {
                    // Contacts added before the load ran stay
                    synchronized(this@ContactsManager) {
                        // Database rows win on a shared id. A contact added before loading
                        // finished is kept only if its id is absent from the database.
                        _contacts.value = (dbContacts + _contacts.value.filter { c -> dbContacts.none { it.id == c.id } }).sortedBy { it.name.lowercase() }
                    }
                    return@launch
                }
                
                // If DB is empty, try to load from local JSON file and save to DB
                if (contactsFile.exists()) {
                    val jsonStr = contactsFile.readText()
                    val array = JSONArray(jsonStr)
                    val loadedList = mutableListOf<Contact>()
                    // Entries whose name is in this set are dropped and not copied into the
                    // database.
                    val legacyDemoNames = setOf("Station 113", "Station 116", "Provider 3 Node", "Provider 2 Node")

                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val c = Contact.fromJson(obj)
                        if (c.name !in legacyDemoNames) {
                            loadedList.add(c)
                            dbHelper.upsertContact(c)
                        }
                    }
                    _contacts.value = loadedList.sortedBy { it.name.lowercase() }
                    // Rewrites the file so the dropped entries do not come back on a later read.
                    saveContacts() // Sync JSON with filtered list
                } else {
                    _contacts.value = emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading contacts", e)
                // Any read or parse failure leaves the contact list empty.
                _contacts.value = emptyList()
            }
        }
    }

    private fun saveContacts() {
        scope.launch {
            try {
                val array = JSONArray()
                // The list is read when the job runs, not when it is queued, so back-to-back saves
                // each write the latest list.
                _contacts.value.forEach { c ->
                    array.put(c.toJson())
                }
                contactsFile.writeText(array.toString(2))
            } catch (e: Exception) {
                Log.e(TAG, "Error saving contacts", e)
            }
        }
    }

    private fun loadCallHistory() {
        scope.launch {
            try {
                // Try loading from database
                val dbRecords = dbHelper.getAllCallRecords()
                if (dbRecords.isNotEmpty()) {
                    // Calls recorded before the load ran stay
                    synchronized(this@ContactsManager) {
                        // Same merge as for contacts: records already loaded from the database win
                        // on a shared id, and records made during loading are added, with
                        // everything sorted newest-first.
                        _callHistory.value = (dbRecords + _callHistory.value.filter { r -> dbRecords.none { it.id == r.id } }).sortedByDescending { it.timestamp }
                    }
                    return@launch
                }
                
                // Load from JSON file if DB empty
                if (callHistoryFile.exists()) {
                    val jsonStr = callHistoryFile.readText()
                    val array = JSONArray(jsonStr)
                    val loadedList = mutableListOf<CallRecord>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val record = CallRecord.fromJson(obj)
                        loadedList.add(record)
                        dbHelper.insertCallRecord(record)
                    }
                    // File records are taken in file order, and no 200-record cap is applied on
                    // this path.
                    _callHistory.value = loadedList
                    saveCallHistory()
                }
            } catch (e: Exception) {
                // On failure the history flow is left as it is rather than cleared.
                Log.e(TAG, "Error loading call history", e)
            }
        }
    }

    private fun saveCallHistory() {
        scope.launch {
            try {
                val array = JSONArray()
                _callHistory.value.forEach { r ->
                    array.put(r.toJson())
                }
                callHistoryFile.writeText(array.toString(2))
            } catch (e: Exception) {
                Log.e(TAG, "Error saving call history", e)
            }
        }
    }
}
