/*
 * A back-arrow icon button that calls onBack when tapped; the arrow mirrors in right-to-left
 * layouts and has no accessibility label.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun AboutScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, tint = Color.DarkGray, contentDescription = null)
    }
}
