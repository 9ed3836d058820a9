package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.Composer
import com.pelvelio.app.android.intercom.contacts.model.Contact

class ContactsScreenLambda7(
    val contact: Contact,
    val onAudioCall: () -> Unit,
    val onVideoCall: () -> Unit,
    val onTextChat: () -> Unit,
    val onToggleFavorite: () -> Unit,
    val onEdit: () -> Unit,
    val changed: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The stored changed comes before the incoming $changed. Both are Int, so swapping them still
     * compiles.
     */
    public override fun invoke(composer: Composer?, `$changed`: Int): Unit = contactsScreenItem(
        contact,
        onAudioCall,
        onVideoCall,
        onTextChat,
        onToggleFavorite,
        onEdit,
        changed,
        composer,
        `$changed`
    )
}
