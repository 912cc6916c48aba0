/*
 * Holds pieces of the item catalogue screens: the list row of one item, the group filter that sets
 * the list's group through ItemViewModel, and the group menu of the item form, which writes the
 * picked group into the form's states. The dropdown pieces run inside an ExposedDropdownMenuBox
 * and close the menu after a pick by setting the shared expanded state to false.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.presentation.ItemViewModel
import java.util.Locale

/** One catalogue item in the list; a tap opens it for editing. */
@Composable
fun ItemListRow(item: ItemEntity, onEdit: (Long) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onEdit(item.id) }) {
        Row(modifier = Modifier.padding(12.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall)
                // A null code, sku or group is left out, and neaktivan is added only for an
                // inactive item. Code A1 with no sku in group Piće shows "A1 · Piće".
                Text(
                    listOfNotNull(item.code, item.sku, item.groupName, if (item.isActive) null else "neaktivan").joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The price always shows two decimals with a dot, followed by the unit.
            Text(String.format(Locale.US, "%.2f %s", item.unitPrice, item.unit))
        }
    }
}

/** The group filter: "Sve" or one group; choosing closes the menu. */
@Composable
fun ExposedDropdownMenuBoxScope.groupDropdownMenu(
    selectedGroupName: String,
    expanded: MutableState<Boolean>,
    viewModel: ItemViewModel,
    groups: List<ItemGroupEntity>
) {
    // A read-only anchor: the field shows the caller's selectedGroupName and cannot be typed into.
    OutlinedTextField(
        value = selectedGroupName,
        onValueChange = {},
        readOnly = true,
        label = { Text("Grupa") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Sve clears the filter by passing null to setGroup; every other entry passes its group's
        // id.
        DropdownMenuItem(text = { Text("Sve") }, onClick = { viewModel.setGroup(null); expanded.value = false })
        groups.forEach { group ->
            DropdownMenuItem(text = { Text(group.name) }, onClick = { viewModel.setGroup(group.id); expanded.value = false })
        }
    }
}

@Composable
internal fun ItemGroupTrailingIcon(expanded: MutableState<Boolean>) =
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)

/** The group menu of the item form: choosing a group sets its id, name and the field's text. */
@Composable
internal fun ItemGroupMenuItems(
    groups: State<List<ItemGroupEntity>>,
    groupId: MutableState<Long?>,
    groupName: MutableState<String?>,
    groupText: MutableState<String>,
    groupExpanded: MutableState<Boolean>
) {
    // All three states are set together so the id, the stored name and the visible text stay in
    // step. groups is read from State, so the menu follows changes to the group list.
    groups.value.forEach { group ->
        DropdownMenuItem(
            text = { Text(group.name) },
            onClick = {
                groupId.value = group.id
                groupName.value = group.name
                groupText.value = group.name
                groupExpanded.value = false
            }
        )
    }
}
