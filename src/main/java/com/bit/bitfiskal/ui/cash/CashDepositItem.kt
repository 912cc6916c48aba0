/*
 * Builds the lazy-list rows for cash movements and gives each row one action, passed to
 * CashMovementItem as onRetryFiscal. When the action fires, it checks the movement's current
 * status and launches a coroutine on the supplied scope that calls either updateCashMovementStatus
 * or retryCashMovementSync on the view model. Errors come back through an onError callback and
 * appear in the snackbar host as the error message prefixed with a cross mark.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember

import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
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
    // The action is built inside each item, so remember caches it per row and rebuilds it only
    // when viewModel or scope changes. It reads the status from the movement it is called with,
    // not from entity.
    items(movements) { entity ->
        val onAction: (CashMovementEntity) -> Unit = remember(viewModel, scope) {
            { movement ->
                when (movement.status) {
                    // DRAFT moves the movement to PENDING_FISCAL; any failure is reported through
                    // the snackbar rather than thrown.
                    InvoiceStatus.DRAFT -> scope.launch {
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = InvoiceStatus.PENDING_FISCAL,
                            onError = { error ->
                                scope.launch {
                                    // showSnackbar suspends until the snackbar is dismissed, so it
                                    // runs in its own coroutine on scope. A null error message is
                                    // shown as the text null.
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    // PENDING_FISCAL and FISCALIZED both retry the sync instead of changing status
                    // directly.
                    InvoiceStatus.PENDING_FISCAL -> scope.launch {
                        viewModel.retryCashMovementSync(
                            movement = movement,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    InvoiceStatus.FISCALIZED -> scope.launch {
                        viewModel.retryCashMovementSync(
                            movement = movement,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    // FISCAL_FAILED resets the movement back to DRAFT.
                    InvoiceStatus.FISCAL_FAILED -> scope.launch {
                        // For example, a movement in FISCAL_FAILED is set to DRAFT here, and
                        // triggering the action again then sends it to PENDING_FISCAL through the
                        // DRAFT branch.
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = InvoiceStatus.DRAFT,
                            onError = { error ->
                                scope.launch {
                                    snackbarHostState.showSnackbar("❌ ${error.message}")
                                }
                            }
                        )
                    }
                    else -> scope.launch {
                        // Any other status is treated like FISCAL_FAILED and reset to DRAFT, so a
                        // movement is never left without an action.
                        viewModel.updateCashMovementStatus(
                            movement = movement,
                            status = InvoiceStatus.DRAFT,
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
        // The same lambda serves every status, and the call it makes is decided only when it is
        // invoked.
        CashMovementItem(
            movement = entity,
            onRetryFiscal = onAction
        )
        // The divider is emitted inside the item, so three movements yield three dividers,
        // including one after the last row.
        Divider()
    }
}
