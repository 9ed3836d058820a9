package com.pelvelio.app.android.intercom.ui.components

/** Default content type for list items: none. */
class NullContentType : Function1<Any?, Nothing?> {
    public override fun invoke(it: Any?): Nothing? = null

    companion object {
        /**
         * One shared instance serves as the default for every list.
         */
        @JvmField
        val INSTANCE = NullContentType()
    }
}
