/*
 * Names six call states, from idle through connected, as plain constants.
 */
package com.pelvelio.app.android.intercom

enum class AppCallState {
    IDLE,
    CALLING,
    RINGING,
    INCOMING,
    CONNECTED,
    OUTGOING_DIALING
}
