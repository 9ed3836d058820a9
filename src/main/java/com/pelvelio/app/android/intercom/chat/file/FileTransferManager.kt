/*
 * Sends and receives files as JSON text messages over a channel the caller supplies. Each transfer
 * is a "file-meta" header followed by "file-chunk" messages carrying base64 data, and either side
 * may send "file-cancel" to abort. An outgoing file is read fully into memory, sent on an IO
 * coroutine and copied into the received folder. Incoming chunks are appended to a hidden part
 * file, which is renamed into that folder once the announced chunk count is reached. Both
 * directions report progress through one activeTransfer flow, and each finished file becomes a
 * chat message through ChatManager.
 */
package com.pelvelio.app.android.intercom.chat.file

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.pelvelio.app.android.intercom.chat.ChatManager
import com.pelvelio.app.android.intercom.chat.model.ChatMessage
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class FileTransferManager(private val context: Context, private val chatManager: ChatManager) {
    private val TAG = "FileTransferManager"
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The single transfer the UI shows. It is set at start and after each chunk and set to null on
     * finish, failure or cancel, but only while the stored fileId still matches, so a different
     * transfer's progress is not wiped.
     */
    private val _activeTransfer = MutableStateFlow<FileTransferProgress?>(null)
    val activeTransfer: StateFlow<FileTransferProgress?> = _activeTransfer.asStateFlow()

    /**
     * A file's name, its length and its full content held in memory; size is taken from
     * bytes.size.
     */
    class PreparedFile(val name: String, val size: Long, val bytes: ByteArray)

    /**
     * Receive state for one fileId; the file is complete when receivedChunks reaches totalChunks,
     * and the byte count is not used for that.
     */
    private class IncomingTransfer(
        val fileId: String,
        val fileName: String,
        val fileSize: Long,
        val totalChunks: Int,
        val sender: String,
        val partFile: File,
        var receivedChunks: Int = 0,
        var receivedBytes: Long = 0L
    )

    private val incoming = ConcurrentHashMap<String, IncomingTransfer>()
    /**
     * Ids of outgoing sends that should stop; the send loop checks it before every chunk, and the
     * id is removed when that send ends.
     */
    private val cancelledOutgoing = ConcurrentHashMap.newKeySet<String>()

    /**
     * Creates the folder on first use; later calls return the same path.
     */
    fun getReceivedFilesDir(): File {
        val dir = File(context.filesDir, "received_files")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun prepareFileForTransfer(uri: Uri): PreparedFile? {
        return try {
            val resolver = context.contentResolver
            var name: String? = null
            try {
                // A failed name lookup is only logged; the name then falls back to the URI's last
                // path segment, then to "file".
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && c.moveToFirst()) name = c.getString(idx)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Display name query failed for $uri", e)
            }
            // Reads the whole stream into memory; a null stream returns null, and any read error
            // is caught below and also gives null.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            val fileName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            PreparedFile(fileName, bytes.size.toLong(), bytes)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot read $uri", e)
            null
        }
    }

    fun sendFile(
        peer: String,
        prepared: PreparedFile,
        myNumber: String,
        send: (String) -> Boolean,
        onProgress: (FileTransferProgress) -> Unit,
        onComplete: (ChatMessage) -> Unit,
        onError: (String) -> Unit
    ) {
        scope.launch {
            val fileId = UUID.randomUUID().toString()
            // Ceiling division with a floor of one: a 40000-byte file gives (40000 + 16383) /
            // 16384 = 3 chunks, and an empty file still sends one empty chunk so the receiver
            // reaches its count.
            val totalChunks = maxOf(1, ((prepared.size + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt())
            var progress = FileTransferProgress(
                fileId = fileId,
                fileName = prepared.name,
                fileSize = prepared.size,
                transferredBytes = 0L,
                totalChunks = totalChunks,
                transferredChunks = 0,
                isOutgoing = true,
                peerNumber = peer
            )
            _activeTransfer.value = progress

            // Used for every early exit: removes this send's cancel mark, clears its progress if
            // it is still the one shown, and then reports the reason.
            fun fail(reason: String) {
                cancelledOutgoing.remove(fileId)
                if (_activeTransfer.value?.fileId == fileId) _activeTransfer.value = null
                onError(reason)
            }

            val meta = JSONObject().apply {
                put("type", "file-meta")
                put("fileId", fileId)
                put("fileName", prepared.name)
                put("fileSize", prepared.size)
                put("totalChunks", totalChunks)
                put("sender", myNumber)
            }
            // The header has to go first, because handleIncomingChunk drops chunks for any fileId
            // it has not registered.
            if (!send(meta.toString())) {
                fail("Failed to send file metadata")
                return@launch
            }

            for (index in 0 until totalChunks) {
                // A cancel is only seen between chunks; once the last chunk has gone, the send
                // completes normally.
                if (cancelledOutgoing.contains(fileId)) {
                    fail("Transfer cancelled")
                    return@launch
                }
                // For the 40000-byte example, chunk 2 covers bytes 32768 to 40000, so only the
                // last chunk can be short.
                val start = index * CHUNK_SIZE
                val end = minOf(prepared.bytes.size, start + CHUNK_SIZE)
                val chunk = prepared.bytes.copyOfRange(start, end)
                val chunkJson = JSONObject().apply {
                    put("type", "file-chunk")
                    put("fileId", fileId)
                    put("index", index)
                    put("data", Base64.encodeToString(chunk, Base64.NO_WRAP))
                }
                if (!send(chunkJson.toString())) {
                    fail("Failed to send chunk $index")
                    return@launch
                }
                // transferredBytes is the end offset of the chunk just sent.
                progress = progress.copy(transferredBytes = end.toLong(), transferredChunks = index + 1)
                _activeTransfer.value = progress
                onProgress(progress)
            }

            // Keeps a copy in the received folder for the local chat entry; if writing fails, the
            // message is still added, only without a file path.
            val saved = try {
                uniqueFile(prepared.name).also { it.writeBytes(prepared.bytes) }
            } catch (e: Exception) {
                Log.e(TAG, "Could not keep a copy of the sent file", e)
                null
            }
            val msg = chatManager.addMessage(
                senderNumber = myNumber,
                peerNumber = peer,
                text = prepared.name,
                isMine = true,
                isFile = true,
                fileName = prepared.name,
                filePath = saved?.absolutePath,
                fileSize = prepared.size
            )
            cancelledOutgoing.remove(fileId)
            if (_activeTransfer.value?.fileId == fileId) _activeTransfer.value = null
            onComplete(msg)
        }
    }

    /**
     * An outgoing send is only marked, and the loop stops at its next check and calls its onError.
     * An incoming transfer loses its state and part file at once. In both cases the peer gets a
     * "file-cancel" with the same fileId.
     */
    fun cancelActiveTransfer(sendJson: (String) -> Unit) {
        val current = _activeTransfer.value ?: return
        if (current.isOutgoing) {
            cancelledOutgoing.add(current.fileId)
        } else {
            incoming.remove(current.fileId)?.partFile?.delete()
        }
        _activeTransfer.value = null
        sendJson(JSONObject().apply {
            put("type", "file-cancel")
            put("fileId", current.fileId)
        }.toString())
    }

    @Synchronized
    fun handleIncomingMeta(json: JSONObject, onStart: (String, String) -> Unit) {
        // A header without a fileId is ignored. The name keeps only its last path part, so
        // "../x.txt" becomes "x.txt", and a blank name becomes "file". A missing chunk count
        // counts as 1.
        val fileId = json.optString("fileId")
        if (fileId.isBlank()) return
        val fileName = File(json.optString("fileName", "file")).name.ifBlank { "file" }
        val fileSize = json.optLong("fileSize", 0L)
        val totalChunks = json.optInt("totalChunks", 1)
        val sender = json.optString("sender")
        // The part file's name uses only the letters, digits and dashes of the id behind a leading
        // dot. Any older part file for the id is deleted because chunks are appended to it. A
        // repeated fileId replaces the earlier state.
        val safeId = fileId.filter { it.isLetterOrDigit() || it == '-' }
        val partFile = File(getReceivedFilesDir(), ".$safeId.part")
        partFile.delete()
        incoming[fileId] = IncomingTransfer(fileId, fileName, fileSize, totalChunks, sender, partFile)
        _activeTransfer.value = FileTransferProgress(
            fileId = fileId,
            fileName = fileName,
            fileSize = fileSize,
            transferredBytes = 0L,
            totalChunks = totalChunks,
            transferredChunks = 0,
            isOutgoing = false,
            peerNumber = sender
        )
        onStart(fileName, sender)
    }

    @Synchronized
    fun handleIncomingChunk(
        chunkJson: JSONObject,
        onProgress: (FileTransferProgress) -> Unit,
        onComplete: (ChatMessage, File) -> Unit
    ) {
        val fileId = chunkJson.optString("fileId")
        // Chunks for unknown or finished ids are dropped; the index field is not read, so data is
        // appended in the order it arrives.
        val transfer = incoming[fileId] ?: return
        try {
            val bytes = Base64.decode(chunkJson.optString("data"), Base64.NO_WRAP)
            // Opened in append mode, so each chunk lands after the ones before it.
            FileOutputStream(transfer.partFile, true).use { it.write(bytes) }
            transfer.receivedChunks++
            transfer.receivedBytes += bytes.size
        } catch (e: Exception) {
            // A decode or write error abandons the transfer: its state and part file are removed
            // and its progress cleared, and neither callback runs.
            Log.e(TAG, "Failed to store chunk of $fileId", e)
            incoming.remove(fileId)
            transfer.partFile.delete()
            if (_activeTransfer.value?.fileId == fileId) _activeTransfer.value = null
            return
        }
        val progress = FileTransferProgress(
            fileId = fileId,
            fileName = transfer.fileName,
            fileSize = transfer.fileSize,
            transferredBytes = transfer.receivedBytes,
            totalChunks = transfer.totalChunks,
            transferredChunks = transfer.receivedChunks,
            isOutgoing = false,
            peerNumber = transfer.sender
        )
        _activeTransfer.value = progress
        onProgress(progress)
        // Finishes only when the count reaches the announced total; with the default total of 1,
        // the first chunk completes the file.
        if (transfer.receivedChunks < transfer.totalChunks) return

        incoming.remove(fileId)
        // A free name keeps any earlier file with the same name; if the rename fails, the data is
        // copied and the part file deleted.
        val target = uniqueFile(transfer.fileName)
        if (!transfer.partFile.renameTo(target)) {
            transfer.partFile.copyTo(target, overwrite = true)
            transfer.partFile.delete()
        }
        // Sender and peer are both the remote sender's number; the size comes from the saved file,
        // not from the header.
        val msg = chatManager.addMessage(
            senderNumber = transfer.sender,
            peerNumber = transfer.sender,
            text = transfer.fileName,
            isMine = false,
            isFile = true,
            fileName = transfer.fileName,
            filePath = target.absolutePath,
            fileSize = target.length()
        )
        if (_activeTransfer.value?.fileId == fileId) _activeTransfer.value = null
        onComplete(msg, target)
    }

    @Synchronized
    fun handleIncomingCancel(json: JSONObject) {
        // Drops any receive state for the id. If the shown transfer is an outgoing one with this
        // id, it is marked so the send loop stops before its next chunk. Progress is cleared only
        // when the id matches.
        val fileId = json.optString("fileId")
        incoming.remove(fileId)?.partFile?.delete()
        if (_activeTransfer.value?.let { it.fileId == fileId && it.isOutgoing } == true) {
            cancelledOutgoing.add(fileId)
        }
        if (_activeTransfer.value?.fileId == fileId) _activeTransfer.value = null
    }

    fun openFile(file: File): Boolean = try {
        // The FileProvider content URI carries a read grant; NEW_TASK is needed because the
        // application context starts the activity. Any error, such as no app for the type, returns
        // false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeTypeOf(file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.applicationContext.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.e(TAG, "Cannot open ${file.name}", e)
        false
    }

    fun shareFile(file: File): Boolean = try {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The URI is placed in both EXTRA_STREAM and clipData so the read grant reaches the app
        // picked in the chooser, and the chooser carries the flags as well.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeTypeOf(file)
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, file.name).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.applicationContext.startActivity(chooser)
        true
    } catch (e: Exception) {
        Log.e(TAG, "Cannot share ${file.name}", e)
        false
    }

    private fun mimeTypeOf(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"

    /** A file in the received folder named like [name], with " (n)" added when that name is taken. */
    private fun uniqueFile(name: String): File {
        val dir = getReceivedFilesDir()
        // Only the last path part of the name is used, as in handleIncomingMeta.
        val safeName = File(name).name.ifBlank { "file" }
        var candidate = File(dir, safeName)
        var n = 1
        while (candidate.exists()) {
            // If "photo.jpg" is taken, the next tries are "photo (1).jpg" and then "photo
            // (2).jpg"; a name with no dot, such as "notes", gives "notes (1)".
            val base = safeName.substringBeforeLast('.')
            val ext = if (safeName.contains('.')) "." + safeName.substringAfterLast('.') else ""
            candidate = File(dir, "$base ($n)$ext")
            n++
        }
        return candidate
    }

    companion object {
        /**
         * 16 KiB of raw data per chunk; base64 makes each chunk message about a third larger.
         */
        private const val CHUNK_SIZE = 16 * 1024
    }
}
