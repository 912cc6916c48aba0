package com.bit.bitfiskal.ui.customers

/**
 * Pairs a country's display label with its code; visible only in this file.
 */
private data class CountryOption(
    val label: String,
    val code: String,
)
