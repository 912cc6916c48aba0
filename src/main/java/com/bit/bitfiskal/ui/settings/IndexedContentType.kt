package com.bit.bitfiskal.ui.settings

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list position to the content type for the item at that position; an index outside
     * items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
