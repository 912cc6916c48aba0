/*
 * Reply carrying the next invoice number; every field except status may be null.
 */
package com.bit.bitfiskal.data.remote

data class InvoiceNextNumberResponse(
    val status: String,
    val number: Long? = null,
    val message: String? = null,
    val invoice_type: String? = null,
    val payment_group: String? = null
)
