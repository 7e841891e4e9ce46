package com.dalnevan.app.ui.detail

// Default content type: null for every item.
object NullLazyItemFunction : (Any?) -> Nothing? {
    /**
     * Ignores item. Nothing? allows only null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
