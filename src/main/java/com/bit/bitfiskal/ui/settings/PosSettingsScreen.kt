/*
 * Builds the top app bar of the POS settings screen, with two actions that work on editable drafts
 * of item groups and grid buttons. "Poredaj" refills both draft lists from the saved lists, sorted
 * by their order comparators. The save action raises the shared isSaving flag and launches
 * saveDraftLayout with the drafts, the selected group id and the save callbacks. Both actions read
 * isSaving, so they stay disabled while a save runs.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PosSettingsTopBar(
    onBack: () -> Unit,
    draftGroups: SnapshotStateList<ItemGroupEntity>,
    groups: List<ItemGroupEntity>,
    draftButtons: SnapshotStateList<PosGridButtonEntity>,
    buttonsForSelectedGroup: List<PosGridButtonEntity>,
    scope: CoroutineScope,
    resolvedSelectedGroupId: Long,
    onSaveGroups: suspend (List<ItemGroupEntity>) -> Unit,
    onSaveButtons: suspend (Long, List<PosGridButtonEntity>) -> Unit,
    isSaving: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    TopAppBar(
        title = { Text("POS — grupe i dugmad") },
        navigationIcon = { BackButtonContent(onBack)() },
        actions = {
            // Discards draft edits by reloading the drafts from the saved data.
            val sortClick: () -> Unit = remember(draftGroups, groups, draftButtons, buttonsForSelectedGroup) {
                {
                    // Clearing first makes the draft match the saved list exactly, so a draft of 3
                    // groups reloaded from 2 saved groups ends with 2 and not 5.
                    draftGroups.clear()
                    draftGroups.addAll(groups.sortedWith(ItemGroupOrderComparator()))
                    draftButtons.clear()
                    // Only the selected group's buttons are reloaded, so draftButtons holds just
                    // that group's buttons after the reset.
                    draftButtons.addAll(buttonsForSelectedGroup.sortedWith(PosGridButtonOrderComparator()))
                }
            }
            TextButton(
                onClick = sortClick,
                enabled = !isSaving.value,
            ) { Text("Poredaj") }
            val saveClick: () -> Unit = remember(
                scope,
                draftGroups,
                draftButtons,
                resolvedSelectedGroupId,
                onSaveGroups,
                onSaveButtons,
            ) {
                {
                    // Set before launching so both buttons disable on this same click, which
                    // blocks a second save from a double tap. saveDraftLayout receives isSaving, so it
                    // is left to clear the flag when the save ends.
                    isSaving.value = true
                    // The save callbacks are suspend functions, so the save runs in a coroutine in
                    // the passed scope rather than inside the click handler.
                    scope.launch {
                        saveDraftLayout(
                            draftGroups,
                            draftButtons,
                            resolvedSelectedGroupId,
                            onSaveGroups,
                            onSaveButtons,
                            snackbarHostState,
                            isSaving,
                        )
                    }
                }
            }
            Button(
                onClick = saveClick,
                enabled = !isSaving.value,
            ) { saveButtonContentFragment(isSaving) }
        },
    )
}
