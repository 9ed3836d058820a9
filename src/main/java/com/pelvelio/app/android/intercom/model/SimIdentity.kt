/*
 * Derived defaults: userNumber "7" gives fullNumber "107", displayName "SP-7".
 */
package com.pelvelio.app.android.intercom.model

data class SimIdentity(
    val userNumber: String,
    val providerId: String = "1",
    val fullNumber: String = "${providerId}0${userNumber}",
    val displayName: String = "SP-$userNumber"
)
