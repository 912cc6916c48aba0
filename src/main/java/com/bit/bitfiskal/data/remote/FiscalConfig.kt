package com.bit.bitfiskal.data.remote

// Fiskalne identifikacione vrednosti za koje ima smisla da postoji konfiguracija.
data class FiscalConfig(
    val taxId: String,
    val businessUnitCode: String,
    val enuCode: String,
    val softwareCode: String,
    val operatorCode: String,
    val countryCode: String = "ME",
    val currencyCode: String = "EUR"
)
