package com.bit.bitfiskal.ui.cash

private class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the caller's key for the item at that index.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(this.items[index])
    }
}
