package com.bit.bitfiskal.ui.items

/**
 * Null key means items are keyed by position rather than identity.
 */
private fun CatalogMetaItemsDefaultKey(item: Any?): Nothing? {
    return null
}
