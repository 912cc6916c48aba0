package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The one provisioned fiscal certificate (id 1): its file, expiry text, status and local path.
 */
@Entity(tableName = "provisioned_certificate")
data class ProvisionedCertificateEntity(
    @PrimaryKey val id: Long = 1,
    val fileName: String?,
    @ColumnInfo(name = "expiresAtText") val expiryDate: String?,
    val status: String?,
    val localPath: String?,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
