/*
 * Room access to the shifts table. The open shift is the row with status OPEN that has the newest
 * opening time, read either once or as a Flow that emits again whenever the table changes.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ShiftDao {
    @Query("SELECT * FROM shifts WHERE status = 'OPEN' ORDER BY openedAtEpochMillis DESC LIMIT 1")
    fun observeOpenShift(): Flow<ShiftEntity?>

    @Query("SELECT * FROM shifts WHERE status = 'OPEN' ORDER BY openedAtEpochMillis DESC LIMIT 1")
    suspend fun getOpenShift(): ShiftEntity?

    @Query("SELECT * FROM shifts ORDER BY openedAtEpochMillis DESC")
    fun observeAll(): Flow<List<ShiftEntity>>

    /**
     * Returns the row id that Room generated, because ShiftEntity's id defaults to 0 with
     * autoGenerate.
     */
    @Insert
    suspend fun insert(shift: ShiftEntity): Long

    @Update
    suspend fun update(shift: ShiftEntity)

    @Query("SELECT * FROM shifts WHERE id = :id")
    suspend fun getById(id: Long): ShiftEntity?
}
