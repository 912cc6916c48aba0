/*
 * Keeps a local record of cash movements and their fiscalization outcome. createPending inserts a
 * row with status PENDING_FISCAL, no jikr and no error, and returns the Long from dao.insert.
 * markSuccess and markFailed later update a row by id.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.CashMovementDao
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

class CashMovementRepository(
    private val dao: CashMovementDao
) {
    fun observeAll(): Flow<List<CashMovementEntity>> =
        dao.observeAll()

    /**
     * The id 0L is passed for a new row, and the createdAt timestamp is taken at insert time.
     */
    suspend fun createPending(amount: Double, type: CashMovementType): Long =
        dao.insert(
            CashMovementEntity(
                id = 0L,
                createdAtEpochMillis = System.currentTimeMillis(),
                amount = amount,
                type = type,
                status = InvoiceStatus.PENDING_FISCAL,
                jikr = null,
                fiscalErrorMessage = null
            )
        )

    /**
     * Success stores the jikr and clears any earlier error message.
     */
    suspend fun markSuccess(id: Long, jikr: String?) {
        dao.updateStatus(id, InvoiceStatus.FISCALIZED, jikr, null)
    }

    /**
     * Failure clears the jikr and records the error message.
     */
    suspend fun markFailed(id: Long, message: String) {
        dao.updateStatus(id, InvoiceStatus.FISCAL_FAILED, null, message)
    }

    suspend fun updateStatus(id: Long, status: InvoiceStatus, jikr: String?, errorMessage: String?) {
        dao.updateStatus(id, status, jikr, errorMessage)
    }
}
