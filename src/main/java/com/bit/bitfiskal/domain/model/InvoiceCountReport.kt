/*
 * Holds an invoice count together with its summed amount and tax.
 */
package com.bit.bitfiskal.domain.model

data class InvoiceCountReport(
    val count: Int,
    val totalAmount: Double,
    val totalTax: Double
)
