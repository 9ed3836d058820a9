/*
 * Turns a per-contact key function into an index-based key lookup over the given list.
 */
package com.pelvelio.app.android.intercom.ui.components

import com.pelvelio.app.android.intercom.contacts.model.Contact

class ItemKey(
    private val key: (Contact) -> Any,
    private val items: List<Contact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
