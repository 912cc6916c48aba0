package com.bit.bitfiskal.ui.cash

private class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the item at that index.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items[index])
    }
}
