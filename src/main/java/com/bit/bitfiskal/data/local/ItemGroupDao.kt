/*
 * Room access for item groups, always ordered by orderIndex and then by name ignoring case.
 * nextOrderIndex returns the slot after the highest index: 1 on an empty table, 5 when the highest
 * is 4. Updates either flip visibility alone or rewrite name, order and visibility together.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemGroupDao {

    @Query("SELECT * FROM item_groups ORDER BY orderIndex ASC, name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<ItemGroupEntity>>

    @Query("SELECT * FROM item_groups WHERE isVisible = 1 ORDER BY orderIndex ASC, name COLLATE NOCASE ASC")
    fun observeVisible(): Flow<List<ItemGroupEntity>>

    @Query("SELECT * FROM item_groups ORDER BY orderIndex ASC, name COLLATE NOCASE ASC")
    suspend fun getAllOnce(): List<ItemGroupEntity>

    @Query("SELECT * FROM item_groups WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ItemGroupEntity?

    @Query("SELECT * FROM item_groups WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): ItemGroupEntity?

    @Query("SELECT * FROM item_groups WHERE LOWER(TRIM(name)) = LOWER(TRIM(:name)) LIMIT 1")
    suspend fun findByNameInsensitive(name: String): ItemGroupEntity?

    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM item_groups")
    suspend fun nextOrderIndex(): Int

    /**
     * REPLACE overwrites a group that has the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(group: ItemGroupEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groups: List<ItemGroupEntity>)

    /**
     * The timestamp comes from SQLite: strftime('%s','now') gives whole seconds, and multiplying
     * by 1000 yields milliseconds that always end in 000. updateMeta uses the caller's clock
     * instead.
     */
    @Query("UPDATE item_groups SET isVisible = :visible, updatedAtEpochMillis = strftime('%s','now')*1000 WHERE id = :id")
    suspend fun setVisible(id: Long, visible: Boolean)

    @Query("UPDATE item_groups SET name = :name, orderIndex = :orderIndex, isVisible = :isVisible, updatedAtEpochMillis = :updatedAt WHERE id = :id")
    suspend fun updateMeta(id: Long, name: String, orderIndex: Int, isVisible: Boolean, updatedAt: Long)

    /**
     * Only the group row is removed; items still holding this groupId and groupName are not
     * touched by this statement.
     */
    @Query("DELETE FROM item_groups WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM item_groups")
    suspend fun clear()
}
