/*
 * Stages of the signaling connection. The watchdog treats anything but AUTHENTICATED as unhealthy.
 */
package com.pelvelio.app.android.intercom.signaling

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    AUTHENTICATED
}
