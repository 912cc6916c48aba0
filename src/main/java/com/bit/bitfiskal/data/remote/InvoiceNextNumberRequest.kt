package com.bit.bitfiskal.data.remote

// Request kontrakt za dohvatanje sledećeg broja računa.
data class InvoiceNextNumberRequest(
    val device_uuid: String,
    val company_id: Long,
    val business_unit_code: String,
    val tcr_code: String,
    val invoice_type: String,
    val payment_group: String
)
