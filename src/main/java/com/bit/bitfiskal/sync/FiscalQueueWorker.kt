/*
 * Runs one pass of the fiscal queue on the IO dispatcher through a FiscalQueueProcessor built from
 * Room-backed stores, the app's fiscal service and a numbering hook. An invoice without a positive
 * number gets one from SyncManager before fiscalization. If entries are still due after the batch,
 * another run is queued. Any exception asks WorkManager to retry.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bit.bitfiskal.App
import com.bit.bitfiskal.domain.model.PaymentMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FiscalQueueWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as App
        try {
            val processor = FiscalQueueProcessor(
                queueStore = RoomFiscalQueueStore(app.db.fiscalQueueDao()),
                invoiceStore = RoomFiscalInvoiceStore(app.db.invoiceDao()),
                fiscalService = app.fiscalService,
                prepareInvoiceForFiscalization = { invoice ->
                    if (invoice.number > 0L) {
                        invoice
                    } else {
                        // An unknown stored payment method name falls back to CASH rather than
                        // failing the invoice.
                        val paymentMethod = runCatching { PaymentMethod.valueOf(invoice.paymentMethod) }
                            .getOrDefault(PaymentMethod.CASH)
                        val assignedNumber = SyncManager.requestNextInvoiceNumber(
                            applicationContext,
                            invoice.invoiceType,
                            paymentMethod
                        )
                        // The number is saved before the copy is returned, so a later run sees
                        // number > 0 and keeps it instead of requesting a new one.
                        app.db.invoiceDao().updateNumber(invoice.id, assignedNumber)
                        invoice.copy(number = assignedNumber)
                    }
                },
                logger = AndroidFiscalQueueLogger
            )

            val batchResult = processor.processBatch()
            if (batchResult.hasMoreDue) {
                FiscalQueueScheduler.kick(applicationContext, trigger = "drain_remaining")
            }
            Result.success()
        } catch (error: Exception) {
            Log.e(TAG, "Queue worker failed", error)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FISCAL_QUEUE"
    }
}
