package com.bit.bitfiskal.ui.invoice

/**
 * Maps a list index to the content type of the item at that position.
 * */
class ItemContentTypeAt(
    private val contentType: (CustomerFilterOption) -> Any?,
    private val items: List<CustomerFilterOption>,
) : (Int) -> Any? {
    /**
     * The index must be a valid position in items. A null result means no separate content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
