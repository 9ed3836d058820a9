/*
 * Holds a private and public key, each kept as a hex string.
 */
package com.pelvelio.app.android.intercom.model

data class SimCryptoData(
    val privateKeyHex: String,
    val publicKeyHex: String
)
