/*
 * Lays out the POS settings editor as two panes, a group list and a button editor, placed side by
 * side or stacked depending on the available width. The class is itself a composable function of
 * BoxWithConstraintsScope, so an instance can be passed as a BoxWithConstraints content lambda.
 * Button edits change the draftButtons snapshot list directly. The add, colour and icon actions
 * only set MutableState holders for the caller to react to. Group selection goes back through
 * onSelectGroup, and both panes use the same resolved group id.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity

/**
 * The caller creates and owns all of this state. This class reads it and writes into the lists and
 * MutableState holders, but never creates or persists them.
 */
internal class PosSettingsBoxContent(
    private val draftGroups: SnapshotStateList<ItemGroupEntity>,
    private val resolvedSelectedGroupId: Long,
    private val onSelectGroup: (Long) -> Unit,
    private val draftButtons: SnapshotStateList<PosGridButtonEntity>,
    private val idIndex: Map<Long, ItemEntity>,
    private val showAddItemSheet: MutableState<Boolean>,
    private val colorTarget: MutableState<PosGridButtonEntity?>,
    private val iconTarget: MutableState<PosGridButtonEntity?>,
) : (@Composable (BoxWithConstraintsScope) -> Unit) {

    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // Side-by-side panes on wide screens, stacked panes otherwise.
        val isWide = boxScope.maxWidth >= 900.dp
        // The 900.dp threshold is inclusive, so a box exactly 900dp wide gets the row layout and
        // one 899dp wide gets the column.
        if (isWide) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Padding is applied after width, so the group list gets 300dp of content width
                // inside its 320dp slot. The button pane's weight(1f) then takes whatever width is
                // left after this slot and the divider.
                GroupsEditorPane(
                    draftGroups = draftGroups,
                    selectedGroupId = resolvedSelectedGroupId,
                    onSelectGroup = onSelectGroup,
                    modifier = Modifier
                        .width(320.dp)
                        .fillMaxHeight()
                        .padding(10.dp)
                )
                VerticalDivider()
                // selectedGroupName is null when no draft group has the resolved id. Toggling
                // visibility swaps in a copy with a fresh updatedAtEpochMillis rather than
                // mutating the button, so the snapshot list records a changed element. The move
                // callbacks pass an offset of -1 or +1 to moveButton.
                ButtonsEditorPane(
                    selectedGroupId = resolvedSelectedGroupId,
                    selectedGroupName = draftGroups.firstOrNull { it.id == resolvedSelectedGroupId }?.name,
                    draftButtons = draftButtons,
                    idIndex = idIndex,
                    onAddClicked = { showAddItemSheet.value = true },
                    onMoveUp = { moveButton(draftButtons, it, -1) },
                    onMoveDown = { moveButton(draftButtons, it, +1) },
                    onToggleEnabled = { b, enabled ->
                        replaceButton(
                            draftButtons,
                            b.copy(isVisible = enabled, updatedAtEpochMillis = System.currentTimeMillis())
                        )
                    },
                    onDelete = { draftButtons.remove(it) },
                    onOpenColorPicker = { colorTarget.value = it },
                    onOpenIconPicker = { iconTarget.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(10.dp)
                )
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // When stacked, the group list is held between 180 and 260dp tall so it cannot
                // push the button editor off screen.
                GroupsEditorPane(
                    draftGroups = draftGroups,
                    selectedGroupId = resolvedSelectedGroupId,
                    onSelectGroup = onSelectGroup,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp, max = 260.dp)
                        .padding(10.dp)
                )
                HorizontalDivider()
                // This gets the same callbacks as the wide branch, so editing works the same in
                // both layouts. Here weight(1f) makes the pane fill the height remaining below the
                // group list and divider.
                ButtonsEditorPane(
                    selectedGroupId = resolvedSelectedGroupId,
                    selectedGroupName = draftGroups.firstOrNull { it.id == resolvedSelectedGroupId }?.name,
                    draftButtons = draftButtons,
                    idIndex = idIndex,
                    onAddClicked = { showAddItemSheet.value = true },
                    onMoveUp = { moveButton(draftButtons, it, -1) },
                    onMoveDown = { moveButton(draftButtons, it, +1) },
                    onToggleEnabled = { b, enabled ->
                        replaceButton(
                            draftButtons,
                            b.copy(isVisible = enabled, updatedAtEpochMillis = System.currentTimeMillis())
                        )
                    },
                    onDelete = { draftButtons.remove(it) },
                    onOpenColorPicker = { colorTarget.value = it },
                    onOpenIconPicker = { iconTarget.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(10.dp)
                )
            }
        }
    }
}
