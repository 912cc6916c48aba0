/*
 * Bundles one device's invoices and cash movements for a company into a single push payload.
 */
package com.bit.bitfiskal.data.remote

data class SyncPushRequest(
    val device_uuid: String,
    val company_id: Long,
    val invoices: List<SyncInvoiceDto>,
    val cash_movements: List<SyncCashMovementDto>
)
