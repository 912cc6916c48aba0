/*
 * Converts local invoice and cash-movement entities into sync DTOs and back again, cleaning up
 * loose string fields along the way. The outgoing mappers send enum names and default a blank item
 * list or payment method. The incoming mappers reset id to 0 and mark each record synced. They
 * parse status, movement type and payment method through private fallback helpers, so malformed
 * remote values never throw.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.data.remote.SyncCashMovementDto
import com.bit.bitfiskal.data.remote.SyncInvoiceDto
import com.bit.bitfiskal.domain.model.InvoiceStatus

/**
 * A blank itemsJson is sent as "[]" so the remote side always receives a JSON array, and the
 * payment method is trimmed and uppercased, so " card " is sent as "CARD".
 */
fun InvoiceEntity.toSyncDto(): SyncInvoiceDto {
    return SyncInvoiceDto(
        invoice_uuid = invoiceUuid,
        number = number,
        created_at_epoch_millis = createdAtEpochMillis,
        total_amount = totalAmount,

        items_json = itemsJson.takeIf { it.isNotBlank() } ?: "[]",

        status = status.name,
        payment_method = safePaymentMethod(paymentMethod),

        customer_id = customerId,
        customer_name = customerName,
        customer_pib = customerPib,
        customer_address = customerAddress,
        customer_city = customerCity,
        customer_country = customerCountry,

        fiscal_error_message = fiscalErrorMessage,
        ikof = ikof,
        jikr = jikr,
        fiscalized_at_epoch_millis = fiscalizedAtEpochMillis,
        cancelled_at_epoch_millis = cancelledAtEpochMillis,
        cancel_reason = cancelReason,
        operator_name = operatorName,
        invoice_type = invoiceType,
        corrective_mode = correctiveMode,
        parent_invoice_id = parentInvoiceId,
        parent_invoice_ikof = parentInvoiceIkof,
        parent_invoice_issue_datetime = parentInvoiceIssueDateTime,
        corrective_reason = correctiveReason,
        corrected_by_invoice_id = correctedByInvoiceId
    )
}

fun CashMovementEntity.toSyncDto(): SyncCashMovementDto {
    return SyncCashMovementDto(
        movement_uuid = movementUuid,
        created_at_epoch_millis = createdAtEpochMillis,
        amount = amount,
        type = type.name,
        status = status.name,
        jikr = jikr,
        fiscal_error_message = fiscalErrorMessage
    )
}

/**
 * The id is set to 0 instead of coming from the DTO, and isSynced is true because the record
 * arrived from the remote side; a missing invoice_type becomes "SALE".
 */
fun SyncInvoiceDto.toEntity(): InvoiceEntity {
    return InvoiceEntity(
        id = 0,
        invoiceUuid = invoice_uuid,
        number = number,
        createdAtEpochMillis = created_at_epoch_millis,
        status = safeInvoiceStatus(
            value = status,
            jikr = jikr,
            correctedByInvoiceId = corrected_by_invoice_id
        ),
        totalAmount = total_amount,

        itemsJson = items_json.takeIf { it.isNotBlank() } ?: "[]",
        paymentMethod = safePaymentMethod(payment_method),

        customerId = customer_id,
        customerName = customer_name,
        customerPib = customer_pib,
        customerAddress = customer_address,
        customerCity = customer_city,
        customerCountry = customer_country,

        operatorName = operator_name,
        ikof = ikof,
        jikr = jikr,
        fiscalizedAtEpochMillis = fiscalized_at_epoch_millis,
        fiscalErrorMessage = fiscal_error_message,
        cancelledAtEpochMillis = cancelled_at_epoch_millis,
        cancelReason = cancel_reason,
        invoiceType = invoice_type ?: "SALE",
        correctiveMode = corrective_mode,
        parentInvoiceId = parent_invoice_id,
        parentInvoiceIkof = parent_invoice_ikof,
        parentInvoiceIssueDateTime = parent_invoice_issue_datetime,
        correctiveReason = corrective_reason,
        correctedByInvoiceId = corrected_by_invoice_id,

        isSynced = true
    )
}

/**
 * No jikr or correction link is passed here, so an unrecognized movement status always falls back
 * to PENDING_FISCAL, and an unrecognized type becomes DEPOSIT.
 */
fun SyncCashMovementDto.toEntity(): CashMovementEntity {
    return CashMovementEntity(
        id = 0,
        movementUuid = movement_uuid,
        createdAtEpochMillis = created_at_epoch_millis,
        amount = amount,
        type = safeCashMovementType(type),
        status = safeInvoiceStatus(status),
        jikr = jikr,
        fiscalErrorMessage = fiscal_error_message,
        isSynced = true
    )
}

private fun safeInvoiceStatus(
    value: String?,
    jikr: String? = null,
    correctedByInvoiceId: Long? = null
): InvoiceStatus {
    // A null input stays null, while " fiscalized " becomes "FISCALIZED", so case and padding do
    // not affect matching.
    val normalized = value
        ?.trim()
        ?.uppercase()

    val parsedStatus = runCatching {
        // A null input is replaced so that valueOf throws, which means runCatching turns both null
        // and unrecognized names into null and sends them to the fallback.
        InvoiceStatus.valueOf(normalized ?: "")
    }.getOrNull()

    if (parsedStatus != null) {
        return parsedStatus
    }

    // Unknown status: derive it from the correction link and the fiscal code
    return when {
        // The order matters because a correction link outranks a fiscal code, so a jikr together
        // with correctedByInvoiceId 5 yields CORRECTED.
        correctedByInvoiceId != null -> InvoiceStatus.CORRECTED
        !jikr.isNullOrBlank() -> InvoiceStatus.FISCALIZED
        else -> InvoiceStatus.PENDING_FISCAL
    }
}

private fun safeCashMovementType(value: String?): CashMovementType {
    val normalized = value
        ?.trim()
        ?.uppercase()

    return runCatching {
        // getOrDefault absorbs the IllegalArgumentException from valueOf, so a bad or null type
        // never aborts the mapping.
        CashMovementType.valueOf(normalized ?: "")
    }.getOrDefault(CashMovementType.DEPOSIT)
}

private fun safePaymentMethod(value: String?): String {
    // A whitespace-only value trims to empty and fails takeIf, so both "  " and null become
    // "CASH".
    return value
        ?.trim()
        ?.uppercase()
        ?.takeIf { it.isNotBlank() }
        ?: "CASH"
}
