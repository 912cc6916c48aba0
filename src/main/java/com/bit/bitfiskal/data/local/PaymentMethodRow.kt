package com.bit.bitfiskal.data.local

/**
 * One payment method's invoice count and total, as ReportDao.getPaymentMethodTotals selects them.
 */
data class PaymentMethodRow(
    val paymentMethod: String,
    val invoiceCount: Int,
    val totalRevenue: Double
)
