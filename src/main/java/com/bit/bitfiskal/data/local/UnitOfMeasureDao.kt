/*
 * Room access to the units_of_measure table: Flow queries re-emit the list on table changes, the
 * suspend reads return a single snapshot, and all three list queries sort by order_index and then
 * by name ignoring case. Writes replace rows outright, except setActive, which changes only the
 * flag and timestamp.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UnitOfMeasureDao {
    @Query("SELECT * FROM units_of_measure ORDER BY order_index ASC, name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<UnitOfMeasureEntity>>

    @Query("SELECT * FROM units_of_measure WHERE is_active = 1 ORDER BY order_index ASC, name COLLATE NOCASE ASC")
    fun observeActive(): Flow<List<UnitOfMeasureEntity>>

    @Query("SELECT * FROM units_of_measure ORDER BY order_index ASC, name COLLATE NOCASE ASC")
    suspend fun getAllOnce(): List<UnitOfMeasureEntity>

    @Query("SELECT * FROM units_of_measure WHERE id = :id")
    suspend fun getById(id: Long): UnitOfMeasureEntity?

    @Query("SELECT * FROM units_of_measure WHERE code = :code LIMIT 1")
    suspend fun findByCode(code: String): UnitOfMeasureEntity?

    @Query("SELECT * FROM units_of_measure WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): UnitOfMeasureEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: UnitOfMeasureEntity)

    /**
     * Because code and name are unique as well as id, REPLACE first deletes any existing row that
     * clashes on any of the three.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<UnitOfMeasureEntity>)

    @Query("DELETE FROM units_of_measure WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * The caller supplies updatedAt, and an unknown id updates nothing.
     */
    @Query("UPDATE units_of_measure SET is_active = :isActive, updated_at = :updatedAt WHERE id = :id")
    suspend fun setActive(id: Long, isActive: Boolean, updatedAt: Long)

    @Query("DELETE FROM units_of_measure")
    suspend fun clear()

    /**
     * On an empty table MAX is NULL, so the result is -1 + 1 = 0; with a highest order_index of 4
     * it returns 5.
     */
    @Query("SELECT COALESCE(MAX(order_index), -1) + 1 FROM units_of_measure")
    suspend fun nextOrderIndex(): Int
}
