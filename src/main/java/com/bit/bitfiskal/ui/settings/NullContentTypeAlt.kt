package com.bit.bitfiskal.ui.settings

/**
 * Gives every item a null content type, the same as NullContentType.
 */
object NullContentTypeAlt : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
