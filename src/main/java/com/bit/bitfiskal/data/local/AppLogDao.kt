/*
 * Reads and prunes the app_logs table. Every read returns the newest rows first by
 * createdAtEpochMillis and caps the count with a limit. observeRecent emits a new list whenever
 * the table changes, while the other reads are one-shot suspend calls. Three deletes bound the
 * table's size: by row count, by age, or all at once.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppLogDao {
    @Insert
    suspend fun insert(log: AppLogEntity): Long

    @Query("SELECT * FROM app_logs ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<AppLogEntity>>

    @Query("SELECT * FROM app_logs ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<AppLogEntity>

    /**
     * A null argument switches its condition off. For example, search(null, null, null, 50)
     * returns the 50 newest logs of any kind, and search(L, null, 7, 50) returns only level-L logs
     * for invoice 7.
     */
    @Query(
        """
        SELECT * FROM app_logs
        WHERE (:level IS NULL OR level = :level)
        AND (:area IS NULL OR area = :area)
        AND (:invoiceId IS NULL OR invoiceId = :invoiceId)
        ORDER BY createdAtEpochMillis DESC
        LIMIT :limit
        """
    )
    suspend fun search(
        level: String?,
        area: String?,
        invoiceId: Long?,
        limit: Int
    ): List<AppLogEntity>

    @Query("SELECT * FROM app_logs WHERE level = :level ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    suspend fun getRecentByLevel(level: String, limit: Int): List<AppLogEntity>

    @Query("SELECT * FROM app_logs WHERE area = :area ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    suspend fun getRecentByArea(area: String, limit: Int): List<AppLogEntity>

    /**
     * Keeps the maxRows newest rows, and id DESC breaks ties between equal timestamps. It returns
     * the number of rows deleted. With maxRows 0 the subquery is empty, so every row is deleted.
     */
    @Query(
        """
        DELETE FROM app_logs
        WHERE id NOT IN (
            SELECT id FROM app_logs
            ORDER BY createdAtEpochMillis DESC, id DESC
            LIMIT :maxRows
        )
    """
    )
    suspend fun trimToMaxRows(maxRows: Int): Int

    /**
     * The comparison is strictly less than, so a row stamped exactly at the cutoff is kept.
     */
    @Query("DELETE FROM app_logs WHERE createdAtEpochMillis < :olderThanEpochMillis")
    suspend fun deleteOlderThan(olderThanEpochMillis: Long): Int

    @Query("DELETE FROM app_logs")
    suspend fun clearAll(): Int
}
