/*
 * Selects which data sets exportData writes into a backup.
 */
package com.pelvelio.app.android.intercom.backup

enum class ExportType {
    ALL,
    CONTACTS,
    CALL_HISTORY,
    CHATS
}
