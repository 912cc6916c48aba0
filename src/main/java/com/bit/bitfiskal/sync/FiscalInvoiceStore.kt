package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus

interface FiscalInvoiceStore {
    suspend fun getById(id: Long): InvoiceEntity?
    suspend fun updateNumber(id: Long, number: Long)
    /**
     * Records a fiscalized invoice together with the ikof, jikr and issue time it was given.
     */
    suspend fun markSuccess(
        id: Long,
        status: InvoiceStatus,
        ikof: String,
        jikr: String,
        fiscalizedAtEpochMillis: Long,
        fiscalIssueDateTime: String?
    )

    /**
     * Stores the failure status with a message for the invoice.
     */
    suspend fun markFailure(
        id: Long,
        status: InvoiceStatus,
        errorMessage: String
    )
}
