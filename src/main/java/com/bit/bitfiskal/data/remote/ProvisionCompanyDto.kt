package com.bit.bitfiskal.data.remote

/** Company details with its bank accounts. */
data class ProvisionCompanyDto(
    val company_id:        Long,
    val name:              String,
    val pib:               String?  = null,
    val is_vat_registered: Int      = 0,
    val pdv_number:        String?  = null,
    val address:           String?  = null,
    val city:              String?  = null,
    val phone:             String?  = null,
    val phone2:            String?  = null,
    val email:             String?  = null,
    val website:           String?  = null,
    val logo_url:          String?  = null,
    val bank_accounts:     List<CompanyBankAccountDto> = emptyList(),
)
