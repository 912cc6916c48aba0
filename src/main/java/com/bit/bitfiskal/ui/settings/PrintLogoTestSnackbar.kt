/*
 * Maps a print Result to a snackbar message, treating some socket error texts as a probable
 * success rather than a failure.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPrintLogoTestSnackbar(result: Result<Unit>, snackHostState: SnackbarHostState) {
    if (result.isSuccess) {
        snackHostState.showSnackbar("Test štampa poslata na printer.")
        return
    }

    val errorMessage = result.exceptionOrNull()?.localizedMessage.orEmpty()
    // Matching is case-insensitive; "Read failed, socket might closed" gives the probably-sent
    // message, while a null message becomes "" and ends as "Nepoznata greška".
    val isUncertainSocketWarning =
        errorMessage.contains("read failed", ignoreCase = true) ||
            errorMessage.contains("socket might closed", ignoreCase = true) ||
            errorMessage.contains("ret: -1", ignoreCase = true)

    if (isUncertainSocketWarning) {
        snackHostState.showSnackbar("Štampa je vjerovatno poslata. Provjerite printer.")
    } else {
        snackHostState.showSnackbar(
            "Greška pri štampi: ${errorMessage.ifBlank { "Nepoznata greška" }}"
        )
    }
}
