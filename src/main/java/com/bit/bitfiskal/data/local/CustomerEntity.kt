/*
 * Local customer record. id is the Room key, serverId is an optional remote id, and isActive
 * drives CustomerDao's active-only queries.
 */
package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: Long? = null,
    val name: String,
    val pib: String?,
    val address: String?,
    val city: String?,
    val country: String?,
    val email: String?,
    val phone: String?,
    val discountPercent: Double? = 0.0,
    val paymentDueDays: Int? = 0,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
    val updatedAtEpochMillis: Long
)
