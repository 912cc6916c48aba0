/*
 * Room access to the single certificate row with id 1. The upsert replaces that row whole, and
 * both reads give null until a row is stored.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProvisionedCertificateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ProvisionedCertificateEntity)

    @Query("SELECT * FROM provisioned_certificate WHERE id = 1")
    fun observe(): Flow<ProvisionedCertificateEntity?>

    @Query("SELECT * FROM provisioned_certificate WHERE id = 1")
    suspend fun getCurrent(): ProvisionedCertificateEntity?
}
