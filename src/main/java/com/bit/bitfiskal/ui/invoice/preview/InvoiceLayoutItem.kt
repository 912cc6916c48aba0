/*
 * One invoice table row with every value already formatted as text; only the unit may be null.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class InvoiceLayoutItem(
    val rb: Int,
    val name: String,
    val unit: String?,
    val quantityText: String,
    val vatRateText: String,
    val discountPercentText: String,
    val unitPriceText: String,
    val unitPriceWithDiscountText: String,
    val baseAmountText: String,
    val vatAmountText: String,
    val unitPriceWithVatText: String,
    val totalAmountText: String
)
