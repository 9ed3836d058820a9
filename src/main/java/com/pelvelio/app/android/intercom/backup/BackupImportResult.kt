/*
 * Holds importData's per-kind imported counts, success flag and user-facing message.
 */
package com.pelvelio.app.android.intercom.backup

data class BackupImportResult(
    val contactsCount: Int = 0,
    val callHistoryCount: Int = 0,
    val chatsCount: Int = 0,
    val isSuccess: Boolean = true,
    val message: String = ""
)
