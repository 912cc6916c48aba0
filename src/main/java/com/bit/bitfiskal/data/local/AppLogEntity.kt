/*
 * Each row is a timestamped event with a level, an area and a free-text message, optionally tied
 * to an invoice id. Indices cover the columns AppLogDao filters and sorts on. An id of 0 lets Room
 * assign the key.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "app_logs",
    indices = [
        Index(value = ["invoiceId"]),
        Index(value = ["createdAtEpochMillis"]),
        Index(value = ["level"]),
        Index(value = ["area"]),
        Index(value = ["event"])
    ]
)
data class AppLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val createdAtEpochMillis: Long,
    val level: String,
    val area: String,
    val event: String,
    val invoiceId: Long?,
    val message: String
)
