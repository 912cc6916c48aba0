/*
 * Bundles queue entities, four counts, a busy flag and an optional message; defaults are empty,
 * zero, false or null.
 */
package com.bit.bitfiskal.presentation

import com.bit.bitfiskal.data.local.FiscalQueueEntity

data class FiscalQueueAdminUiState(
    val items: List<FiscalQueueEntity> = emptyList(),
    val pendingCount: Int = 0,
    val failedCount: Int = 0,
    val terminalFailedCount: Int = 0,
    val doneCount: Int = 0,
    val isBusy: Boolean = false,
    val message: String? = null
)
