/*
 * Room row for a catalogue item, unique by code and by serverId, with non-unique indexes on sku,
 * name and groupId. SQLite unique indexes allow repeated NULLs, so any number of local-only items
 * can lack a serverId.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "items",
    indices = [Index(value = ["serverId"], unique = true), Index(value = ["sku"]), Index(value = ["code"], unique = true), Index(value = ["name"]), Index(value = ["groupId"])]
)
data class ItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: Long? = null,
    val code: String,
    val sku: String?,
    val name: String,
    val groupId: Long?,
    val groupName: String?,
    val unit: String,
    val itemType: String,
    val unitPrice: Double,
    val vatRate: Double,
    val taxCategoryCode: String?,
    val isActive: Boolean = true,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
