/*
 * Suspending action that shows one fixed validation message in the snackbar host, returning once
 * that snackbar is dismissed.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState

private class ShowInvalidAmountSnackbar(
    private val snackbarHostState: SnackbarHostState
) : suspend () -> Unit {
    override suspend fun invoke() {
        snackbarHostState.showSnackbar("Unesi ispravan iznos. Depozit i podizanje ne mogu biti manji od 0,00 €.")
    }
}
