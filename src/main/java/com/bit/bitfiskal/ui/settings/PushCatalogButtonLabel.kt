/*
 * Picks the push button's text from the running flag, showing progress wording while the flag is
 * true.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PushCatalogButtonLabel(isCatalogPushRunning: MutableState<Boolean>) {
    // Reading value during composition makes this label recompose whenever the flag changes.
    Text(
        if (isCatalogPushRunning.value) {
            "Šaljem katalog..."
        } else {
            "Pošalji katalog na server"
        }
    )
}
