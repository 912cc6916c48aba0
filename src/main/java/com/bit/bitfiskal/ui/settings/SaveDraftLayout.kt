/*
 * Saves the edited POS layout by renumbering group and button order, storing the groups and then
 * the selected group's buttons through callbacks, and showing the result in a snackbar. The saving
 * flag is cleared whether the save succeeds or fails.
 */
package com.bit.bitfiskal.ui.settings

import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity

internal suspend fun saveDraftLayout(
    draftGroups: androidx.compose.runtime.snapshots.SnapshotStateList<ItemGroupEntity>,
    draftButtons: androidx.compose.runtime.snapshots.SnapshotStateList<PosGridButtonEntity>,
    resolvedSelectedGroupId: Long,
    onSaveGroups: suspend (List<ItemGroupEntity>) -> Unit,
    onSaveButtons: suspend (Long, List<PosGridButtonEntity>) -> Unit,
    snackbarHostState: androidx.compose.material3.SnackbarHostState,
    isSaving: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        normalizeGroupOrder(draftGroups)
        normalizeButtonOrder(draftButtons, resolvedSelectedGroupId)
        onSaveGroups(draftGroups.toList())
        onSaveButtons(resolvedSelectedGroupId, draftButtons.toList())
        // showSnackbar suspends until the message is dismissed, so isSaving stays true until then.
        snackbarHostState.showSnackbar("POS grid je sačuvan.")
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Greška: " + (e.message ?: "Nije sačuvano."))
    } finally {
        isSaving.value = false
    }
}
