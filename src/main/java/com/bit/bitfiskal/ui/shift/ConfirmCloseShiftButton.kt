/*
 * Draws the confirm action of the close-shift dialog, which passes the closing-cash and note text
 * to ShiftViewModel.closeShift.
 */
package com.bit.bitfiskal.ui.shift

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.bit.bitfiskal.R
import com.bit.bitfiskal.presentation.ShiftUiState
import com.bit.bitfiskal.presentation.ShiftViewModel

internal class ConfirmCloseShiftButton(
    private val viewModel: ShiftViewModel,
    private val closingCash: MutableState<String>,
    private val closeNote: MutableState<String>,
    private val showCloseDialog: MutableState<Boolean>,
    private val state: State<ShiftUiState>,
) {
    @Composable
    operator fun invoke() {
        // The dialog is hidden right after closeShift is called, without waiting for its result.
        // The strings are passed unparsed, and the button stays disabled while state reports
        // isSaving.
        TextButton(onClick = {
            viewModel.closeShift(closingCash.value, closeNote.value)
            showCloseDialog.value = false
        }, enabled = !state.value.isSaving) { Text(stringResource(R.string.shift_close_confirm)) }
    }
}
