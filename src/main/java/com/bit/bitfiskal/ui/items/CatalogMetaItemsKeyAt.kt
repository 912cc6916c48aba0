package com.bit.bitfiskal.ui.items

/**
 * Throws IndexOutOfBoundsException when index is outside items.
 */
private fun CatalogMetaItemsKeyAt(key: (Any?) -> Any?, items: List<Any?>, index: Int): Any? {
    return key(items[index])
}
