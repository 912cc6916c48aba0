/*
 * Gives an admin view live lists and counts of fiscal queue rows by status, and lets it requeue
 * failed rows or purge old finished ones. Each retry method passes the current time to a DAO
 * update. Only when at least one row changed does it kick FiscalQueueScheduler, using the
 * application context and a trigger naming the action, so a retry that matches nothing schedules
 * no work.
 */
package com.bit.bitfiskal.data.repository

import android.content.Context
import com.bit.bitfiskal.data.local.FiscalQueueDao
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.sync.FiscalQueueScheduler
import kotlinx.coroutines.flow.Flow

/**
 * Status strings here must match the values FiscalQueueRepository writes, for example "QUEUED"
 * and "DONE".
 */
class FiscalQueueAdminRepository(
    private val dao: FiscalQueueDao
) {

    fun observeAll(): Flow<List<FiscalQueueEntity>> {
        return dao.observeAll()
    }

    fun observeByStatus(status: String): Flow<List<FiscalQueueEntity>> {
        return dao.observeByStatus(status)
    }

    fun observePendingCount(): Flow<Int> {
        return dao.observeCountByStatus("QUEUED")
    }

    fun observeFailedCount(): Flow<Int> {
        return dao.observeCountByStatus("FAILED")
    }

    fun observeTerminalFailedCount(): Flow<Int> {
        return dao.observeCountByStatus("TERMINAL_FAILED")
    }

    fun observeDoneCount(): Flow<Int> {
        return dao.observeCountByStatus("DONE")
    }

    /**
     * Returns the number of rows the DAO updated for this invoice. A result of 0 means nothing
     * matched, and the scheduler is not kicked.
     */
    suspend fun retryInvoice(
        context: Context,
        invoiceId: Long
    ): Int {
        val now = System.currentTimeMillis()

        val updated = dao.retryByInvoiceId(
            invoiceId = invoiceId,
            now = now
        )

        if (updated > 0) {
            FiscalQueueScheduler.kick(
                context = context.applicationContext,
                trigger = "manual_retry_invoice_$invoiceId"
            )
        }

        return updated
    }

    suspend fun retryAllFailed(
        context: Context
    ): Int {
        val now = System.currentTimeMillis()
        val updated = dao.retryAllFailed(now)

        if (updated > 0) {
            FiscalQueueScheduler.kick(
                context = context.applicationContext,
                trigger = "manual_retry_all_failed"
            )
        }

        return updated
    }

    /**
     * Calls a DAO update distinct from retryAllFailed and uses its own trigger name, so the
     * scheduler run it starts can be told apart.
     */
    suspend fun retryAllTerminalFailed(
        context: Context
    ): Int {
        val now = System.currentTimeMillis()
        val updated = dao.retryAllTerminalFailed(now)

        if (updated > 0) {
            FiscalQueueScheduler.kick(
                context = context.applicationContext,
                trigger = "manual_retry_all_terminal_failed"
            )
        }

        return updated
    }

    /**
     * Passes the cutoff straight to the DAO and returns its deleted-row count; nothing is
     * scheduled afterwards.
     */
    suspend fun clearOldDone(
        olderThanEpochMillis: Long
    ): Int {
        return dao.deleteDoneOlderThan(olderThanEpochMillis)
    }
}
