package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.AppDatabase

/** The queue's Room stores, as FiscalQueueWorker builds them (they are internal to sync). */
object RoomFiscalInvoiceStoreAccess {
    /**
     * Each call wraps the given database's DAO; stores share no state between calls.
     */
    fun queueStore(db: AppDatabase): FiscalQueueStore = RoomFiscalQueueStore(db.fiscalQueueDao())
    fun invoiceStore(db: AppDatabase): FiscalInvoiceStore = RoomFiscalInvoiceStore(db.invoiceDao())
}
