/*
 * Renders the group field of the item editor as a text field anchoring an exposed dropdown of
 * existing groups. Typing clears any chosen group id and keeps the trimmed text as a new group
 * name. ItemGroupMenuItems renders the menu entries and gets the same states. The caller owns
 * every state and must call this inside an ExposedDropdownMenuBox, whose scope supplies menuAnchor
 * and ExposedDropdownMenu.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.bit.bitfiskal.data.local.ItemGroupEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ItemEditGroupDropdown(
    groupText: MutableState<String>,
    groupId: MutableState<Long?>,
    groupName: MutableState<String?>,
    groupExpanded: MutableState<Boolean>,
    groups: State<List<ItemGroupEntity>>,
) {
    // For example, typing "  Sok " stores "Sok" as the group name, while typing only spaces stores
    // null.
    OutlinedTextField(
        value = groupText.value,
        onValueChange = {
            groupText.value = it
            // Typing clears the selected group; a non-blank text becomes a new group name
            groupId.value = null
            val trimmed = it.trim()
            groupName.value = trimmed.ifBlank { null }
        },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        singleLine = true,
        label = { Text("Grupa") },
        trailingIcon = { ItemGroupTrailingIcon(groupExpanded) },
    )
    // The menu shows while groupExpanded is true, and dismissing it sets the flag to false.
    ExposedDropdownMenu(
        expanded = groupExpanded.value,
        onDismissRequest = { groupExpanded.value = false },
    ) {
        ItemGroupMenuItems(
            groups = groups,
            groupId = groupId,
            groupName = groupName,
            groupText = groupText,
            groupExpanded = groupExpanded,
        )
    }
}
