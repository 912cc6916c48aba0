/*
 * Implements FiscalInvoiceStore by passing each call straight to InvoiceDao with its arguments
 * unchanged. The queue processor can then read invoices and record fiscalization results, failures
 * and assigned numbers through Room without depending on the DAO.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.InvoiceDao
import com.bit.bitfiskal.domain.model.InvoiceStatus

internal class RoomFiscalInvoiceStore(
    private val dao: InvoiceDao
) : FiscalInvoiceStore {
    override suspend fun getById(id: Long) = dao.getById(id)

    override suspend fun markSuccess(
        id: Long,
        status: InvoiceStatus,
        ikof: String,
        jikr: String,
        fiscalizedAtEpochMillis: Long,
        fiscalIssueDateTime: String?
    ) {
        dao.updateSuccess(id, status, ikof, jikr, fiscalizedAtEpochMillis, fiscalIssueDateTime)
    }

    override suspend fun markFailure(
        id: Long,
        status: InvoiceStatus,
        errorMessage: String
    ) {
        dao.updateFailure(id, status, errorMessage)
    }

    /**
     * This is the same DAO write that the worker's numbering hook calls directly.
     */
    override suspend fun updateNumber(id: Long, number: Long) {
        dao.updateNumber(id, number)
    }
}
