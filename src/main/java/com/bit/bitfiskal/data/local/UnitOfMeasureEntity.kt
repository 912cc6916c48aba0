/*
 * Row of units_of_measure, where the unique indexes on code and name keep either value from
 * repeating.
 */
package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "units_of_measure",
    indices = [Index(value = ["code"], unique = true), Index(value = ["name"], unique = true)]
)
/**
 * id has no autoGenerate, so every caller must set it.
 */
data class UnitOfMeasureEntity(
    @PrimaryKey val id: Long,
    val code: String,
    val name: String,
    @ColumnInfo(name = "order_index")
    val orderIndex: Int,
    @ColumnInfo(name = "is_active")
    val isActive: Boolean,
    @ColumnInfo(name = "updated_at")
    val updatedAtEpochMillis: Long
)
