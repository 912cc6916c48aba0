/*
 * Immutable data carrying everything one report shows: issuer details, an optional business unit
 * and ENU code, an epoch-millisecond time window, tax buckets with base, tax and turnover totals,
 * invoice counts split by kind, payment methods, cash movement, and when and by whom it was
 * generated.
 */
package com.bit.bitfiskal.domain.model

data class BasicReportData(
    val reportTitle: String,
    val companyName: String,
    val companyAddress: String,
    val companyPib: String,
    val businessUnitName: String?,
    val businessUnitAddress: String?,
    val enuCode: String?,
    val fromEpochMillis: Long,
    val toEpochMillis: Long,
    val taxBuckets: List<TaxBucketReport>,
    val totalBase: Double,
    val totalTax: Double,
    val totalTurnover: Double,
    val exemptTurnover: Double,
    val totalDiscount: Double,
    val regularInvoices: InvoiceCountReport,
    val correctionInvoices: InvoiceCountReport,
    val offlineInvoices: InvoiceCountReport,
    val orderInvoices: InvoiceCountReport,
    val paymentMethods: List<PaymentMethodReport>,
    val cashMovement: CashMovementReport,
    val cashTurnover: Double,
    val nonCashTurnover: Double,
    val generatedAtEpochMillis: Long,
    val operatorName: String?
)
