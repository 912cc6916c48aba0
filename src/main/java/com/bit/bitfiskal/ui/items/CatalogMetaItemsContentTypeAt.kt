package com.bit.bitfiskal.ui.items

/**
 * Throws IndexOutOfBoundsException when index is outside items.
 */
private fun CatalogMetaItemsContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>, index: Int): Any? {
    return contentType(items[index])
}
