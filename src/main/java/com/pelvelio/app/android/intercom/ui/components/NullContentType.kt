package com.pelvelio.app.android.intercom.ui.components

/** Default content type for list items: none. One shared instance serves every list. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
