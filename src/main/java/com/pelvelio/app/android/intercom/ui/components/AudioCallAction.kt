/*
 * Binds one contact to an audio-call callback, so a click passes that contact's number on.
 */
package com.pelvelio.app.android.intercom.ui.components

import com.pelvelio.app.android.intercom.contacts.model.Contact

internal class AudioCallAction(
    private val onAudioCall: (String) -> Unit,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        onAudioCall(contact.number)
    }
}
