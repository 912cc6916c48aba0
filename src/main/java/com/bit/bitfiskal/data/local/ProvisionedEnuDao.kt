/*
 * Room access to the provisioned ENU rows: bulk upsert, clearing the whole table, lookup by
 * business unit code, and a stream sorted by that code.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProvisionedEnuDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ProvisionedEnuEntity>)

    @Query("DELETE FROM provisioned_enu")
    suspend fun clearAll()

    /**
     * When several rows share one code, LIMIT 1 without ORDER BY may return any one of them.
     */
    @Query("SELECT * FROM provisioned_enu WHERE businessUnitCode = :code LIMIT 1")
    suspend fun getByBusinessUnitCode(code: String): ProvisionedEnuEntity?

    @Query("SELECT * FROM provisioned_enu ORDER BY businessUnitCode ASC")
    fun observeAll(): Flow<List<ProvisionedEnuEntity>>
}
