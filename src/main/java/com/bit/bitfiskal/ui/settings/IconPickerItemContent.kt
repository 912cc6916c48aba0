/*
 * Draws one cell of a lazy icon grid by looking up the icon for the key at the given index and
 * showing it on a rounded, tappable surface that passes that key to onPick.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.ui.invoice.PosIconRegistry

internal class IconPickerItemContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val iconKey = items[index]
        // A key with no registered icon renders nothing, so the cell stays empty.
        val icon = PosIconRegistry.iconFor(iconKey) ?: return
        Surface(
            onClick = remember(onPick, iconKey) { { onPick(iconKey) } },
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Icon(imageVector = icon, contentDescription = iconKey)
        }
    }
}
