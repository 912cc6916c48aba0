package com.bit.bitfiskal.presentation

/**
 * Lokalni UI model za racun firme.
 */
data class CompanyBankAccountUi(
    val id: Long? = null,

    val accountNumber: String = "",
    val iban: String = "",
    val bankName: String = "",

    val isPrimary: Boolean = false
)
