package com.dalnevan.app.ui.me

// Default item key: no explicit key for any item.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key each item by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
