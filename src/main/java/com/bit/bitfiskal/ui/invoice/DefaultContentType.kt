package com.bit.bitfiskal.ui.invoice

/** Default content type for list items: always null. */
@Suppress("ObjectLiteralToLambda")
internal val defaultContentType = object:
    (CustomerFilterOption)->Any? {
    // Returning null puts every customer row in one content type, so the lazy list may reuse any
    // row's layout for any other.
    override fun invoke(item: CustomerFilterOption) = null
}
