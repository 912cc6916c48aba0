package com.bit.bitfiskal.domain.model

/**
 * Only the constant names are defined here; no state transitions are enforced.
 */
enum class InvoiceStatus {
    DRAFT, PENDING_FISCAL, FISCALIZED, FISCAL_FAILED, CORRECTED
}
