/*
 * Keeps an intercom app's contacts, call history and chat messages in one local SQLite database,
 * turning model objects into rows and back. onCreate builds the three tables and their indexes,
 * then imports any older JSON files from the app's files directory. onUpgrade brings older schemas
 * forward by creating the chat table or adding its two file columns. Each insert goes through a
 * private helper per table that replaces any row with the same id, so the public methods and the
 * JSON import share one mapping. Reads build models from a cursor and fill defaults for NULL
 * columns; contacts are only flagged as deleted, while call records and messages are really
 * removed.
 */
package com.pelvelio.app.android.intercom.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import com.pelvelio.app.android.intercom.contacts.model.CallRecord
import com.pelvelio.app.android.intercom.contacts.model.CallType
import com.pelvelio.app.android.intercom.contacts.model.Contact
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is kept so the legacy JSON files can be found under filesDir. SQLiteOpenHelper opens
 * the database lazily on the first readableDatabase or writableDatabase access, and only then runs
 * onCreate or onUpgrade.
 */
class PelveLioDatabaseHelper(private val context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        private const val TAG = "PelveLioDb"
        // Version 3: Added file_path / file_size columns to chat_messages
        const val DATABASE_VERSION = 3
        const val DATABASE_NAME = "pelvelio_intercom.db"

        // Contacts Table
        const val TABLE_CONTACTS = "contacts"
        /**
         * Ids are TEXT primary keys taken from the model, not generated by SQLite, so callers
         * decide identity and any reuse of an id replaces the earlier row.
         */
        const val COL_CONTACT_ID = "id"
        const val COL_CONTACT_NAME = "name"
        const val COL_CONTACT_NUMBER = "number"
        const val COL_CONTACT_PROVIDER_ID = "provider_id"
        /**
         * Booleans are stored as INTEGER 0 or 1 and read back by comparing with 1.
         */
        const val COL_CONTACT_IS_FAVORITE = "is_favorite"
        const val COL_CONTACT_AVATAR_COLOR = "avatar_color_hex"
        const val COL_CONTACT_NOTES = "notes"
        const val COL_CONTACT_CREATED_AT = "created_at"
        const val COL_CONTACT_UPDATED_AT = "updated_at"
        /**
         * The schema default of 1 never applies to rows from this class, because the insert helper
         * always writes contact.syncVersion.
         */
        const val COL_CONTACT_SYNC_VERSION = "sync_version"
        /**
         * Soft-delete flag: deleteContact sets it to 1, and getAllContacts hides such rows unless
         * includeDeleted is true.
         */
        const val COL_CONTACT_IS_DELETED = "is_deleted"

        // Call Records Table
        const val TABLE_CALL_RECORDS = "call_records"
        const val COL_RECORD_ID = "id"
        const val COL_RECORD_PEER_NUMBER = "peer_number"
        const val COL_RECORD_PEER_NAME = "peer_name"
        /**
         * Holds the CallType enum constant's name, which getAllCallRecords turns back into the
         * enum with valueOf.
         */
        const val COL_RECORD_CALL_TYPE = "call_type"
        const val COL_RECORD_MEDIA_TYPE = "media_type"
        const val COL_RECORD_TIMESTAMP = "timestamp"
        const val COL_RECORD_DURATION = "duration_seconds"

        // Chat Messages Table
        const val TABLE_CHAT_MESSAGES = "chat_messages"
        const val COL_MSG_ID = "id"
        const val COL_MSG_SENDER_NUMBER = "sender_number"
        const val COL_MSG_PEER_NUMBER = "peer_number"
        const val COL_MSG_TEXT = "text"
        const val COL_MSG_IS_MINE = "is_mine"
        const val COL_MSG_TIMESTAMP = "timestamp"
        const val COL_MSG_IS_FILE = "is_file"
        const val COL_MSG_FILE_NAME = "file_name"
        /**
         * Both file columns exist only from version 3 on. The readers look them up with
         * getColumnIndex and tolerate their absence.
         */
        const val COL_MSG_FILE_PATH = "file_path"
        const val COL_MSG_FILE_SIZE = "file_size"
        /**
         * Defaults to 1, but the insert helper always writes message.isRead, so the default only
         * matters for rows written by other code.
         */
        const val COL_MSG_IS_READ = "is_read"
    }

    /**
     * Runs only when no database file exists yet, and SQLiteOpenHelper wraps it in a transaction.
     * The chat table comes from a shared helper so that onUpgrade creates the same definition. The
     * legacy import runs last because it writes into all three tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // 1. Contacts Table
        db.execSQL(
            """
            CREATE TABLE $TABLE_CONTACTS (
                $COL_CONTACT_ID TEXT PRIMARY KEY,
                $COL_CONTACT_NAME TEXT NOT NULL,
                $COL_CONTACT_NUMBER TEXT NOT NULL,
                $COL_CONTACT_PROVIDER_ID TEXT,
                $COL_CONTACT_IS_FAVORITE INTEGER DEFAULT 0,
                $COL_CONTACT_AVATAR_COLOR TEXT,
                $COL_CONTACT_NOTES TEXT,
                $COL_CONTACT_CREATED_AT INTEGER,
                $COL_CONTACT_UPDATED_AT INTEGER,
                $COL_CONTACT_SYNC_VERSION INTEGER DEFAULT 1,
                $COL_CONTACT_IS_DELETED INTEGER DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_contacts_number ON $TABLE_CONTACTS ($COL_CONTACT_NUMBER)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_contacts_name ON $TABLE_CONTACTS ($COL_CONTACT_NAME)")

        // 2. Call Records Table
        db.execSQL(
            """
            CREATE TABLE $TABLE_CALL_RECORDS (
                $COL_RECORD_ID TEXT PRIMARY KEY,
                $COL_RECORD_PEER_NUMBER TEXT NOT NULL,
                $COL_RECORD_PEER_NAME TEXT,
                $COL_RECORD_CALL_TYPE TEXT NOT NULL,
                $COL_RECORD_MEDIA_TYPE TEXT DEFAULT 'audio',
                $COL_RECORD_TIMESTAMP INTEGER NOT NULL,
                $COL_RECORD_DURATION INTEGER DEFAULT 0
            )
            """.trimIndent()
        )
        // The descending timestamp index matches the newest-first ordering used by
        // getAllCallRecords.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_timestamp ON $TABLE_CALL_RECORDS ($COL_RECORD_TIMESTAMP DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_call_records_peer ON $TABLE_CALL_RECORDS ($COL_RECORD_PEER_NUMBER)")

        // 3. Chat Messages Table
        createChatMessagesTable(db)

        // Auto-migrate legacy JSON files if they exist
        migrateLegacyJson(db)
    }

    /**
     * The steps are cumulative. From version 1, the first block creates the chat table, which
     * already has file_path and file_size, and the second block's ALTERs then fail with a
     * duplicate column and are only logged. From version 2, only the ALTERs run. The legacy JSON
     * import is not run on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createChatMessagesTable(db)
        }
        if (oldVersion < 3) {
            // Safe migration to add new file persistence columns to existing installations
            try {
                // Coming from version 2, existing rows get NULL here, which the readers map to a
                // null filePath.
                db.execSQL("ALTER TABLE $TABLE_CHAT_MESSAGES ADD COLUMN $COL_MSG_FILE_PATH TEXT")
            } catch (e: Exception) {
                Log.w(TAG, "Column $COL_MSG_FILE_PATH might already exist", e)
            }
            try {
                // The DEFAULT 0 makes existing rows read back with a file size of 0.
                db.execSQL("ALTER TABLE $TABLE_CHAT_MESSAGES ADD COLUMN $COL_MSG_FILE_SIZE INTEGER DEFAULT 0")
            } catch (e: Exception) {
                Log.w(TAG, "Column $COL_MSG_FILE_SIZE might already exist", e)
            }
        }
    }

    /**
     * IF NOT EXISTS on the table and both indexes lets onUpgrade call this without failing when
     * the table is already present.
     */
    private fun createChatMessagesTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_CHAT_MESSAGES (
                $COL_MSG_ID TEXT PRIMARY KEY,
                $COL_MSG_SENDER_NUMBER TEXT NOT NULL,
                $COL_MSG_PEER_NUMBER TEXT NOT NULL,
                $COL_MSG_TEXT TEXT NOT NULL,
                $COL_MSG_IS_MINE INTEGER NOT NULL,
                $COL_MSG_TIMESTAMP INTEGER NOT NULL,
                $COL_MSG_IS_FILE INTEGER DEFAULT 0,
                $COL_MSG_FILE_NAME TEXT,
                $COL_MSG_FILE_PATH TEXT,
                $COL_MSG_FILE_SIZE INTEGER DEFAULT 0,
                $COL_MSG_IS_READ INTEGER DEFAULT 1
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_peer ON $TABLE_CHAT_MESSAGES ($COL_MSG_PEER_NUMBER)")
        // Both chat readers sort by timestamp ascending, which this index supports.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_timestamp ON $TABLE_CHAT_MESSAGES ($COL_MSG_TIMESTAMP ASC)")
    }

    /**
     * Migrates legacy JSON files, if present, into the SQLite database.
     */
    private fun migrateLegacyJson(db: SQLiteDatabase) {
        // Each file is imported in its own transaction, nested in onCreate's, so a failure in any
        // of them would roll back the whole database creation. An entry that is not an object is
        // skipped instead. A file that is missing or empty is skipped.
        try {
            // 1. Migrate Contacts JSON
            val contactsFile = File(context.filesDir, "contacts_store.json")
            // The whole file is read into memory. The files are left in place, but since onCreate
            // runs only for a new database, each fresh database imports them once.
            if (contactsFile.exists() && contactsFile.length() > 0) {
                val jsonStr = contactsFile.readText()
                // Invalid JSON throws here, before any transaction starts. The outer catch then
                // logs it and also skips the remaining files, because all three share that one
                // catch.
                val jsonArr = JSONArray(jsonStr)
                db.beginTransaction()
                try {
                    for (i in 0 until jsonArr.length()) {
                        // optJSONObject gives null for an entry that is not an object, so such
                        // entries are skipped.
                        val obj = jsonArr.optJSONObject(i) ?: continue
                        val contact = Contact.fromJson(obj)
                        // Replace-on-conflict means a file listing the same id twice keeps the
                        // later entry.
                        insertOrUpdateContactInternal(db, contact)
                    }
                    db.setTransactionSuccessful()
                    // The logged count is the array length and includes skipped non-object
                    // entries, so it can exceed the number of rows written.
                    Log.d(TAG, "Successfully migrated ${jsonArr.length()} contacts from legacy JSON to SQLite")
                } finally {
                    db.endTransaction()
                }
            }

            // 2. Migrate Call Records JSON
            val historyFile = File(context.filesDir, "call_history.json")
            if (historyFile.exists() && historyFile.length() > 0) {
                val jsonStr = historyFile.readText()
                val jsonArr = JSONArray(jsonStr)
                db.beginTransaction()
                try {
                    for (i in 0 until jsonArr.length()) {
                        val obj = jsonArr.optJSONObject(i) ?: continue
                        // Any exception from fromJson or the insert leaves the inner try without
                        // setTransactionSuccessful, so endTransaction still runs before the outer
                        // catch logs the error.
                        val record = CallRecord.fromJson(obj)
                        insertCallRecordInternal(db, record)
                    }
                    db.setTransactionSuccessful()
                    Log.d(TAG, "Successfully migrated ${jsonArr.length()} call records from legacy JSON to SQLite")
                } finally {
                    db.endTransaction()
                }
            }

            // 3. Migrate Chat Messages JSON
            val chatFile = File(context.filesDir, "chat_history.json")
            if (chatFile.exists() && chatFile.length() > 0) {
                val jsonStr = chatFile.readText()
                val jsonArr = JSONArray(jsonStr)
                db.beginTransaction()
                try {
                    for (i in 0 until jsonArr.length()) {
                        val obj = jsonArr.optJSONObject(i) ?: continue
                        val msg = ChatMessage.fromJson(obj)
                        insertChatMessageInternal(db, msg)
                    }
                    db.setTransactionSuccessful()
                    Log.d(TAG, "Successfully migrated ${jsonArr.length()} chat messages from legacy JSON to SQLite")
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            // Catches failures from reading, parsing, fromJson and inserting alike. onCreate then
            // returns normally, so the app keeps running with whatever tables survive.
            Log.e(TAG, "Error during legacy JSON migration", e)
        }
    }

    // ==== Contacts Methods ====

    private fun insertOrUpdateContactInternal(db: SQLiteDatabase, contact: Contact) {
        // Nullable model fields are put as-is, and a null becomes SQL NULL. The readers turn NULLs
        // back into defaults.
        val values = ContentValues().apply {
            put(COL_CONTACT_ID, contact.id)
            put(COL_CONTACT_NAME, contact.name)
            put(COL_CONTACT_NUMBER, contact.number)
            put(COL_CONTACT_PROVIDER_ID, contact.providerId)
            put(COL_CONTACT_IS_FAVORITE, if (contact.isFavorite) 1 else 0)
            put(COL_CONTACT_AVATAR_COLOR, contact.avatarColorHex)
            put(COL_CONTACT_NOTES, contact.notes)
            put(COL_CONTACT_CREATED_AT, contact.createdAt)
            put(COL_CONTACT_UPDATED_AT, contact.updatedAt)
            put(COL_CONTACT_SYNC_VERSION, contact.syncVersion)
            put(COL_CONTACT_IS_DELETED, if (contact.isDeleted) 1 else 0)
        }
        // CONFLICT_REPLACE deletes a row with the same id and inserts the new one, so every column
        // is overwritten from the model, including created_at and is_deleted. The returned row id,
        // or -1 on failure, is ignored.
        db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Results are sorted by name, ignoring case. NULL provider_id and notes become empty strings
     * and a NULL colour becomes "#00E5FF"; a NULL created_at, updated_at or sync_version reads as
     * 0 through getLong.
     */
    fun getAllContacts(includeDeleted: Boolean = false): List<Contact> {
        val list = mutableListOf<Contact>()
        val db = readableDatabase
        val cursor: Cursor = db.query(
            TABLE_CONTACTS,
            null,
            if (includeDeleted) null else "$COL_CONTACT_IS_DELETED = 0",
            null,
            null,
            null,
            "$COL_CONTACT_NAME COLLATE NOCASE ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                list.add(
                    Contact(
                        id = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_ID)),
                        name = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_NAME)),
                        number = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_NUMBER)),
                        providerId = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_PROVIDER_ID)) ?: "",
                        isFavorite = it.getInt(it.getColumnIndexOrThrow(COL_CONTACT_IS_FAVORITE)) == 1,
                        avatarColorHex = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_AVATAR_COLOR)) ?: "#00E5FF",
                        notes = it.getString(it.getColumnIndexOrThrow(COL_CONTACT_NOTES)) ?: "",
                        createdAt = it.getLong(it.getColumnIndexOrThrow(COL_CONTACT_CREATED_AT)),
                        updatedAt = it.getLong(it.getColumnIndexOrThrow(COL_CONTACT_UPDATED_AT)),
                        syncVersion = it.getLong(it.getColumnIndexOrThrow(COL_CONTACT_SYNC_VERSION)),
                        isDeleted = it.getInt(it.getColumnIndexOrThrow(COL_CONTACT_IS_DELETED)) == 1
                    )
                )
            }
        }
        return list
    }

    /**
     * Loads every non-deleted contact and scans them in name order, returning the first match. For
     * example, " 123 " becomes "123", which matches a stored "123" or, as a suffix, "555123". An
     * input of "12" is too short for suffix matching and needs an exact match. An exact match is
     * not preferred: a suffix match on a contact earlier in name order wins.
     */
    fun getContactByNumber(number: String): Contact? {
        val clean = number.trim()
        if (clean.isBlank()) return null
        val contacts = getAllContacts()
        return contacts.find { 
            it.number == clean || 
            (clean.length >= 3 && it.number.endsWith(clean)) 
        }
    }

    /**
     * Replaces the whole row, so passing isDeleted = false for an id that was soft-deleted brings
     * that contact back.
     */
    fun upsertContact(contact: Contact) {
        val db = writableDatabase
        insertOrUpdateContactInternal(db, contact)
    }

    /**
     * Only flags the row and bumps updated_at; the row stays in the table. An unknown id updates
     * no rows and gives no error.
     */
    fun deleteContact(id: String) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONTACT_IS_DELETED, 1)
            put(COL_CONTACT_UPDATED_AT, System.currentTimeMillis())
        }
        db.update(TABLE_CONTACTS, values, "$COL_CONTACT_ID = ?", arrayOf(id))
    }

    // ==== Call Records Methods ====

    private fun insertCallRecordInternal(db: SQLiteDatabase, record: CallRecord) {
        val values = ContentValues().apply {
            put(COL_RECORD_ID, record.id)
            put(COL_RECORD_PEER_NUMBER, record.peerNumber)
            put(COL_RECORD_PEER_NAME, record.peerName)
            // The enum name is stored rather than its ordinal, so reordering CallType constants
            // does not change what stored rows mean.
            put(COL_RECORD_CALL_TYPE, record.callType.name)
            put(COL_RECORD_MEDIA_TYPE, record.mediaType)
            put(COL_RECORD_TIMESTAMP, record.timestamp)
            put(COL_RECORD_DURATION, record.durationSeconds)
        }
        db.insertWithOnConflict(TABLE_CALL_RECORDS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns at most limit records, newest first. The query API takes the limit as a string, so
     * 200 becomes "200" in the SQL LIMIT clause.
     */
    fun getAllCallRecords(limit: Int = 200): List<CallRecord> {
        val list = mutableListOf<CallRecord>()
        val db = readableDatabase
        val cursor: Cursor = db.query(
            TABLE_CALL_RECORDS,
            null,
            null,
            null,
            null,
            null,
            "$COL_RECORD_TIMESTAMP DESC",
            limit.toString()
        )
        cursor.use {
            while (it.moveToNext()) {
                val typeStr = it.getString(it.getColumnIndexOrThrow(COL_RECORD_CALL_TYPE))
                // A stored name that is not a current CallType constant makes valueOf throw. The
                // row is then read as OUTGOING instead of being dropped.
                val callType = try {
                    CallType.valueOf(typeStr)
                } catch (e: Exception) {
                    CallType.OUTGOING
                }
                list.add(
                    CallRecord(
                        id = it.getString(it.getColumnIndexOrThrow(COL_RECORD_ID)),
                        peerNumber = it.getString(it.getColumnIndexOrThrow(COL_RECORD_PEER_NUMBER)),
                        peerName = it.getString(it.getColumnIndexOrThrow(COL_RECORD_PEER_NAME)) ?: "",
                        callType = callType,
                        mediaType = it.getString(it.getColumnIndexOrThrow(COL_RECORD_MEDIA_TYPE)) ?: "audio",
                        timestamp = it.getLong(it.getColumnIndexOrThrow(COL_RECORD_TIMESTAMP)),
                        durationSeconds = it.getInt(it.getColumnIndexOrThrow(COL_RECORD_DURATION))
                    )
                )
            }
        }
        return list
    }

    fun insertCallRecord(record: CallRecord) {
        val db = writableDatabase
        insertCallRecordInternal(db, record)
    }

    /**
     * Physically deletes every call record; the contacts and chat tables are untouched.
     */
    fun clearCallHistory() {
        val db = writableDatabase
        db.delete(TABLE_CALL_RECORDS, null, null)
    }

    // ==== Chat Messages Methods ====

    private fun insertChatMessageInternal(db: SQLiteDatabase, message: ChatMessage) {
        val values = ContentValues().apply {
            put(COL_MSG_ID, message.id)
            put(COL_MSG_SENDER_NUMBER, message.senderNumber)
            put(COL_MSG_PEER_NUMBER, message.peerNumber)
            put(COL_MSG_TEXT, message.text)
            put(COL_MSG_IS_MINE, if (message.isMine) 1 else 0)
            put(COL_MSG_TIMESTAMP, message.timestamp)
            put(COL_MSG_IS_FILE, if (message.isFile) 1 else 0)
            put(COL_MSG_FILE_NAME, message.fileName)
            put(COL_MSG_FILE_PATH, message.filePath)
            put(COL_MSG_FILE_SIZE, message.fileSize)
            put(COL_MSG_IS_READ, if (message.isRead) 1 else 0)
        }
        // Replace-on-conflict makes re-inserting a message with the same id overwrite it, for
        // example when its read state or file fields change.
        db.insertWithOnConflict(TABLE_CHAT_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns messages for all peers in one list, oldest first.
     */
    fun getAllChatMessages(): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        val db = readableDatabase
        val cursor: Cursor = db.query(
            TABLE_CHAT_MESSAGES,
            null,
            null,
            null,
            null,
            null,
            "$COL_MSG_TIMESTAMP ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                // getColumnIndex returns -1 instead of throwing, so a missing column or a NULL
                // value yields a null path and a size of 0.
                val pathIdx = it.getColumnIndex(COL_MSG_FILE_PATH)
                val sizeIdx = it.getColumnIndex(COL_MSG_FILE_SIZE)
                list.add(
                    ChatMessage(
                        id = it.getString(it.getColumnIndexOrThrow(COL_MSG_ID)),
                        senderNumber = it.getString(it.getColumnIndexOrThrow(COL_MSG_SENDER_NUMBER)),
                        peerNumber = it.getString(it.getColumnIndexOrThrow(COL_MSG_PEER_NUMBER)) ?: "",
                        text = it.getString(it.getColumnIndexOrThrow(COL_MSG_TEXT)),
                        isMine = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_MINE)) == 1,
                        timestamp = it.getLong(it.getColumnIndexOrThrow(COL_MSG_TIMESTAMP)),
                        isFile = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_FILE)) == 1,
                        fileName = it.getString(it.getColumnIndexOrThrow(COL_MSG_FILE_NAME)),
                        filePath = if (pathIdx >= 0 && !it.isNull(pathIdx)) it.getString(pathIdx) else null,
                        fileSize = if (sizeIdx >= 0 && !it.isNull(sizeIdx)) it.getLong(sizeIdx) else 0L,
                        isRead = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_READ)) == 1
                    )
                )
            }
        }
        return list
    }

    /**
     * Matches rows where the trimmed number is either the peer or the sender. The comparison is
     * exact, with no suffix matching unlike getContactByNumber.
     */
    fun getChatMessagesForPeer(peerNumber: String): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        val db = readableDatabase
        val clean = peerNumber.trim()
        val cursor: Cursor = db.query(
            TABLE_CHAT_MESSAGES,
            null,
            "$COL_MSG_PEER_NUMBER = ? OR $COL_MSG_SENDER_NUMBER = ?",
            arrayOf(clean, clean),
            null,
            null,
            "$COL_MSG_TIMESTAMP ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                val pathIdx = it.getColumnIndex(COL_MSG_FILE_PATH)
                val sizeIdx = it.getColumnIndex(COL_MSG_FILE_SIZE)
                list.add(
                    ChatMessage(
                        id = it.getString(it.getColumnIndexOrThrow(COL_MSG_ID)),
                        senderNumber = it.getString(it.getColumnIndexOrThrow(COL_MSG_SENDER_NUMBER)),
                        peerNumber = it.getString(it.getColumnIndexOrThrow(COL_MSG_PEER_NUMBER)) ?: "",
                        text = it.getString(it.getColumnIndexOrThrow(COL_MSG_TEXT)),
                        isMine = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_MINE)) == 1,
                        timestamp = it.getLong(it.getColumnIndexOrThrow(COL_MSG_TIMESTAMP)),
                        isFile = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_FILE)) == 1,
                        fileName = it.getString(it.getColumnIndexOrThrow(COL_MSG_FILE_NAME)),
                        filePath = if (pathIdx >= 0 && !it.isNull(pathIdx)) it.getString(pathIdx) else null,
                        fileSize = if (sizeIdx >= 0 && !it.isNull(sizeIdx)) it.getLong(sizeIdx) else 0L,
                        isRead = it.getInt(it.getColumnIndexOrThrow(COL_MSG_IS_READ)) == 1
                    )
                )
            }
        }
        return list
    }

    fun insertChatMessage(message: ChatMessage) {
        val db = writableDatabase
        insertChatMessageInternal(db, message)
    }

    /**
     * All inserts share one transaction. If any insert throws, setTransactionSuccessful is never
     * reached, the whole batch is rolled back, and the exception propagates to the caller.
     */
    fun insertChatMessages(messages: List<ChatMessage>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (msg in messages) {
                insertChatMessageInternal(db, msg)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Uses the same selection as getChatMessagesForPeer, so it removes exactly the rows that
     * method would return.
     */
    fun deleteChatMessagesForPeer(peerNumber: String) {
        val db = writableDatabase
        val clean = peerNumber.trim()
        db.delete(
            TABLE_CHAT_MESSAGES,
            "$COL_MSG_PEER_NUMBER = ? OR $COL_MSG_SENDER_NUMBER = ?",
            arrayOf(clean, clean)
        )
    }

    /**
     * Physically deletes every chat message for every peer.
     */
    fun clearAllChatMessages() {
        val db = writableDatabase
        db.delete(TABLE_CHAT_MESSAGES, null, null)
    }
}
