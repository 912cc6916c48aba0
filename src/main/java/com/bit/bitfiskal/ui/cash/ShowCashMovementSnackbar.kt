/*
 * Suspends to show one snackbar for a cash movement result: the supplied message when it is
 * non-null, otherwise a fixed text chosen by the success flag.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState

internal class ShowCashMovementSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String?,
    private val success: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        snackbarHostState.showSnackbar(
            msg ?: if (success) "Gotovinski pokret fiskalizovan." else "Greška pri fiskalizaciji gotovinskog pokreta."
        )
    }
}
