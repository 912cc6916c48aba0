/*
 * Holds a report's initial cash deposit, further deposits and withdrawals as Double amounts.
 */
package com.bit.bitfiskal.domain.model

data class CashMovementReport(
    val initialDeposit: Double,
    val deposits: Double,
    val withdrawals: Double
)
