/*
 * Room row tracking one fiscalization job for an invoice, with its status, attempt count, last
 * error and the time of the next attempt. The invoiceId, status and nextAttemptAtEpochMillis
 * columns are indexed. The attempts property is stored in a column named retryCount.
 */
package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "fiscal_queue", indices = [Index("invoiceId"), Index("status"), Index("nextAttemptAtEpochMillis")])
data class FiscalQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val invoiceId: Long,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val status: String,
    @ColumnInfo(name = "retryCount") val attempts: Int = 0,
    val nextAttemptAtEpochMillis: Long = 0L,
    val lastError: String? = null,
    val lastAttemptAtEpochMillis: Long? = null
) {
    companion object {
        /**
         * The constant's name differs from its stored text: rows written with PENDING hold QUEUED,
         * so raw SQL must compare against 'QUEUED'.
         */
        const val PENDING = "QUEUED"
        const val PROCESSING = "PROCESSING"
        const val FAILED = "FAILED"
        const val TERMINAL_FAILED = "TERMINAL_FAILED"
        const val DONE = "DONE"
    }
}
