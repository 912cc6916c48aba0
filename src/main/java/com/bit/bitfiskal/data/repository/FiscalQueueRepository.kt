/*
 * Records invoices that still need fiscalizing as queue rows and computes retry delays for them.
 * enqueue either creates a QUEUED row or makes an existing one due at once. markDone closes a row,
 * and computeBackoffMillis maps an attempt count to a wait capped at 30 minutes.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.FiscalQueueDao
import com.bit.bitfiskal.data.local.FiscalQueueEntity

class FiscalQueueRepository(private val dao: FiscalQueueDao) {
    suspend fun enqueue(invoiceId: Long, message: String? = null) {
        val now = System.currentTimeMillis()
        val existing = dao.getByInvoiceId(invoiceId)
        // An existing row keeps its attempts and status, except that DONE goes back to QUEUED. A
        // null message keeps the old lastError.
        if (existing != null) {
            dao.upsert(
                existing.copy(
                    nextAttemptAtEpochMillis = 0L,
                    status = if (existing.status == "DONE") "QUEUED" else existing.status,
                    lastError = message ?: existing.lastError,
                    updatedAtEpochMillis = now
                )
            )
        } else {
            dao.upsert(
                FiscalQueueEntity(
                    invoiceId = invoiceId,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now,
                    status = "QUEUED",
                    attempts = 0,
                    nextAttemptAtEpochMillis = 0L,
                    lastError = message
                )
            )
        }
    }

    /** Closes the invoice's queue row, when it has one, once the invoice is fiscalized elsewhere. */
    suspend fun markDone(invoiceId: Long) {
        dao.getByInvoiceId(invoiceId)?.let { dao.markDone(it.id, System.currentTimeMillis()) }
    }

    fun computeBackoffMillis(attempts: Int): Long {
        val base = when (attempts) {
            1 -> 5_000L
            2 -> 15_000L
            3 -> 45_000L
            4 -> 2 * 60_000L
            5 -> 5 * 60_000L
            else -> 10 * 60_000L * (attempts - 5).coerceAtMost(3).toLong()
        }
        return base.coerceAtMost(30 * 60_000L)
    }
}
