/*
 * One VAT rate row for the preview, with every value already formatted as text.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class VatSummary(
    val rateText: String,
    val baseText: String,
    val vatText: String,
    val totalText: String
)
