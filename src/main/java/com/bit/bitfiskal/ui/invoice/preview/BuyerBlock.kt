/*
 * Buyer fields for display; only the name is non-null.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class BuyerBlock(
    val name: String,
    val addressLine: String?,
    val pib: String?,
    val pdvNumber: String?
)
