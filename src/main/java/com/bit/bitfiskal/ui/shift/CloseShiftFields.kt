/*
 * Renders the close-shift form: the expected cash, formatted by ShiftViewModel.money, as plain
 * text, then a field for the counted closing cash and a multi-line note field. Neither field keeps
 * its own value. Each edit is written into a MutableState passed in by the caller, so any other
 * holder of those states sees the latest text without a return value.
 */
package com.bit.bitfiskal.ui.shift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.R
import com.bit.bitfiskal.presentation.ShiftViewModel

/**
 * Only the state holders change; expectedCash is fixed per instance, so showing a different
 * expected amount needs a new instance.
 */
internal class CloseShiftFields(
    private val expectedCash: Double,
    private val closingCash: MutableState<String>,
    private val closeNote: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("O\u010dekivana gotovina: " + ShiftViewModel.money(expectedCash))
            // Each keystroke goes through normalizeMoneyInput before it is stored, so closingCash
            // holds the normalized text rather than the raw input. The Decimal keyboard only picks
            // a layout and does not by itself filter characters.
            OutlinedTextField(
                value = closingCash.value,
                onValueChange = { closingCash.value = normalizeMoneyInput(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.shift_closing_cash)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                ),
                singleLine = true,
            )
            // The note is stored exactly as typed, and minLines = 2 keeps the field at least two
            // lines tall.
            OutlinedTextField(
                value = closeNote.value,
                onValueChange = { closeNote.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.shift_close_note_hint)) },
                singleLine = false,
                minLines = 2,
            )
        }
    }
}
