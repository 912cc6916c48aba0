/*
 * Suspendable contract for sending invoices and cash deposits, each reported back as a
 * FiscalResult.
 */
package com.bit.bitfiskal.data.remote

import com.bit.bitfiskal.data.local.InvoiceEntity

// Glavni kontrakt za fiskalne servise.
interface FiscalService {
    suspend fun sendInvoice(invoice: InvoiceEntity): FiscalResult

    /**
     * Without an override this reports failure with null codes, whatever the amount.
     */
    suspend fun sendInitialCashDeposit(cashAmount: Double = 0.0): FiscalResult =
        FiscalResult(
            success = false,
            ikof = null,
            jikr = null,
            message = "Initial cash deposit nije implementiran."
        )
}
