/*
 * Click handler that marks one contact for editing by writing it into the shared selection state.
 */
package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.MutableState
import com.pelvelio.app.android.intercom.contacts.model.Contact

internal class EditContactAction(
    private val contact: Contact,
    private val selectedContactForEdit: MutableState<Contact?>
) : () -> Unit {
    override fun invoke() {
        selectedContactForEdit.value = contact
    }
}
