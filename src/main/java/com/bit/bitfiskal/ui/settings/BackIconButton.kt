/*
 * Shows a back-arrow icon button that calls the onBack callback when tapped.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description gives screen readers a label for the arrow icon.
        Icon(Icons.Default.ArrowBack, contentDescription = "Nazad")
    }
}
