/*
 * Wraps the invoice DAO so callers change an invoice's state by id without picking status values
 * or timestamps themselves. Each fiscal outcome method pairs a fixed InvoiceStatus with its data:
 * success stores IKOF, JIKR and the current time, while failure and offline store a message. Reads
 * come either as a Flow of all invoices, fetched anew from the DAO each time the property is read,
 * or as a one-shot lookup by id.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.InvoiceDao
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

class InvoiceRepository(private val dao: InvoiceDao) {
    val invoices: Flow<List<InvoiceEntity>>
        get() = dao.observeAll()

    /**
     * Returns the row id that the DAO yields for the inserted entity.
     */
    suspend fun save(entity: InvoiceEntity): Long = dao.insert(entity)

    suspend fun updateInvoiceStatus(
        id: Long,
        status: InvoiceStatus
    ) {
        dao.updateStatus(
            id = id,
            status = status
        )
    }

    suspend fun markFiscalFailed(
        id: Long,
        message: String
    ) {
        dao.updateFailure(
            id = id,
            status = InvoiceStatus.FISCAL_FAILED,
            errorMessage = message
        )
    }

    suspend fun updateEditableInvoice(
        id: Long,
        itemsJson: String,
        totalAmount: Double,
        paymentMethod: String,
        customerId: Long?,
        customerName: String?,
        customerPib: String?,
        customerAddress: String?,
        customerCity: String?,
        customerCountry: String?
    ) {
        dao.updateEditableInvoice(
            id = id,
            itemsJson = itemsJson,
            totalAmount = totalAmount,
            paymentMethod = paymentMethod,
            customerId = customerId,
            customerName = customerName,
            customerPib = customerPib,
            customerAddress = customerAddress,
            customerCity = customerCity,
            customerCountry = customerCountry
        )
    }

    suspend fun markFiscalSuccess(
        id: Long,
        ikof: String,
        jikr: String,
        fiscalIssueDateTime: String
    ) {
        // fiscalizedAtEpochMillis comes from the device clock at the moment of the call.
        // fiscalIssueDateTime is passed through exactly as the caller gives it.
        dao.updateSuccess(
            id = id,
            status = InvoiceStatus.FISCALIZED,
            ikof = ikof,
            jikr = jikr,
            fiscalizedAtEpochMillis = System.currentTimeMillis(),
            fiscalIssueDateTime = fiscalIssueDateTime
        )
    }

    suspend fun cancelInvoice(
        id: Long,
        reason: String? = null
    ) {
        // Cancellation also sets the CORRECTED status and stamps the cancel time from the device
        // clock. reason may stay null.
        dao.cancelInvoice(
            id = id,
            status = InvoiceStatus.CORRECTED,
            cancelledAt = System.currentTimeMillis(),
            reason = reason
        )
    }

    /**
     * Numbering is per invoice type. If no number is stored for that type, the DAO returns null
     * and the result is 1; if the last SALE number is 41, the result is 42. Nothing is written
     * here, so the caller must store the number, for example through updateNumber.
     */
    suspend fun nextInvoiceNumber(invoiceType: String = "SALE"): Long {
        val last = dao.getLastInvoiceNumberByType(invoiceType) ?: 0L
        return last + 1L
    }

    suspend fun updateNumber(id: Long, number: Long) {
        dao.updateNumber(id, number)
    }

    suspend fun nextOfflineInvoiceNumber(): Long {
        return 0L
    }

    suspend fun nextOfflineCorrectiveNumber(): Long {
        return 0L
    }

    /**
     * An offline outcome leaves the invoice PENDING_FISCAL rather than FISCAL_FAILED and keeps the
     * message beside it.
     */
    suspend fun markFiscalOffline(id: Long, message: String) {
        dao.markInvoiceOffline(id, InvoiceStatus.PENDING_FISCAL, message)
    }

    suspend fun insert(invoice: InvoiceEntity): Long {
        return dao.insert(invoice)
    }

    suspend fun getById(id: Long): InvoiceEntity? = dao.getById(id)

    /** The original gets CORRECTED and the link to its corrective invoice. */
    suspend fun markCorrected(originalId: Long, correctiveId: Long) {
        dao.markCorrected(originalId, InvoiceStatus.CORRECTED, correctiveId)
    }
}
