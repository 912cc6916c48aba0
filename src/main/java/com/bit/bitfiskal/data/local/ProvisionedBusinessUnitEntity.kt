package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A business unit as provisioned by the server; the id is the server's, not generated here.
 */
@Entity(tableName = "provisioned_business_units")
data class ProvisionedBusinessUnitEntity(
    @PrimaryKey val id: Long,
    val unitName: String,
    val unitCode: String,
    val address: String?,
    val city: String?,
    val isActive: Boolean,
    val isPrimary: Boolean,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
