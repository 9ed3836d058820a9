/*
 * Adapts a per-contact content-type function to an index lookup over a fixed list, and an
 * out-of-range index throws.
 */
package com.pelvelio.app.android.intercom.ui.components

import com.pelvelio.app.android.intercom.contacts.model.Contact

class ItemContentType(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
