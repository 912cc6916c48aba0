/*
 * Implements FiscalQueueStore over FiscalQueueDao, mostly by direct delegation. Picking a batch is
 * the one two-step call: failed entries that are due are requeued before up to limit due entries
 * are selected. Both failure writes turn a null error into an empty string before it reaches the
 * DAO.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.FiscalQueueDao
import com.bit.bitfiskal.data.local.FiscalQueueEntity

internal class RoomFiscalQueueStore(
    private val dao: FiscalQueueDao
) : FiscalQueueStore {
    override suspend fun resetStuckProcessing(stuckBefore: Long, now: Long): Int {
        return dao.resetStuckProcessing(stuckBefore, now)
    }

    /**
     * Failed entries whose backoff has passed are queued again first, so the backoff decides when
     * a failed invoice is retried.
     */
    override suspend fun pickBatch(now: Long, limit: Int): List<FiscalQueueEntity> {
        dao.requeueDueFailed(now)
        return dao.pickBatch(now, limit)
    }

    /**
     * The DAO's Int result is returned unchanged.
     */
    override suspend fun markProcessing(id: Long, now: Long): Int {
        return dao.markProcessing(id, now)
    }

    override suspend fun markDone(id: Long, now: Long) {
        dao.markDone(id, now)
    }

    override suspend fun markFailed(
        id: Long,
        attempts: Int,
        nextAttempt: Long,
        now: Long,
        error: String?
    ) {
        dao.markFailed(id, attempts, nextAttempt, now, error.orEmpty())
    }

    override suspend fun markTerminalFailed(
        id: Long,
        attempts: Int,
        now: Long,
        error: String?
    ) {
        dao.markTerminalFailed(id, attempts, now, error.orEmpty())
    }

    override suspend fun deleteById(id: Long) {
        dao.deleteById(id)
    }
}
