package com.bit.bitfiskal.data.remote

/**
 * Only invoice_uuid has no default, so a payload holding just the uuid still builds a complete
 * object: number and timestamps become 0, total 0.0, items_json an empty JSON array "[]", and
 * every customer, fiscal, storno and corrective field null. Field names use snake_case to match
 * the remote keys directly.
 */
data class SyncInvoiceDto(
    val invoice_uuid: String,
    val number: Long = 0,
    val created_at_epoch_millis: Long = 0,
    val total_amount: Double = 0.0,
    val items_json: String = "[]",
    val status: String? = null,
    val payment_method: String? = null,
    // Kupac
    val customer_id: Long? = null,
    val customer_name: String? = null,
    val customer_pib: String? = null,
    val customer_address: String? = null,
    val customer_city: String? = null,
    val customer_country: String? = null,
    // Fiskalizacija
    val fiscal_error_message: String? = null,
    val ikof: String? = null,
    val jikr: String? = null,
    val fiscalized_at_epoch_millis: Long? = null,
    // Storno: cancelled_at + cancel_reason opcioni.
    val cancelled_at_epoch_millis: Long? = null,
    val cancel_reason: String? = null,
    // Opciono — ko je unio ovu fakturu.
    val operator_name: String? = null,
    // Tip fakture.
    val invoice_type: String? = null,
    // Korektivna faktura.
    val corrective_mode: String? = null,
    // Roditeljska faktura kad je ova faktura korektivna.
    val parent_invoice_id: Long? = null,
    val parent_invoice_ikof: String? = null,
    // Vreme fiskalizacije roditeljske fakture.
    val parent_invoice_issue_datetime: String? = null,
    val corrective_reason: String? = null,
    val corrected_by_invoice_id: Long? = null
)
