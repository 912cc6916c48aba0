/*
 * Wraps the thermal receipt preview in a card sized from the preview width, and passes the paper
 * width, height, font metrics, shared preview text and visibility flag unchanged to
 * ThermalPreviewContent.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

internal class ThermalPreviewCard(
    private val previewWidth: Dp,
    private val paperWidth: String,
    private val previewHeight: Dp,
    private val previewFontSize: TextUnit,
    private val previewLineHeight: TextUnit,
    private val thermalPreviewText: MutableState<String>,
    private val showThermalPreview: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Card(
            modifier = Modifier
                .widthIn(max = previewWidth)
                .fillMaxWidth()
        ) {
            ThermalPreviewContent(
                paperWidth,
                previewHeight,
                previewFontSize,
                previewLineHeight,
                thermalPreviewText,
                showThermalPreview,
            )
        }
    }
}
