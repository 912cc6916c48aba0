/*
 * Save button for the group editor that hands the current field values to onSave.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bit.bitfiskal.data.local.ItemGroupEntity

@Composable
private fun GroupEditSaveButton(
    onSave: (Long?, String, Int, Boolean) -> Unit,
    initial: ItemGroupEntity?,
    name: MutableState<String>,
    orderIndexText: MutableState<String>,
    isVisible: MutableState<Boolean>,
) {
    // A missing initial group or an id of 0 or less becomes null, and order text such as "abc" or
    // an empty string becomes 0.
    Button(
        onClick = { onSave(initial?.id?.takeIf { it > 0 }, name.value, orderIndexText.value.toIntOrNull() ?: 0, isVisible.value) },
    ) { GroupEditSaveLabel() }
}
