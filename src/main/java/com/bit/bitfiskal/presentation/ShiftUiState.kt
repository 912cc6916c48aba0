/*
 * Immutable snapshot of the shift screen: open shift, shift list, sales summary, saving flag and
 * message.
 */
package com.bit.bitfiskal.presentation

import com.bit.bitfiskal.data.local.ShiftEntity

data class ShiftUiState(
    val openShift: ShiftEntity? = null,
    val shifts: List<ShiftEntity> = emptyList(),
    val summary: ShiftSalesSummary = ShiftSalesSummary(),
    val isSaving: Boolean = false,
    val message: String? = null
)
