/*
 * Data holder for the seller on the preview; PDV number and business unit fields may be null, and
 * bank accounts default to empty.
 */
package com.bit.bitfiskal.ui.invoice.preview

data class SellerBlock(
    val companyName: String,
    val companyAddress: String,
    val companyCity: String,
    val pib: String,
    val pdvNumber: String?,
    val businessUnitName: String?,
    val businessUnitAddress: String?,
    val bankAccounts: List<String> = emptyList(),
    val contactLine: String? = null
)
