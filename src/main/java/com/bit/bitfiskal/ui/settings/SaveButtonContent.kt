/*
 * Fills a save button's row with its label and, while a save is running, puts a small spinner and
 * a gap before it.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.saveButtonContentFragment(
    isSaving: MutableState<Boolean>,
) {
    // Reading isSaving.value here makes this composable recompose whenever the flag changes, for
    // example when saveDraftLayout sets it back to false.
    if (isSaving.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text("Sačuvaj")
}
