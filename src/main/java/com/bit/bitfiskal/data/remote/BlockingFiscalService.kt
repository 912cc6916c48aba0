/*
 * FiscalService that never sends anything: both calls return a failed FiscalResult whose message
 * is the given reason, with no error code, IKOF or JIKR.
 */
package com.bit.bitfiskal.data.remote

import com.bit.bitfiskal.data.local.InvoiceEntity

class BlockingFiscalService(private val reason: String) : FiscalService {
    override suspend fun sendInitialCashDeposit(cashAmount: Double): FiscalResult {
        return FiscalResult(
            success = false,
            errorCode = null,
            ikof = null,
            jikr = null,
            message = reason
        )
    }

    override suspend fun sendInvoice(invoice: InvoiceEntity): FiscalResult {
        return FiscalResult(
            success = false,
            errorCode = null,
            ikof = null,
            jikr = null,
            message = reason
        )
    }
}
