package com.bit.bitfiskal.data.remote

// Top-level response
data class SyncFullResponse(
    val status: String,
    val message: String? = null,
    val invoices: List<SyncInvoiceDto> = emptyList(),
    val cash_movements: List<SyncCashMovementDto> = emptyList(),
)
