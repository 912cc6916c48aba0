package com.bit.bitfiskal.ui.cash

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember

import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.presentation.InvoiceViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row per cash movement, each followed by a divider.
fun LazyListScope.cashMovementItems(
    movements: List<CashMovementEntity>,
    viewModel: InvoiceViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Each row's click handler is remembered per item and only rebuilt when viewModel or scope
    // changes, so recomposition does not allocate a new lambda.
    items(movements) { entity ->
        val onAction: (CashMovementEntity) -> Unit = remember(viewModel, scope) {
            { movement ->
                when (movement.status.ordinal) {
                    // Status 0 moves the movement to status 1; any failure is reported through the
                    // snackbar rather than thrown.
                    0 -> scope.launch {
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = 1,
                            onError = { error ->
                                scope.launch {
                                    // showSnackbar suspends, so it needs its own launch from
                                    // inside the error callback.
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    // Statuses 1 and 2 both retry the sync instead of changing status directly.
                    1 -> scope.launch {
                        viewModel.retryCashMovementSync(
                            movement = movement,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    2 -> scope.launch {
                        viewModel.retryCashMovementSync(
                            movement = movement,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    // Status 3 resets the movement back to status 0.
                    3 -> scope.launch {
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = 0,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    else -> scope.launch {
                        // Any unknown status is treated like 3 and reset to 0, so a movement is
                        // never left without an action.
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = 0,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                }
            }
        }
        // The row receives the shared handler and passes its own movement back, so the handler
        // reads the status at click time.
        CashMovementItem(
            movement = entity,
            onRetryFiscal = onAction
        )
        // Every row, including the last, is followed by a divider.
        Divider()
    }
}
