/*
 * Suspending action that reports a submit outcome in the snackbar and, on success, clears the
 * entered amount; the withdrawal flag is read when it runs, not when it is built.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

private class ShowResultSnackbar(
    private val success: Boolean,
    private val message: String?,
    private val snackbarHostState: SnackbarHostState,
    private val isWithdrawal: MutableState<Boolean>,
    private val amountText: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val msg =
            if (success) {
                if (isWithdrawal.value) {
                    "Podizanje gotovine uspješno registrovano."
                } else {
                    "Depozit uspješno registrovan."
                }
            } else {
                // On failure a non-null message wins; only a null message lets the withdrawal flag
                // pick the fallback text.
                message ?: if (isWithdrawal.value) "Greška pri podizanju gotovine." else "Greška pri slanju depozita."
            }

        snackbarHostState.showSnackbar(msg)
        // The amount is cleared only after showSnackbar returns, so the field empties once the
        // message is dismissed.
        if (success) amountText.value = ""
    }
}
