/*
 * Room data access for the invoices table. Flow queries push newest-first lists to observers, and
 * suspend calls read or write single rows. Every update except updateStatus also sets isSynced to
 * 0. getUnsyncedInvoices and markInvoicesSynced close the loop: a write flags a row as unsynced,
 * and a later sync reads those rows and sets them back to 1 by id.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface InvoiceDao {

    /**
     * Room re-emits the whole list whenever the invoices table changes.
     */
    @Query("SELECT * FROM invoices ORDER BY createdAtEpochMillis DESC")
    fun observeAll(): Flow<List<InvoiceEntity>>

    /**
     * CORRECTIVE is a literal in the SQL, so only rows whose invoiceType text is exactly that
     * string match.
     */
    @Query("SELECT * FROM invoices WHERE invoiceType = 'CORRECTIVE' ORDER BY createdAtEpochMillis DESC")
    fun observeCorrectiveInvoices(): Flow<List<InvoiceEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM invoices WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): InvoiceEntity?

    @Query("SELECT * FROM invoices WHERE invoiceUuid = :invoiceUuid LIMIT 1")
    suspend fun findByInvoiceUuid(invoiceUuid: String): InvoiceEntity?

    @Query("SELECT MAX(number) FROM invoices")
    suspend fun getLastInvoiceNumber(): Long?

    @Query("SELECT MAX(number) FROM invoices")
    suspend fun getMaxInvoiceNumber(): Long?

    @Query("SELECT MAX(number) FROM invoices WHERE invoiceType = :invoiceType")
    suspend fun getLastInvoiceNumberByType(invoiceType: String): Long?

    @Query("UPDATE invoices SET number = :number, isSynced = 0 WHERE id = :id")
    suspend fun updateNumber(id: Long, number: Long)

    /**
     * Unlike every other update here, this leaves isSynced untouched, so a status change made only
     * through it does not by itself flag the row for getUnsyncedInvoices.
     */
    @Query("UPDATE invoices SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: InvoiceStatus)

    /**
     * REPLACE deletes any row that conflicts with the new one and then inserts it, so passing an
     * existing id overwrites that invoice instead of failing. The return value is the new row's
     * rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: InvoiceEntity): Long

    /**
     * A batch that holds ids already in the table overwrites those rows one by one. The Array
     * overload below behaves the same way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: List<InvoiceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoices(invoices: Array<InvoiceEntity>)

    /**
     * Unlike deleteOnlySyncedInvoices, this also drops rows with local changes that were never
     * pushed.
     */
    @Query("DELETE FROM invoices")
    suspend fun deleteAllInvoices()

    /**
     * Rows with isSynced = 0 survive, so a clear before re-downloading keeps local edits that have
     * not been sent.
     */
    @Query("DELETE FROM invoices WHERE isSynced = 1")
    suspend fun deleteOnlySyncedInvoices()

    /**
     * Room returns an empty list, not null, when every row is synced.
     */
    @Query("SELECT * FROM invoices WHERE isSynced = 0")
    suspend fun getUnsyncedInvoices(): List<InvoiceEntity>

    /**
     * Every listed id is set to 1 whatever its current value. Ids not in the table are ignored.
     */
    @Query("UPDATE invoices SET isSynced = 1 WHERE id IN (:ids)")
    suspend fun markInvoicesSynced(ids: List<Long>)

    /**
     * A success clears the error message and marks the row unsynced, so the fiscal data is pushed.
     */
    @Query("UPDATE invoices SET status = :status, ikof = :ikof, jikr = :jikr, fiscalizedAtEpochMillis = :fiscalizedAtEpochMillis, fiscalIssueDateTime = :fiscalIssueDateTime, fiscalErrorMessage = NULL, isSynced = 0 WHERE id = :id")
    suspend fun updateSuccess(id: Long, status: InvoiceStatus, ikof: String, jikr: String, fiscalizedAtEpochMillis: Long, fiscalIssueDateTime: String?)

    /**
     * The message column is assigned directly, so passing a null errorMessage erases any earlier
     * message. ikof, jikr and the fiscalization time keep their old values.
     */
    @Query("UPDATE invoices SET status = :status, fiscalErrorMessage = :errorMessage, isSynced = 0 WHERE id = :id")
    suspend fun updateFailure(
        id: Long,
        status: InvoiceStatus,
        errorMessage: String?
    )

    /**
     * The same statement as updateFailure.
     */
    @Query("UPDATE invoices SET status = :status, fiscalErrorMessage = :errorMessage, isSynced = 0 WHERE id = :id")
    suspend fun markInvoiceOffline(id: Long, status: InvoiceStatus, errorMessage: String?)

    /**
     * Only the cancel fields, the status and the sync flag change. Fiscal codes already stored on
     * the row stay as they are.
     */
    @Query("UPDATE invoices SET status = :status, cancelledAtEpochMillis = :cancelledAt, cancelReason = :reason, isSynced = 0 WHERE id = :id")
    suspend fun cancelInvoice(id: Long, status: InvoiceStatus, cancelledAt: Long, reason: String?)

    /**
     * The status guard leaves rows whose stored status text is FISCALIZED unchanged. The method
     * returns normally either way, so a caller cannot tell from it whether the edit was applied.
     */
    @Query("""
        UPDATE invoices 
        SET 
            itemsJson = :itemsJson,
            totalAmount = :totalAmount,
            paymentMethod = :paymentMethod,
            customerId = :customerId,
            customerName = :customerName,
            customerPib = :customerPib,
            customerAddress = :customerAddress,
            customerCity = :customerCity,
            customerCountry = :customerCountry,
            status = :status,
            fiscalErrorMessage = NULL,
            isSynced = 0
        WHERE id = :id
          AND status != 'FISCALIZED'
    """)
    /**
     * status defaults to DRAFT, so an edit that passes no status moves any non-fiscalized invoice
     * back to draft and wipes its fiscal error message.
     */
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
        customerCountry: String?,
        status: InvoiceStatus = InvoiceStatus.DRAFT
    )

    // Sets the original invoice's status and links it to its corrective invoice
    @Query("UPDATE invoices SET status = :status, correctedByInvoiceId = :correctiveInvoiceId, isSynced = 0 WHERE id = :originalInvoiceId")
    suspend fun markCorrected(originalInvoiceId: Long, status: InvoiceStatus, correctiveInvoiceId: Long)

    /**
     * BETWEEN includes both ends. For example, a day report with toMillis set to the next midnight
     * also returns rows created exactly at that midnight, and the next day's report returns them
     * again.
     */
    @Query("SELECT * FROM invoices WHERE createdAtEpochMillis BETWEEN :fromMillis AND :toMillis ORDER BY createdAtEpochMillis ASC")
    suspend fun getInvoicesForReport(fromMillis: Long, toMillis: Long): List<InvoiceEntity>

    /**
     * Uses the same inclusive range as getInvoicesForReport, narrowed to rows with one status.
     */
    @Query("SELECT * FROM invoices WHERE status = :status AND createdAtEpochMillis BETWEEN :fromMillis AND :toMillis ORDER BY createdAtEpochMillis ASC")
    suspend fun getInvoicesForReportByStatus(
        status: InvoiceStatus,
        fromMillis: Long,
        toMillis: Long
    ): List<InvoiceEntity>
}
