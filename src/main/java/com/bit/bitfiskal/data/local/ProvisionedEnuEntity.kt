/*
 * Room row for the provisioned_enu table, keyed by a caller-supplied id, with updatedAtEpochMillis
 * defaulting to construction time.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "provisioned_enu")
data class ProvisionedEnuEntity(
    @PrimaryKey val id: Long,
    val businessUnitCode: String,
    val internalEnuCode: String,
    val validFrom: String?,
    val tcrCode: String,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
