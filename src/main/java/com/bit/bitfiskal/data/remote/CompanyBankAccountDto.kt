/*
 * Bank account record whose fields are all optional; is_primary is an Int that defaults to 0.
 */
package com.bit.bitfiskal.data.remote

data class CompanyBankAccountDto(
    val id: Long? = null,
    val account_number: String? = null,
    val iban: String? = null,
    val bank_name: String? = null,
    val is_primary: Int = 0
)
