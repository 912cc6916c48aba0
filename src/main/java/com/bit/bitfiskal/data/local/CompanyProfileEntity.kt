/*
 * Room table holding the company profile as one row, with its tax and contact details and a PIB
 * lock flag.
 */
package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "company_profile")
data class CompanyProfileEntity(
    @PrimaryKey val id: Int = 1,
    val name: String,
    val pib: String,
    @ColumnInfo(name = "pdv_number") val pdvNumber: String,
    val address: String,
    val municipality: String,
    val phone1: String?,
    val phone2: String?,
    val email: String?,
    val website: String?,
    @ColumnInfo(name = "bank_accounts_json") val bankAccountsJson: String,
    @ColumnInfo(name = "is_vat_registered") val isVatRegistered: Boolean,
    @ColumnInfo(name = "pib_locked", defaultValue = "0") val pibLocked: Boolean = false,
    @ColumnInfo(name = "updated_at_epoch_millis") val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
