package com.bit.bitfiskal.domain.model

/**
 * Only the constant names are defined here; no state transitions are enforced.
 */
enum class InvoiceStatus {
    DRAFT, PENDING_FISCAL, FISCALIZED, FISCAL_FAILED, CORRECTED;

    /**
     * A stornoed original (CORRECTED) counts with the fiscalized invoices in totals, so it and its
     * corrective invoice cancel out.
     */
    val countsAsFiscalized: Boolean get() = this == FISCALIZED || this == CORRECTED
}
