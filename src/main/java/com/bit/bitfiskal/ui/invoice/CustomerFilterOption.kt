package com.bit.bitfiskal.ui.invoice

/**
 * Holds a customer's name and pib with display text and a separate filterValue.
 */
internal data class CustomerFilterOption(
    val name: String,
    val pib: String,
    val display: String,
    val filterValue: String,
)
