package com.bit.bitfiskal.ui.settings

class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Maps a list position to the key for the item at that position; an index outside items
     * throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
