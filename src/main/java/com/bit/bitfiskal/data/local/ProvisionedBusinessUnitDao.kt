/*
 * Room access to the business units sent by the server: bulk upsert by id, clearing the table, a
 * stream sorted by name, and the primary flag, which replacePrimary moves inside one transaction.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ProvisionedBusinessUnitDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ProvisionedBusinessUnitEntity>)

    /**
     * Makes the given unit the only primary one.
     */
    @Transaction
    suspend fun replacePrimary(id: Long) {
        // Clearing first inside the transaction means no reader sees two primaries at once; an id
        // that matches no row leaves no unit primary.
        clearPrimary()
        setPrimary(id)
    }

    @Query("DELETE FROM provisioned_business_units")
    suspend fun clearAll()

    @Query("UPDATE provisioned_business_units SET isPrimary = 0")
    suspend fun clearPrimary()

    @Query("UPDATE provisioned_business_units SET isPrimary = 1 WHERE id = :id")
    suspend fun setPrimary(id: Long)

    @Query("SELECT * FROM provisioned_business_units ORDER BY unitName ASC")
    fun observeAll(): Flow<List<ProvisionedBusinessUnitEntity>>

    /**
     * A primary unit that is inactive gives null here; no other unit is used in its place.
     */
    @Query("SELECT * FROM provisioned_business_units WHERE isPrimary = 1 AND isActive = 1 LIMIT 1")
    suspend fun getPrimaryActiveBusinessUnit(): ProvisionedBusinessUnitEntity?
}
