package com.bit.bitfiskal.ui.invoice

/**
 * Maps a list index to the key of the item at that position.
 * */
class ItemKeyAt(
    private val key: (CustomerFilterOption) -> Any,
    private val items: List<CustomerFilterOption>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws. The keys should be unique, since
     * lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
