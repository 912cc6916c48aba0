/*
 * Holds the invoice's four totals as display-ready strings, not numbers.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class TotalsBlock(
    val baseTotalText: String,
    val vatTotalText: String,
    val discountTotalText: String,
    val grandTotalText: String
)
