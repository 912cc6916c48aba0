package com.bit.bitfiskal.ui.cash

/**
 * Default key for every item: null, so no explicit key is set.
 */
private object LazyItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? {
        return null
    }
}
