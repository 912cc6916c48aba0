/*
 * Shows the POS grid buttons as an editable, adaptive grid of tiles, one per button. The class
 * holds the observable button list, an item lookup by id and the editing callbacks. invoke reads
 * the box's width to pick a minimum tile width, then passes each tile its callbacks already bound
 * to that tile's button.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity

internal class ButtonsEditorPaneBoxContent(
    private val buttons: SnapshotStateList<PosGridButtonEntity>,
    private val idIndex: Map<Long, ItemEntity>,
    private val onMoveUp: (PosGridButtonEntity) -> Unit,
    private val onMoveDown: (PosGridButtonEntity) -> Unit,
    private val onToggleVisible: (PosGridButtonEntity, Boolean) -> Unit,
    private val onDelete: (PosGridButtonEntity) -> Unit,
    private val onColor: (PosGridButtonEntity) -> Unit,
    private val onIcon: (PosGridButtonEntity) -> Unit
) {
    /**
     * Needs the BoxWithConstraints scope, so it must be called from inside BoxWithConstraints
     * content.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Minimum tile width grows with the available width
        val minWidth = when {
            // The branches are checked from widest down. For example, a 700dp box fails the first
            // check and gets a 190dp minimum.
            scope.maxWidth >= 900.dp -> 220.dp
            scope.maxWidth >= 600.dp -> 190.dp
            else -> 160.dp
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minWidth),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each key joins groupId and itemId, so no two buttons may share both values, or the
            // lazy grid throws on duplicate keys.
            items(
                buttons,
                key = { "${it.groupId}_${it.itemId}" }
            ) { button ->
                ButtonEditorTile(
                    button = button,
                    item = idIndex[button.itemId],
                    onMoveUp = { onMoveUp(button) },
                    onMoveDown = { onMoveDown(button) },
                    onToggleVisible = { onToggleVisible(button, it) },
                    onDelete = { onDelete(button) },
                    onColor = { onColor(button) },
                    onIcon = { onIcon(button) }
                )
            }
        }
    }
}
