/*
 * Lets Room store three enums as their constant names in text columns and read them back.
 */
package com.bit.bitfiskal.data.local

import androidx.room.TypeConverter
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.OperatorRole

class Converters {
    @TypeConverter
    fun fromStatus(status: InvoiceStatus): String = status.name

    @TypeConverter
    fun toStatus(value: String): InvoiceStatus = InvoiceStatus.valueOf(value)

    @TypeConverter
    fun fromOperatorRole(role: OperatorRole): String = role.name

    /**
     * Same name-based mapping as toStatus, with the same failure on unknown text.
     */
    @TypeConverter
    fun toOperatorRole(value: String): OperatorRole = OperatorRole.valueOf(value)

    @TypeConverter
    fun fromCashType(type: CashMovementType): String = type.name

    @TypeConverter
    fun toCashType(value: String): CashMovementType = CashMovementType.valueOf(value)
}
