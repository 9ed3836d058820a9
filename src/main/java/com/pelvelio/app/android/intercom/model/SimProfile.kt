/*
 * Bundles an identity, a key pair and an optional provider certificate, and round-trips them
 * through a JSON string. toJson writes nested identity and crypto objects indented by two spaces;
 * fromJson reads that same shape back.
 */
package com.pelvelio.app.android.intercom.model

import org.json.JSONObject

data class SimProfile(
    val identity: SimIdentity,
    val crypto: SimCryptoData,
    val providerCertificate: String? = null
) {
    fun toJson(): String = JSONObject().apply {
        val identityObj = JSONObject().apply {
            put("userNumber", identity.userNumber)
            put("providerId", identity.providerId)
            put("fullNumber", identity.fullNumber)
            put("displayName", identity.displayName)
        }
        val cryptoObj = JSONObject().apply {
            put("privateKeyHex", crypto.privateKeyHex)
            put("publicKeyHex", crypto.publicKeyHex)
        }
        put("identity", identityObj)
        put("crypto", cryptoObj)
        // Leaving the key out when null matches fromJson, which treats a missing or null
        // certificate alike.
        if (providerCertificate != null) {
            put("providerCertificate", providerCertificate)
        }
    }.toString(2)

    companion object {
        // Returns null instead of throwing for malformed JSON, a missing identity or crypto
        // object, or either missing key string.
        fun fromJson(jsonStr: String): SimProfile? {
            return try {
                val obj = JSONObject(jsonStr)
                val identityObj = obj.getJSONObject("identity")
                val cryptoObj = obj.getJSONObject("crypto")

                // All identity fields are passed explicitly, so stored fullNumber and displayName
                // are kept as written, and missing ones become empty rather than rebuilt from
                // userNumber.
                SimProfile(
                    identity = SimIdentity(
                        userNumber = identityObj.optString("userNumber", ""),
                        providerId = identityObj.optString("providerId", "1"),
                        fullNumber = identityObj.optString("fullNumber", ""),
                        displayName = identityObj.optString("displayName", "")
                    ),
                    crypto = SimCryptoData(
                        privateKeyHex = cryptoObj.getString("privateKeyHex"),
                        publicKeyHex = cryptoObj.getString("publicKeyHex")
                    ),
                    providerCertificate = if (obj.has("providerCertificate") && !obj.isNull("providerCertificate")) obj.getString("providerCertificate") else null
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
