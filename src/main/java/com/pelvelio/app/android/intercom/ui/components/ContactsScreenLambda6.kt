package com.pelvelio.app.android.intercom.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.pelvelio.app.android.intercom.contacts.model.Contact

/**
 * Holds every argument of contactsScreenContent, so the call can be repeated with only a composer
 * and change flags. data0 to data2 pass through unchanged.
 */
class ContactsScreenLambda6(
    val items: List<Contact>,
    val onAudioCall: (String) -> Unit,
    val onVideoCall: (String) -> Unit,
    val onTextChat: (String) -> Unit,
    val content: (Any?, Any?, Any?) -> Unit,
    val onToggleFavorite: (String) -> Unit,
    val onDelete: (String) -> Unit,
    val onSearch: (String) -> Unit,
    val onImportContacts: () -> Unit,
    val onExportContacts: () -> Unit,
    val modifier: Modifier,
    val data0: Int,
    val data1: Int,
    val data2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Argument order must match contactsScreenContent exactly. Several callbacks share (String) ->
     * Unit, so a swap still compiles.
     */
    public override fun invoke(composer: Composer?, `$changed`: Int): Unit = contactsScreenContent(
        items,
        onAudioCall,
        onVideoCall,
        onTextChat,
        content,
        onToggleFavorite,
        onDelete,
        onSearch,
        onImportContacts,
        onExportContacts,
        modifier,
        data0,
        data1,
        data2,
        composer,
        `$changed`
    )
}
