/*
 * Reads and writes a single company profile row; every query here targets id 1. observe streams
 * that row as it changes, get reads it once, and upsert replaces the whole row.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CompanyProfileDao {
    @Query("SELECT * FROM company_profile WHERE id = 1")
    fun observe(): Flow<CompanyProfileEntity?>

    @Query("SELECT * FROM company_profile WHERE id = 1")
    suspend fun get(): CompanyProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: CompanyProfileEntity)

    /**
     * Changes only the lock flag and timestamp, leaving other columns as they are. It does nothing
     * if row 1 does not exist.
     */
    @Query("UPDATE company_profile SET pib_locked = :locked, updated_at_epoch_millis = :updatedAt WHERE id = 1")
    suspend fun setPibLocked(locked: Boolean, updatedAt: Long)

    /**
     * Returns the number of updated rows, 0 when no profile exists, and leaves the timestamp
     * unchanged.
     */
    @Query("UPDATE company_profile SET pib_locked = 0 WHERE id = 1")
    suspend fun unlockPib(): Int
}
