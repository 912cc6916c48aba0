package com.bit.bitfiskal.ui.cash

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackButtonContent(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon content comes from backArrowIcon; this class only wires the click to onBack.
        IconButton(onClick = onBack, content = backArrowIcon)
    }
}
