package com.bit.bitfiskal.presentation

/**
 * Sales of the open shift: fiscalized invoices and their total by payment method, and how many
 * are still pending or failed. expectedCash is the fiscalized cash sales, which the drawer holds
 * beyond the opening cash.
 */
data class ShiftSalesSummary(
    val invoiceCount: Int = 0,
    val totalAmount: Double = 0.0,
    val expectedCash: Double = 0.0,
    val cardAmount: Double = 0.0,
    val accountAmount: Double = 0.0,
    val pendingCount: Int = 0,
    val failedCount: Int = 0
)
