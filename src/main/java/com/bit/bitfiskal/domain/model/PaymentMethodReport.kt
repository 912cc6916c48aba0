/*
 * Pairs a code string with an amount, carrying no logic.
 */
package com.bit.bitfiskal.domain.model

data class PaymentMethodReport(
    val code: String,
    val amount: Double
)
