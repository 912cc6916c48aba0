/*
 * Declares the persistence operations for the fiscal queue: picking due entries, claiming them,
 * and recording done, retryable or terminal failure. It also resets entries stuck in processing.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.FiscalQueueEntity

interface FiscalQueueStore {
    suspend fun pickBatch(now: Long, limit: Int): List<FiscalQueueEntity>
    suspend fun resetStuckProcessing(stuckBefore: Long, now: Long): Int
    suspend fun markProcessing(id: Long, now: Long): Int
    suspend fun markDone(id: Long, now: Long)
    suspend fun markFailed(id: Long, attempts: Int, nextAttempt: Long, now: Long, error: String?)
    suspend fun markTerminalFailed(id: Long, attempts: Int, now: Long, error: String?)
    suspend fun deleteById(id: Long)
}
