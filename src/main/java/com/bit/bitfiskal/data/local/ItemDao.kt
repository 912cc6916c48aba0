/*
 * Room access for the items catalogue. Flow and one-shot queries return items ordered by name
 * ignoring case, and single lookups go by id, code, sku or serverId. Counts report how many items
 * refer to a group id or a unit code. Bulk updates rewrite the groupName and unit text copied onto
 * each item, so items follow a renamed group or unit.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {

    /**
     * Each filter switches itself off: onlyActive false, an empty query, a null groupId or
     * itemType ALL skips that condition. For example, query "ab" keeps items whose name, code or
     * sku contains "ab" anywhere.
     */
    @Query("""
        SELECT * FROM items
        WHERE (:onlyActive = 0 OR isActive = 1)
          AND (:query = '' OR name LIKE '%' || :query || '%' OR code LIKE '%' || :query || '%' OR sku LIKE '%' || :query || '%')
          AND (:groupId IS NULL OR groupId = :groupId)
          AND (:itemType = 'ALL' OR itemType = :itemType)
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun observeFilteredItems(query: String?, onlyActive: Boolean, groupId: Long?, itemType: String): Flow<List<ItemEntity>>

    @Query("SELECT * FROM items WHERE isActive = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeActiveItems(): Flow<List<ItemEntity>>

    @Query("SELECT * FROM items ORDER BY name COLLATE NOCASE ASC")
    suspend fun getAllOnce(): List<ItemEntity>

    @Query("SELECT * FROM items WHERE isActive = 1 ORDER BY name COLLATE NOCASE ASC")
    suspend fun getActiveOnce(): List<ItemEntity>

    @Query("SELECT * FROM items ORDER BY name COLLATE NOCASE ASC")
    fun observeAllItems(): Flow<List<ItemEntity>>

    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun getById(id: Long): ItemEntity?

    @Query("SELECT * FROM items WHERE code = :code LIMIT 1")
    suspend fun getByCode(code: String): ItemEntity?

    @Query("SELECT * FROM items WHERE sku = :sku LIMIT 1")
    suspend fun getBySku(sku: String): ItemEntity?

    @Query("SELECT * FROM items WHERE serverId = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: Long): ItemEntity?

    @Query("SELECT COUNT(*) FROM items WHERE groupId = :groupId")
    suspend fun countByGroupId(groupId: Long): Int

    @Query("SELECT COUNT(*) FROM items WHERE unit = :unitCode")
    suspend fun countByUnitCode(unitCode: String): Int

    /**
     * Besides the id, REPLACE also fires on the unique code and serverId indexes. Inserting an
     * item with id 0 and an existing code deletes the older row and stores this one under a new
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ItemEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ItemEntity>)

    /**
     * Matches by primary key, so an id not in the table changes nothing. Room's default ABORT
     * strategy throws if the new code or serverId clashes with another row.
     */
    @Update
    suspend fun update(item: ItemEntity)

    /**
     * Matches by id only; the other fields of the passed entity play no part.
     */
    @Delete
    suspend fun delete(item: ItemEntity)

    @Query("DELETE FROM items")
    suspend fun deleteAll()

    /**
     * Deactivating keeps the row, so observeActiveItems and getActiveOnce drop the item while
     * lookups by id or code still find it.
     */
    @Query("UPDATE items SET isActive = :active, updatedAtEpochMillis = :updatedAt WHERE id = :id")
    suspend fun setActive(id: Long, active: Boolean, updatedAt: Long)

    /**
     * groupName is copied onto each item, so renaming a group needs this call too, or its items
     * keep the old name.
     */
    @Query("UPDATE items SET groupName = :newName, updatedAtEpochMillis = :updatedAt WHERE groupId = :groupId")
    suspend fun renameGroupReferences(groupId: Long, newName: String, updatedAt: Long)

    /**
     * Matches items by the old unit text and stamps them with the caller's time rather than the
     * database clock.
     */
    @Query("UPDATE items SET unit = :newUnitCode, updatedAtEpochMillis = :updatedAt WHERE unit = :oldUnitCode")
    suspend fun renameUnitReferences(oldUnitCode: String, newUnitCode: String, updatedAt: Long)
}
