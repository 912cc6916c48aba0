package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface InvoiceDao {

    @Query("SELECT * FROM invoices ORDER BY issueDateEpochMillis DESC")
    fun observeAll(): Flow<List<InvoiceEntity>>

    @Query("SELECT * FROM invoices WHERE invoiceType = 'CORRECTIVE' ORDER BY issueDateEpochMillis DESC")
    fun observeCorrectiveInvoices(): Flow<List<InvoiceEntity>>

    @Query("SELECT * FROM invoices WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): InvoiceEntity?

    @Query("SELECT * FROM invoices WHERE invoiceUuid = :invoiceUuid LIMIT 1")
    suspend fun findByInvoiceUuid(invoiceUuid: String): InvoiceEntity?

    @Query("SELECT MAX(invoiceNumber) FROM invoices WHERE invoiceType != 'CORRECTIVE' AND (fiscalIkof IS NOT NULL OR status IN ('SYNCED', 'OFFLINE_PENDING', 'INTERNET_DOWN', 'TAX_UNREACHABLE', 'CIS_INITIALIZING_OR_UNAVAILABLE', 'SYNCED_BY_AUTOMATION', 'FAILED'))")
    suspend fun getLastInvoiceNumber(): Long?

    @Query("SELECT MAX(invoiceNumber) FROM invoices")
    suspend fun getMaxInvoiceNumber(): Long?

    @Query("SELECT MAX(invoiceNumber) FROM invoices WHERE invoiceType = :invoiceType AND (fiscalIkof IS NOT NULL OR status IN ('SYNCED', 'OFFLINE_PENDING', 'INTERNET_DOWN', 'TAX_UNREACHABLE', 'CIS_INITIALIZING_OR_UNAVAILABLE', 'SYNCED_BY_AUTOMATION', 'FAILED'))")
    suspend fun getLastInvoiceNumberByType(invoiceType: String): Long?

    @Query("UPDATE invoices SET invoiceNumber = :number WHERE id = :id")
    suspend fun updateNumber(id: Long, number: Long)

    /**
     * The string-literal status filters elsewhere in this DAO must match the text that
     * InvoiceStatus values are stored as, or those rows drop out of them.
     */
    @Query("UPDATE invoices SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: com.bit.bitfiskal.domain.model.InvoiceStatus)

    /**
     * IGNORE makes a conflicting insert return -1 and leaves the existing row unchanged, so
     * callers must check for -1 before using the id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: InvoiceEntity): Long

    /**
     * REPLACE deletes any conflicting row and writes the new one whole, so every column comes from
     * the passed entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: List<InvoiceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: Array<InvoiceEntity>)

    @Query("DELETE FROM invoices")
    suspend fun deleteAllInvoices()

    /**
     * Only SYNCED rows are removed. SYNCED_BY_AUTOMATION and all other statuses are kept.
     */
    @Query("DELETE FROM invoices WHERE status = 'SYNCED'")
    suspend fun deleteOnlySyncedInvoices()

    /**
     * Drafts and error states count as unsynced. FAILED and the synced states do not. Oldest issue
     * date comes first, so a retry walks invoices in issue order.
     */
    @Query("SELECT * FROM invoices WHERE status IN ('OFFLINE_PENDING', 'INTERNET_DOWN', 'TAX_UNREACHABLE', 'CIS_INITIALIZING_OR_UNAVAILABLE', 'DRAFT', 'SEND_FAILED_TEMPORARY', 'VALIDATION_ERROR', 'AUTH_ERROR') ORDER BY issueDateEpochMillis ASC")
    suspend fun getUnsyncedInvoices(): List<InvoiceEntity>

    /**
     * An empty id list matches no rows.
     */
    @Query("UPDATE invoices SET status = 'SYNCED' WHERE id IN (:ids)")
    suspend fun markInvoicesSynced(ids: List<Long>)

    /**
     * A success clears the offline reason, the error message and the error time, so the invoice no
     * longer shows a pending error.
     */
    @Query("UPDATE invoices SET fiscalIkof = :ikof, fiscalJikr = :jikr, fiscalTimestamp = :fiscalizedAtEpochMillis, fiscalIssueDateTime = :fiscalIssueDateTime, status = :status, offlineReason = NULL, offlineErrorMessage = NULL, lastFiscalizationErrorAt = NULL WHERE id = :id")
    suspend fun updateSuccess(id: Long, status: com.bit.bitfiskal.domain.model.InvoiceStatus, ikof: String, jikr: String, fiscalizedAtEpochMillis: Long, fiscalIssueDateTime: String)

    /**
     * strftime('%s','now')*1000 has second precision, so the stored milliseconds always end in
     * 000. This also resets fiscalRetrySuspended to 0.
     */
    @Query("UPDATE invoices SET status = :status, offlineReason = NULL, offlineErrorMessage = :errorMessage, lastFiscalizationErrorAt = strftime('%s','now')*1000, fiscalRetrySuspended = 0 WHERE id = :id")
    suspend fun updateFailure(
        id: Long,
        status: com.bit.bitfiskal.domain.model.InvoiceStatus,
        errorMessage: String
    )

    /**
     * Unlike updateFailure, this writes the message to offlineReason and leaves
     * offlineErrorMessage and fiscalRetrySuspended untouched.
     */
    @Query("UPDATE invoices SET status = :status, offlineReason = :errorMessage, lastFiscalizationErrorAt = strftime('%s','now')*1000 WHERE id = :id")
    suspend fun markInvoiceOffline(id: Long, status: com.bit.bitfiskal.domain.model.InvoiceStatus, errorMessage: String?)

    @Query("UPDATE invoices SET status = :status, fiscalCancelledAt = :cancelledAt, fiscalCancellationReason = :reason WHERE id = :id")
    suspend fun cancelInvoice(id: Long, status: com.bit.bitfiskal.domain.model.InvoiceStatus, cancelledAt: Long, reason: String)

    @Query("""
        UPDATE invoices 
        SET 
            itemsJson = :itemsJson,
            totalAmount = :totalAmount,
            paymentMethod = :paymentMethod,
            customerId = :customerId,
            buyerName = :customerName,
            buyerPib = :customerPib,
            buyerAddress = :customerAddress,
            buyerCity = :customerCity,
            buyerCountry = :customerCountry,
            status = :status
        WHERE id = :id
    """)
    /**
     * The status defaults to DRAFT, so an edit that passes no status returns the invoice to draft.
     */
    suspend fun updateEditableInvoice(
        id: Long,
        itemsJson: String,
        totalAmount: Double,
        paymentMethod: String,
        customerId: Long?,
        customerName: String,
        customerPib: String,
        customerAddress: String,
        customerCity: String,
        customerCountry: String,
        status: com.bit.bitfiskal.domain.model.InvoiceStatus = com.bit.bitfiskal.domain.model.InvoiceStatus.DRAFT
    )

    // Sets the original invoice's status and links it to its corrective invoice
    @Query("UPDATE invoices SET status = :status, correctedInvoiceId = :correctiveInvoiceId WHERE id = :originalInvoiceId")
    suspend fun markCorrected(originalInvoiceId: Long, status: com.bit.bitfiskal.domain.model.InvoiceStatus, correctiveInvoiceId: Long)

    /**
     * BETWEEN includes both ends, so an invoice issued exactly at toMillis is included.
     */
    @Query("SELECT * FROM invoices WHERE issueDateEpochMillis BETWEEN :fromMillis AND :toMillis AND status IN ('SYNCED', 'SYNCED_BY_AUTOMATION') ORDER BY issueDateEpochMillis ASC")
    suspend fun getInvoicesForReport(fromMillis: Long, toMillis: Long): List<InvoiceEntity>

    @Query("SELECT * FROM invoices WHERE issueDateEpochMillis BETWEEN :fromMillis AND :toMillis AND status = :status ORDER BY issueDateEpochMillis ASC")
    suspend fun getInvoicesForReportByStatus(
        status: com.bit.bitfiskal.domain.model.InvoiceStatus,
        fromMillis: Long,
        toMillis: Long
    ): List<InvoiceEntity>
}
