/*
 * Shows the sync button label, switching to a progress text while the passed running flag is true;
 * reading that state recomposes the label on change.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SyncButtonText(
    isSyncRunning: MutableState<Boolean>
) {
    Text(
        text = if (isSyncRunning.value) {
            "Sinhronizujem..."
        } else {
            "Sinhronizuj na server"
        }
    )
}
