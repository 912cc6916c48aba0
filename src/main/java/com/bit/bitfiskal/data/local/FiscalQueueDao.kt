/*
 * Reads and updates fiscal_queue, where each row ties an invoiceId to a status string: QUEUED,
 * PROCESSING, FAILED, TERMINAL_FAILED or DONE. The updates fit a cycle: pickBatch returns due
 * QUEUED rows, markProcessing claims one, and markDone, markFailed or markTerminalFailed closes
 * it. requeueDueFailed, resetStuckProcessing and the retry methods put rows back to QUEUED. The
 * observe methods return Flows that Room re-emits after each table change.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FiscalQueueDao {

    /**
     * REPLACE deletes any row with the same id before inserting, so an entity with an existing id
     * overwrites it; the result is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FiscalQueueEntity): Long

    /**
     * Changes only a QUEUED row and returns 1 when it claimed it, or 0 when another caller already
     * did or the row has moved on.
     */
    @Query("UPDATE fiscal_queue SET status = 'PROCESSING', updatedAtEpochMillis = :now WHERE id = :id AND status = 'QUEUED'")
    suspend fun markProcessing(id: Long, now: Long): Int

    @Query("""
        SELECT * FROM fiscal_queue
        WHERE status = 'QUEUED'
        AND nextAttemptAtEpochMillis <= :now
        ORDER BY createdAtEpochMillis ASC
        LIMIT :limit
    """)
    /**
     * Returns the oldest rows first, taking only those whose nextAttemptAtEpochMillis is at or
     * before now.
     */
    suspend fun pickBatch(now: Long, limit: Int): List<FiscalQueueEntity>

    /**
     * Puts back PROCESSING rows untouched since stuckBefore and keeps their retryCount; with
     * stuckBefore = now − 300000, a row claimed six minutes ago is reset.
     */
    @Query("UPDATE fiscal_queue SET status = 'QUEUED', updatedAtEpochMillis = :now WHERE status = 'PROCESSING' AND updatedAtEpochMillis < :stuckBefore")
    suspend fun resetStuckProcessing(stuckBefore: Long, now: Long): Int

    @Query("SELECT * FROM fiscal_queue ORDER BY updatedAtEpochMillis DESC")
    fun observeAll(): Flow<List<FiscalQueueEntity>>

    @Query("SELECT * FROM fiscal_queue WHERE status = :status ORDER BY createdAtEpochMillis ASC")
    fun observeByStatus(status: String): Flow<List<FiscalQueueEntity>>

    @Query("SELECT COUNT(*) FROM fiscal_queue WHERE status = :status")
    fun observeCountByStatus(status: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM fiscal_queue WHERE status = :status")
    suspend fun countByStatusSync(status: String): Int

    /**
     * Several rows may share an invoiceId, so this returns one of them in no set order.
     */
    @Query("SELECT * FROM fiscal_queue WHERE invoiceId = :invoiceId LIMIT 1")
    suspend fun getByInvoiceId(invoiceId: Long): FiscalQueueEntity?

    @Query("UPDATE fiscal_queue SET status = 'FAILED', retryCount = :attempts, nextAttemptAtEpochMillis = :nextAttempt, updatedAtEpochMillis = :now, lastError = :error WHERE id = :id")
    suspend fun markFailed(id: Long, attempts: Int, nextAttempt: Long, now: Long, error: String)

    @Query("UPDATE fiscal_queue SET status = 'TERMINAL_FAILED', retryCount = :attempts, updatedAtEpochMillis = :now, lastError = :error WHERE id = :id")
    suspend fun markTerminalFailed(id: Long, attempts: Int, now: Long, error: String)

    @Query("UPDATE fiscal_queue SET status = 'DONE', updatedAtEpochMillis = :now, lastError = NULL WHERE id = :id")
    suspend fun markDone(id: Long, now: Long)

    @Query("DELETE FROM fiscal_queue WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM fiscal_queue WHERE invoiceId = :invoiceId")
    suspend fun deleteByInvoiceId(invoiceId: Long)

    /**
     * Requeues every row for the invoice in any status, DONE included, and makes each due at once.
     */
    @Query("UPDATE fiscal_queue SET status = 'QUEUED', nextAttemptAtEpochMillis = :now, updatedAtEpochMillis = :now, lastError = NULL WHERE invoiceId = :invoiceId")
    suspend fun retryByInvoiceId(invoiceId: Long, now: Long): Int

    @Query("UPDATE fiscal_queue SET status = 'QUEUED', nextAttemptAtEpochMillis = :now, updatedAtEpochMillis = :now, lastError = NULL WHERE status = 'FAILED'")
    suspend fun retryAllFailed(now: Long): Int

    @Query("UPDATE fiscal_queue SET status = 'QUEUED', nextAttemptAtEpochMillis = :now, updatedAtEpochMillis = :now, lastError = NULL WHERE status = 'TERMINAL_FAILED'")
    suspend fun retryAllTerminalFailed(now: Long): Int

    @Query("DELETE FROM fiscal_queue WHERE status = 'DONE' AND updatedAtEpochMillis < :olderThan")
    suspend fun deleteDoneOlderThan(olderThan: Long): Int

    /**
     * FAILED rows whose backoff has passed go back to QUEUED, so the next pickBatch takes them.
     */
    @Query("UPDATE fiscal_queue SET status = 'QUEUED', updatedAtEpochMillis = :now WHERE status = 'FAILED' AND nextAttemptAtEpochMillis <= :now")
    suspend fun requeueDueFailed(now: Long): Int
}
