package com.pelvelio.app.android.intercom.ui.components

import com.pelvelio.app.android.intercom.contacts.model.Contact

class ItemKey(
    private val key: Function1<Contact, Any>,
    private val items: List<Contact>
) : Function1<Int, Any> {
    /**
     * Maps a list index to that contact's key; out-of-range indexes throw.
     */
    public override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
