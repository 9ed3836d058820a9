/*
 * Holds one call-history entry and converts it to and from a JSONObject. toJson writes every field
 * under its own key, storing callType by its enum name. fromJson reads the same keys back, so the
 * two methods must change together.
 */
package com.pelvelio.app.android.intercom.contacts.model

import java.util.UUID
import org.json.JSONObject

data class CallRecord(
    val id: String = UUID.randomUUID().toString(),
    val peerNumber: String,
    val peerName: String,
    val callType: CallType,          // OUTGOING / INCOMING / MISSED
    val mediaType: String = "audio",
    val timestamp: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("peerNumber", peerNumber)
        put("peerName", peerName)
        put("callType", callType.name)
        put("mediaType", mediaType)
        put("timestamp", timestamp)
        put("durationSeconds", durationSeconds)
    }

    companion object {
        /**
         * Each missing key gets a default. A missing id or timestamp is filled in at parse time,
         * so parsing the same id-less object twice yields two different records.
         */
        fun fromJson(json: JSONObject): CallRecord = CallRecord(
            id             = json.optString("id", UUID.randomUUID().toString()),
            peerNumber     = json.optString("peerNumber", ""),
            peerName       = json.optString("peerName", ""),
            callType       = try {
                // valueOf throws on an unknown name, such as lowercase "missed", and the catch
                // turns any such failure into OUTGOING.
                CallType.valueOf(json.optString("callType", "OUTGOING"))
            } catch (e: Exception) { CallType.OUTGOING },
            mediaType      = json.optString("mediaType", "audio"),
            timestamp      = json.optLong("timestamp", System.currentTimeMillis()),
            durationSeconds = json.optInt("durationSeconds", 0)
        )
    }
}
