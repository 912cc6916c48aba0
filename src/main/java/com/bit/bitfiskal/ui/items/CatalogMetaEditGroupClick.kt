/*
 * Starts editing a group by recording it in the caller's editingGroup state and raising
 * showGroupDialog so the dialog can appear.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.runtime.MutableState

import com.bit.bitfiskal.data.local.ItemGroupEntity

internal fun CatalogMetaEditGroupClick(
    group: ItemGroupEntity,
    editingGroup: MutableState<ItemGroupEntity?>,
    showGroupDialog: MutableState<Boolean>,
) {
    editingGroup.value = group
    showGroupDialog.value = true
}
