/*
 * Shows a back-arrow icon button that runs the given callback when tapped, and is called like a
 * composable function through invoke.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton

internal class BackButtonContent(private val onBack: () -> Unit) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
