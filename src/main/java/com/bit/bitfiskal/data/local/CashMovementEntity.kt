package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import java.util.UUID

/**
 * Entity representujući svako ubacivanje i povlačenje novca iz kase.
 */
@Entity(
    tableName = "cash_movements",
    indices = [Index(value = ["movementUuid"], unique = true)]
)
/**
 * Rows are deduplicated by movementUuid, not id; the default random UUID makes each new instance
 * unique unless one is passed in.
 */
data class CashMovementEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val movementUuid: String = UUID.randomUUID().toString(),
    val createdAtEpochMillis: Long,
    val amount: Double,
    val type: CashMovementType,
    val status: InvoiceStatus,
    val jikr: String? = null,
    val fiscalErrorMessage: String? = null,
    val isSynced: Boolean = false
)
