/*
 * Immutable holder for an invoice preview: seller, optional buyer, invoice header, line items, VAT
 * rows, totals, and optional footer, note and QR text.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class InvoiceLayoutModel(
    val seller: SellerBlock,
    val buyer: BuyerBlock?,
    val invoice: InvoiceBlock,
    val items: List<InvoiceLayoutItem>,
    val vatSummaries: List<VatSummary>,
    val totals: TotalsBlock,
    val footerText: String?,
    val noteText: String?,
    val qrPayload: String?,
    val logoDrawableName: String = "",
    val logoPath: String? = null
)
