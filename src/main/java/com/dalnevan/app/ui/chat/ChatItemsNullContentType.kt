package com.dalnevan.app.ui.chat

// Default content type for list items: every item maps to null
object ChatItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Being an object, one shared instance serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
