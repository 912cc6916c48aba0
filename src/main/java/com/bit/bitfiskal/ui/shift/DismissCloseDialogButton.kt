/*
 * Draws the dismiss action of the close-shift dialog.
 */
package com.bit.bitfiskal.ui.shift

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.bit.bitfiskal.R

internal class DismissCloseDialogButton(
    private val showCloseDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click only clears showCloseDialog and, unlike the confirm button, never calls the
        // view model.
        TextButton(onClick = { showCloseDialog.value = false }) {
            Text(stringResource(R.string.dismiss))
        }
    }
}
