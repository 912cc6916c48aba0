package com.bit.bitfiskal.data.local

import androidx.room.Entity

/**
 * One item button on the POS grid of a group; a group holds an item at most once.
 */
@Entity(tableName = "pos_grid_buttons", primaryKeys = ["groupId", "itemId"])
data class PosGridButtonEntity(
    val groupId: Long,
    val itemId: Long,
    val orderIndex: Int,
    val isVisible: Boolean = true,
    val colorArgb: Long? = null,
    val iconName: String? = null,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
