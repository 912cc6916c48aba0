package com.bit.bitfiskal.ui.customers

/**
 * Pairs a country's display label with its code.
 */
internal data class CountryOption(
    val label: String,
    val code: String,
)
