package com.bit.bitfiskal.domain.model

/**
 * Turnover of one VAT rate: base, VAT and total with VAT.
 */
data class TaxBucketReport(
    val vatRate: Double,
    val baseAmount: Double,
    val vatAmount: Double,
    val totalAmount: Double
)
