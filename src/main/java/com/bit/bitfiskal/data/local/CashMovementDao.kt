/*
 * Stores cash deposits and withdrawals and tracks their fiscal and sync state. Rows are inserted
 * unsynced, read back oldest first by getUnsyncedMovements and marked synced by id. After that
 * they can be purged with deleteOnlySyncedMovements. updateStatus records the fiscal outcome on a
 * single row.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface CashMovementDao {
    /**
     * Because movementUuid has a unique index, inserting a row with an existing uuid deletes the
     * old row and writes the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CashMovementEntity): Long

    @Query("SELECT * FROM cash_movements ORDER BY createdAtEpochMillis DESC")
    fun observeAll(): Flow<List<CashMovementEntity>>

    @Query("SELECT * FROM cash_movements WHERE isSynced = 0 ORDER BY createdAtEpochMillis ASC")
    suspend fun getUnsyncedMovements(): List<CashMovementEntity>

    /**
     * IGNORE skips rows whose movementUuid or id already exists, so importing the same batch twice
     * adds nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMovements(movements: List<CashMovementEntity>)

    @Query("SELECT * FROM cash_movements WHERE movementUuid = :movementUuid LIMIT 1")
    suspend fun findByMovementUuid(movementUuid: String): CashMovementEntity?

    @Query("UPDATE cash_movements SET isSynced = 1 WHERE id IN (:ids)")
    suspend fun markMovementsSynced(ids: List<Long>)

    /**
     * Unsynced rows survive this delete, so they can still be picked up by getUnsyncedMovements.
     */
    @Query("DELETE FROM cash_movements WHERE isSynced = 1")
    suspend fun deleteOnlySyncedMovements()

    @Query("DELETE FROM cash_movements")
    suspend fun deleteAllMovements()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovement(entity: CashMovementEntity): Long

    @Query(
        """
        UPDATE cash_movements
        SET status = :status,
            jikr = :jikr,
            fiscalErrorMessage = :errorMessage
        WHERE id = :id
        """
    )
    /**
     * Overwrites all three columns, so passing null for jikr or errorMessage clears the stored
     * value. An unknown id changes nothing.
     */
    suspend fun updateStatus(
        id: Long,
        status: InvoiceStatus,
        jikr: String?,
        errorMessage: String?
    )
}
