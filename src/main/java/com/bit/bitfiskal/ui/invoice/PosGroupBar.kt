/*
 * Shows a horizontally scrolling row of chips, one per visible item group, ordered by orderIndex.
 * The chip whose id equals selectedGroupId is drawn selected with a bold label. Tapping a chip
 * only passes that group's id to onGroupClick, so the caller holds the selection and must pass the
 * new id back in for the highlight to move.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ItemGroupEntity

@Composable
fun PosGroupBar(
    groups: List<ItemGroupEntity>,
    selectedGroupId: Long,
    onGroupClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The filter and sort rerun only when groups changes by equality. sortedBy is stable, so
    // groups with equal orderIndex keep their input order.
    val sorted = remember(groups) {
        groups.asSequence()
            .filter { it.isVisible }
            .sortedBy { it.orderIndex }
            .toList()
    }

    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This applies when the list is empty or every group is hidden. return@Row ends the row
        // content, so only the no-op placeholder chip is drawn.
        if (sorted.isEmpty()) {
            AssistChip(
                onClick = {},
                label = { Text("No groups") }
            )
            return@Row
        }

        sorted.forEach { group ->
            val isSelected = group.id == selectedGroupId

            // If selectedGroupId matches no visible group, no chip is selected. heightIn keeps
            // each chip at least 44dp tall.
            FilterChip(
                selected = isSelected,
                onClick = { onGroupClick(group.id) },

                label = {
                    Text(
                        text = group.name,
                        style = if (group.id == selectedGroupId)
                            MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                        else
                            MaterialTheme.typography.bodyMedium
                    )
                },

                modifier = Modifier
                    .heightIn(min = 44.dp)
            )
        }
    }
}
