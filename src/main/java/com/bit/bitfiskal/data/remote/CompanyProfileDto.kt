/*
 * Holds one company's profile for profile push requests and pull responses; VAT registration is an
 * Int flag and bank accounts default to an empty list.
 */
package com.bit.bitfiskal.data.remote

data class CompanyProfileDto(
    val company_id: Long,
    val name: String,
    val pib: String,
    val pdv_number: String,
    val address: String,
    val municipality: String,
    val phone: String?,
    val phone2: String?,
    val email: String?,
    val website: String?,
    val is_vat_registered: Int,
    val updated_at_epoch_millis: Long,
    val bank_accounts: List<CompanyBankAccountDto> = emptyList()
)
