package com.dalnevan.app.ui.chat

// Maps a list index to the content type of the item at that index
class ChatItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items on each call; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
