/*
 * Holds a snapshot of one file transfer's counters and renders it as readable progress text. The
 * percentage is computed from bytes rather than chunks, and sizes are scaled in steps of 1024.
 */
package com.pelvelio.app.android.intercom.chat.file

data class FileTransferProgress(
    val fileId: String,
    val fileName: String,
    val fileSize: Long,
    val transferredBytes: Long,
    val totalChunks: Int,
    val transferredChunks: Int,
    val isOutgoing: Boolean,
    val isCancelled: Boolean = false,
    val peerNumber: String = ""
) {
    /**
     * For example, 512 of 2048 bytes gives 25. A zero or negative fileSize gives 0, and an
     * overshoot is clamped to 100.
     */
    val percentage: Int get() = if (fileSize > 0) ((transferredBytes.toDouble() / fileSize) * 100).toInt().coerceIn(0, 100) else 0

    fun formatProgress(): String = "${formatBytes(transferredBytes)} / ${formatBytes(fileSize)} ($percentage%)"

    companion object {
        /**
         * Picks the largest unit whose value is at least 1. For example, 1536 bytes is 1.5 KB,
         * which prints as "2 KB" because KB shows no decimals.
         */
        fun formatBytes(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val kb = bytes.toDouble() / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0
            return when {
                gb >= 1.0 -> String.format("%.2f GB", gb)
                mb >= 1.0 -> String.format("%.1f MB", mb)
                kb >= 1.0 -> String.format("%.0f KB", kb)
                else -> "$bytes B"
            }
        }
    }
}
