/*
 * A text button, passed where a composable lambda is expected, that dismisses the PDF actions by
 * writing false to the shared visibility flag it holds.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClosePdfActionsButton(
    private val showPdfActions: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { showPdfActions.value = false }) { Text("Zatvori") }
    }

}
