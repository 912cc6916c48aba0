/*
 * Shows a full-width row with the current operator's name on the left and two buttons on the
 * right, passing their clicks straight to the caller's switch-operator and logout callbacks.
 */
package com.bit.bitfiskal.ui.operator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CurrentOperatorBanner(
    operatorName: String?,
    onLogout: () -> Unit,
    onSwitchOperator: () -> Unit
) {
    // SpaceBetween pushes the chip to the start and the button group to the end of the padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // A null operatorName is shown as a dash, so null renders "Operater: -".
        AssistChip(
            onClick = {},
            label = { Text("Operater: ${operatorName ?: "-"}", style = MaterialTheme.typography.bodyMedium) }
        )
        Row(horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = onSwitchOperator) { Text("Promijeni operatera") }
            TextButton(onClick = onLogout) { Text("Odjava") }
        }
    }
}
