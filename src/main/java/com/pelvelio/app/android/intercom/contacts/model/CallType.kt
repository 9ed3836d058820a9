/*
 * Labels a call record's direction or outcome; CallRecord stores it by name.
 */
package com.pelvelio.app.android.intercom.contacts.model

enum class CallType {
    OUTGOING,
    INCOMING,
    MISSED
}
