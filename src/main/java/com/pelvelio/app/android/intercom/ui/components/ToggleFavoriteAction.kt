/*
 * Binds one contact to a favorite toggle, and unlike the call actions it passes the contact's id,
 * not its number.
 */
package com.pelvelio.app.android.intercom.ui.components

import com.pelvelio.app.android.intercom.contacts.model.Contact

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact.id)
    }
}
