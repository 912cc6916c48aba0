package com.bit.bitfiskal.ui.invoice

/**
 * Key selector that yields null for every item.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
