/*
 * A text button, usable where a composable lambda is expected, that closes the corrective dialog
 * by writing false to its shared visibility flag.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelCorrectiveButton(
    private val showCorrectiveDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { showCorrectiveDialog.value = false }) { Text("Odustani") }
    }

}
