/*
 * Groups three nullable totals: initial deposit, deposits and withdrawals.
 */
package com.bit.bitfiskal.data.local

data class CashMovementSummaryRow(
    val initialDeposit: Double?,
    val deposits: Double?,
    val withdrawals: Double?
)
