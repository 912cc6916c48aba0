/*
 * Shows a snackbar for a print Result: a fixed message on success, otherwise the exception's
 * message, or a fixed fallback when it has none.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPrintLogoResultSnackbar(result: Result<Unit>, snackHostState: SnackbarHostState) {
    if (result.isSuccess) {
        snackHostState.showSnackbar("Test štampa poslata.")
    } else {
        snackHostState.showSnackbar(result.exceptionOrNull()?.message ?: "Greška štampe.")
    }
}
