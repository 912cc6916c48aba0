/*
 * Turns a cash movement into a fiscalization request on the view model, handing it a callback that
 * reports the outcome through the snackbar host in the given coroutine scope.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.presentation.InvoiceViewModel
import kotlinx.coroutines.CoroutineScope

private class CashMovementFiscalizer(
    private val viewModel: InvoiceViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (CashMovementEntity) -> Unit {
    override fun invoke(m: CashMovementEntity) {
        viewModel.fiscalizeCashMovement(m, SubmitCashMovementCallback(scope, snackbarHostState))
    }
}
