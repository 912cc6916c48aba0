/*
 * Room row for one cash shift, indexed on status, opening time and operator username. The closing
 * time, closing and expected cash, difference and note default to null, and status holds a text
 * value.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "shifts",
    indices = [Index(value = ["status"]), Index(value = ["openedAtEpochMillis"]), Index(value = ["operatorUsername"])]
)
data class ShiftEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val openedAtEpochMillis: Long,
    val closedAtEpochMillis: Long? = null,
    val operatorUsername: String,
    val operatorFullName: String? = null,
    val openingCash: Double,
    val closingCash: Double? = null,
    val expectedCash: Double? = null,
    val differenceCash: Double? = null,
    val note: String? = null,
    val status: String
) {
    /**
     * The DAO queries compare status against the literal 'OPEN', so OPEN must keep this exact
     * spelling.
     */
    companion object {
        const val OPEN = "OPEN"
        const val CLOSED = "CLOSED"
    }
}
