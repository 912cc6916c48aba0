/*
 * Suspending action that shows one fixed withdrawal-amount message in the snackbar host and
 * returns once it is dismissed.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState

private class ShowWithdrawalMinimumSnackbar(
    private val snackbarHostState: SnackbarHostState
) : suspend () -> Unit {
    override suspend fun invoke() {
        snackbarHostState.showSnackbar("Podizanje gotovine mora biti veće od 0,00 €.")
    }
}
