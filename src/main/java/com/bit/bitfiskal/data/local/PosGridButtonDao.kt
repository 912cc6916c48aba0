/*
 * Room access to the POS grid buttons. Writes replace any row with the same group and item,
 * deletes work per group or on the whole table, and three queries stream buttons in orderIndex
 * order and emit again on table changes.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PosGridButtonDao {
    /**
     * REPLACE overwrites a button whose (groupId, itemId) key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(buttons: List<PosGridButtonEntity>)

    @Query("DELETE FROM pos_grid_buttons WHERE groupId = :groupId")
    suspend fun deleteByGroupId(groupId: Long)

    @Query("DELETE FROM pos_grid_buttons")
    suspend fun clear()

    /**
     * Hidden buttons (isVisible = 0) are left out here, but observeAllButtonsForGroup keeps them.
     */
    @Query("SELECT * FROM pos_grid_buttons WHERE groupId = :groupId AND isVisible = 1 ORDER BY orderIndex ASC")
    fun observeButtons(groupId: Long): Flow<List<PosGridButtonEntity>>

    @Query("SELECT * FROM pos_grid_buttons WHERE groupId = :groupId ORDER BY orderIndex ASC")
    fun observeAllButtonsForGroup(groupId: Long): Flow<List<PosGridButtonEntity>>

    @Query("SELECT * FROM pos_grid_buttons ORDER BY groupId ASC, orderIndex ASC")
    fun observeAllButtons(): Flow<List<PosGridButtonEntity>>
}
