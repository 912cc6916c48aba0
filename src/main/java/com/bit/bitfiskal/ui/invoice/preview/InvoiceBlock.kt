/*
 * Invoice header values already rendered as text; nullable fields may be absent from the document,
 * and the payment term defaults to "Odmah".
 */
package com.bit.bitfiskal.ui.invoice.preview

data class InvoiceBlock(
    val documentType: String,
    val invoiceNumberText: String,
    val issueDateText: String,
    val supplyDateText: String?,
    val operatorCode: String?,
    val enuCode: String?,
    val businessUnitCode: String?,
    val invoiceTypeLabel: String,
    val paymentMethodLabel: String,
    /** Payment term text, defaults to "Odmah". */
    val paymentDueText: String = "Odmah",
    val ikof: String?,
    val jikr: String?
)
