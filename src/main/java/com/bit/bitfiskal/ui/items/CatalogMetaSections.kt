/*
 * Draws the rows of the catalogue's groups and units tabs, all through one private MetaRow card.
 * GroupsSection and UnitsSection list each entry with a visibility or active switch, move arrows,
 * edit and delete, and pass each action back with the entity or, for delete, its id.
 * CatalogGroupItem and CatalogUnitItem build a shorter row with only edit and delete, sending
 * those taps through the CatalogMeta click helpers together with the view model and the dialog
 * states.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.presentation.CatalogMetaViewModel

// The rows of the groups and units tabs of the catalogue screen.

@Composable
fun GroupsSection(
    groups: List<ItemGroupEntity>,
    onToggleVisible: (ItemGroupEntity) -> Unit,
    onMoveUp: (ItemGroupEntity) -> Unit,
    onMoveDown: (ItemGroupEntity) -> Unit,
    onEdit: (ItemGroupEntity) -> Unit,
    onDelete: (Long) -> Unit
) {
    // Rows are keyed by group id, so a moved row keeps its identity when the order changes; ids
    // must be unique in the list.
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The switch ignores the new Boolean and passes the group as it was drawn, so the caller
        // flips isVisible itself.
        items(groups, key = { it.id }) { group ->
            MetaRow(
                title = group.name,
                subtitle = if (group.isVisible) "Vidljiva" else "Skrivena",
                checked = group.isVisible,
                onCheckedChange = { onToggleVisible(group) },
                onMoveUp = { onMoveUp(group) },
                onMoveDown = { onMoveDown(group) },
                onEdit = { onEdit(group) },
                onDelete = { onDelete(group.id) }
            )
        }
    }
}

@Composable
fun UnitsSection(
    units: List<UnitOfMeasureEntity>,
    onToggleActive: (UnitOfMeasureEntity) -> Unit,
    onMoveUp: (UnitOfMeasureEntity) -> Unit,
    onMoveDown: (UnitOfMeasureEntity) -> Unit,
    onEdit: (UnitOfMeasureEntity) -> Unit,
    onDelete: (Long) -> Unit
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // As with groups, the switch hands over the unit rather than the new value. The title
        // joins name and code, e.g. "Kilogram (kg)".
        items(units, key = { it.id }) { unit ->
            MetaRow(
                title = "${unit.name} (${unit.code})",
                subtitle = if (unit.isActive) "Aktivna" else "Neaktivna",
                checked = unit.isActive,
                onCheckedChange = { onToggleActive(unit) },
                onMoveUp = { onMoveUp(unit) },
                onMoveDown = { onMoveDown(unit) },
                onEdit = { onEdit(unit) },
                onDelete = { onDelete(unit.id) }
            )
        }
    }
}

/**
 * checked and the move callbacks are left out, so MetaRow draws no switch and no arrows for this
 * row.
 */
@Composable
internal fun CatalogGroupItem(
    group: ItemGroupEntity,
    model: CatalogMetaViewModel,
    editingGroup: MutableState<ItemGroupEntity?>,
    showGroupDialog: MutableState<Boolean>
) = MetaRow(
    title = group.name,
    subtitle = if (group.isVisible) "Vidljiva" else "Skrivena",
    onEdit = { CatalogMetaEditGroupClick(group, editingGroup, showGroupDialog) },
    onDelete = { CatalogMetaDeleteGroupClick(model, group) }
)

/**
 * The same shorter row for a unit; edit and delete go through the unit click helpers.
 */
@Composable
internal fun CatalogUnitItem(
    unit: UnitOfMeasureEntity,
    model: CatalogMetaViewModel,
    editingUnit: MutableState<UnitOfMeasureEntity?>,
    showUnitDialog: MutableState<Boolean>
) = MetaRow(
    title = "${unit.name} (${unit.code})",
    subtitle = if (unit.isActive) "Aktivna" else "Neaktivna",
    onEdit = { CatalogMetaEditUnitClick(unit, editingUnit, showUnitDialog) },
    onDelete = { CatalogMetaDeleteUnitClick(model, unit) }
)

@Composable
internal fun GroupEditSaveLabel() = Text("Sačuvaj")

@Composable
internal fun UnitEditSaveLabel() = Text("Sačuvaj")

/**
 * Optional controls are drawn only when given: a null checked hides the switch, and a null move
 * callback hides its arrow. Edit and delete are always shown, in that order, at the right end.
 */
@Composable
private fun MetaRow(
    title: String,
    subtitle: String,
    checked: Boolean? = null,
    onCheckedChange: (Boolean) -> Unit = {},
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            checked?.let { Switch(checked = it, onCheckedChange = onCheckedChange) }
            onMoveUp?.let { IconButton(onClick = it) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Gore") } }
            onMoveDown?.let { IconButton(onClick = it) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Dolje") } }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Izmijeni") }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Obriši") }
        }
    }
}
