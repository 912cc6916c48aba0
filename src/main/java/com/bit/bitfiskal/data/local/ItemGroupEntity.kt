package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * orderIndex sets display order; isVisible hides a group without deleting it.
 */
@Entity(tableName = "item_groups")
data class ItemGroupEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val isVisible: Boolean, // Da li je grupa vidljiva
    val orderIndex: Int,    // Redoslijed prikaza
    val updatedAtEpochMillis: Long
)
