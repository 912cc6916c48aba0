/*
 * Settings record defaulting to EUR, ME, VAT-inclusive prices and CASH payment.
 */
package com.bit.bitfiskal.data.remote

data class ProvisionSettingsDto(
    val currency_code: String = "EUR",
    val country_code: String = "ME",
    val prices_include_vat: Boolean = true,
    val default_payment_method: String = "CASH"
)
