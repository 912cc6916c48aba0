/*
 * Plain (success, message) callback that launches a coroutine in the given scope to show the
 * matching cash movement snackbar, so callers need not suspend.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitCashMovementCallback(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (Boolean, String?) -> Unit {
    override fun invoke(
        success: Boolean,
        msg: String?
    ) {
        scope.launch {
            ShowCashMovementSnackbar(snackbarHostState, msg, success).invoke()
        }
    }
}
