/*
 * Holds a stored contact with derived defaults and converts it to and from a JSONObject. When
 * providerId or avatarColorHex are not passed, the constructor computes them from number and name
 * through the companion helpers. fromJson applies the same helpers when those keys are absent, so
 * both paths give the same derived values. toJson writes every field, including isDeleted and
 * syncVersion, under keys that fromJson reads back.
 */
package com.pelvelio.app.android.intercom.contacts.model

import java.util.UUID
import org.json.JSONObject

data class Contact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val number: String,
    val providerId: String = extractProviderId(number),
    val isFavorite: Boolean = false,
    val avatarColorHex: String = generateAvatarColor(name),
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncVersion: Long = 1L,
    val isDeleted: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("number", number)
        put("providerId", providerId)
        put("isFavorite", isFavorite)
        put("avatarColorHex", avatarColorHex)
        put("notes", notes)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("syncVersion", syncVersion)
        put("isDeleted", isDeleted)
    }

    companion object {
        private val colorPalette = listOf(
            "#00E5FF", "#2979FF", "#00E676", "#FF9100",
            "#E040FB", "#FF5252", "#7C4DFF", "#00B0FF"
        )

        /**
         * Returns the text before the first "0" in the trimmed number. It returns the fallback
         * when there is no "0" or nothing comes before it. For example, "12034" gives "12", while
         * "0123" and "123" both give the fallback.
         */
        fun extractProviderId(number: String, fallback: String = "4"): String {
            val clean = number.trim()
            return if (clean.contains("0")) {
                val parts = clean.split("0")
                if (parts.isNotEmpty() && parts[0].isNotBlank()) {
                    parts[0]
                } else {
                    fallback
                }
            } else {
                fallback
            }
        }

        fun generateAvatarColor(name: String): String {
            // Take the remainder first so Int.MIN_VALUE hashes cannot yield a negative index
            val index = Math.abs(name.hashCode() % colorPalette.size)
            // String.hashCode is fixed for a given string, so the same name always maps to the
            // same one of the eight palette colours.
            return colorPalette[index]
        }

        /**
         * Derived fields are recomputed from the stored number and name only when their keys are
         * missing. A stored providerId or colour is therefore kept even if it no longer matches
         * the number or name.
         */
        fun fromJson(json: JSONObject): Contact = Contact(
            id             = json.optString("id", UUID.randomUUID().toString()),
            name           = json.optString("name", "Unknown"),
            number         = json.optString("number", ""),
            providerId     = json.optString("providerId", extractProviderId(json.optString("number", ""))),
            isFavorite     = json.optBoolean("isFavorite", false),
            avatarColorHex = json.optString("avatarColorHex", generateAvatarColor(json.optString("name", "Unknown"))),
            notes          = json.optString("notes", ""),
            createdAt      = json.optLong("createdAt", System.currentTimeMillis()),
            updatedAt      = json.optLong("updatedAt", System.currentTimeMillis()),
            syncVersion    = json.optLong("syncVersion", 1L),
            isDeleted      = json.optBoolean("isDeleted", false)
        )
    }
}
