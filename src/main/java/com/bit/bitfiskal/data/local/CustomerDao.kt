/*
 * Reads and writes the local customer table. Flow queries re-emit whenever the table changes, and
 * the suspend queries return a one-time snapshot. Every list is sorted by name, and inserts
 * replace the existing row on a primary-key conflict.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {

    @Query("SELECT * FROM local_customers ORDER BY name ASC")
    fun observeAll(): Flow<List<CustomerEntity>>

    @Query("SELECT * FROM local_customers WHERE is_active = 1 ORDER BY name ASC")
    fun observeActiveCustomers(): Flow<List<CustomerEntity>>

    @Query("SELECT * FROM local_customers WHERE is_active = 1 ORDER BY name ASC")
    suspend fun getActiveOnce(): List<CustomerEntity>

    @Query("SELECT * FROM local_customers ORDER BY name ASC")
    suspend fun getAllOnce(): List<CustomerEntity>

    /**
     * LIMIT 1 picks a single match if several customers share a PIB, and the result is null when
     * none match.
     */
    @Query("SELECT * FROM local_customers WHERE pib = :pib LIMIT 1")
    suspend fun getByPib(pib: String): CustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(customers: List<CustomerEntity>)

    /**
     * REPLACE is keyed on id. With id 0 Room generates a new key, so a row is replaced only when
     * an existing id is given.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(customer: CustomerEntity)

    /**
     * Removes every row, active or inactive.
     */
    @Query("DELETE FROM local_customers")
    suspend fun deleteAll()
}
