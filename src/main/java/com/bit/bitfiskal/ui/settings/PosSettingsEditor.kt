/*
 * Edits the POS grid as in-memory drafts. The screen copies the incoming groups and buttons into
 * snapshot lists, sorted by the order comparators. Every add, hide, move, recolour and icon change
 * alters only those lists until the top bar hands them to onSaveGroups and onSaveButtons. Entries
 * are changed by assigning copies into the lists, so the snapshot lists register the change and
 * recompose their readers. moveEntry and replaceButton are the shared list operations, and the
 * normalize functions turn list position into orderIndex.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity

/** Button colours offered in the POS grid editor (ARGB). */
internal val posButtonColors = listOf(0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00, 0xFF8E24AA, 0xFF546E7A)
/**
 * These are the offered icon keys. The chosen key is stored as the button's iconName, and the icon
 * picker grid has one cell per key.
 */
internal val posIconKeys = listOf("restaurant", "coffee", "icecream", "shopping", "bar", "tea", "beer", "cake", "food", "drink", "pizza", "water")

/**
 * The POS grid editor: the groups and, for the selected group, its item buttons, edited as drafts
 * and saved together through onSaveGroups / onSaveButtons.
 */
@Composable
fun PosSettingsScreen(
    groups: List<ItemGroupEntity>,
    buttons: List<PosGridButtonEntity>,
    items: List<ItemEntity>,
    selectedGroupId: Long,
    onSelectGroup: (Long) -> Unit,
    onSaveGroups: suspend (List<ItemGroupEntity>) -> Unit,
    onSaveButtons: suspend (Long, List<PosGridButtonEntity>) -> Unit,
    onBack: () -> Unit
) {
    // The drafts start empty, so the first frame shows no groups or buttons until the effects
    // below fill them.
    val draftGroups = remember { mutableStateListOf<ItemGroupEntity>() }
    val draftButtons = remember { mutableStateListOf<PosGridButtonEntity>() }
    // Whenever a new groups list arrives (compared by equality), the draft is replaced with it,
    // sorted. This discards any unsaved group edits, and the next line does the same for buttons.
    LaunchedEffect(groups) { draftGroups.clear(); draftGroups.addAll(groups.sortedWith(ItemGroupOrderComparator())) }
    LaunchedEffect(buttons) { draftButtons.clear(); draftButtons.addAll(buttons.sortedWith(PosGridButtonOrderComparator())) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val showAddItemSheet = remember { mutableStateOf(false) }
    val colorTarget = remember { mutableStateOf<PosGridButtonEntity?>(null) }
    val iconTarget = remember { mutableStateOf<PosGridButtonEntity?>(null) }
    // The selected id is kept only if some draft group has it. Otherwise the first draft group is
    // used, or 0L when there are no groups. For example, selectedGroupId 7 with draft ids [3, 5]
    // resolves to 3.
    val resolvedSelectedGroupId = selectedGroupId.takeIf { id -> draftGroups.any { it.id == id } } ?: draftGroups.firstOrNull()?.id ?: 0L

    Scaffold(
        topBar = {
            PosSettingsTopBar(
                onBack, draftGroups, groups, draftButtons, buttons, scope, resolvedSelectedGroupId,
                onSaveGroups, onSaveButtons, isSaving, snackbar
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
            // The call yields a lambda, which is then invoked with this BoxWithConstraints scope
            // as its argument. The item index is rebuilt on each recomposition, and for duplicate
            // item ids the last item wins.
            PosSettingsBoxContent(
                draftGroups, resolvedSelectedGroupId, onSelectGroup, draftButtons, items.associateBy { it.id },
                showAddItemSheet, colorTarget, iconTarget
            )(this)
        }
    }

    // The add dialog stays open after each pick and closes only through Zatvori or dismissal.
    if (showAddItemSheet.value) {
        AlertDialog(
            onDismissRequest = { showAddItemSheet.value = false },
            confirmButton = { TextButton(onClick = { showAddItemSheet.value = false }) { Text("Zatvori") } },
            title = { Text("Dodaj artikal u grupu") },
            text = {
                LazyColumn {
                    // Only items with no button anywhere in the draft are offered, so an item
                    // can't get a second button. After a tap the list recomputes and that item
                    // disappears.
                    itemsIndexed(items.filter { item -> draftButtons.none { it.itemId == item.id } }) { _, item ->
                        Text(
                            item.name,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The new button is built from the resolved group id, the item id
                                // and the current draft size, then appended at the end of the
                                // draft.
                                draftButtons.add(PosGridButtonEntity(resolvedSelectedGroupId, item.id, draftButtons.size))
                            }.padding(8.dp)
                        )
                    }
                }
            }
        )
    }
    // A non-null target opens the colour dialog. Picking a colour replaces the matching draft
    // button with a copy stamped with the current time, then closes the dialog.
    colorTarget.value?.let { target ->
        PickerDialog("Boja dugmeta", onDismiss = { colorTarget.value = null }) {
            posButtonColors.forEach { argb ->
                Row(Modifier.size(40.dp).background(Color(argb), CircleShape).clickable {
                    // replaceButton locates the entry by group and item rather than by equality,
                    // so the target captured when the dialog opened still finds its entry.
                    replaceButton(draftButtons, target.copy(colorArgb = argb, updatedAtEpochMillis = System.currentTimeMillis()))
                    colorTarget.value = null
                }) {}
            }
        }
    }
    iconTarget.value?.let { target ->
        PickerDialog("Ikona dugmeta", onDismiss = { iconTarget.value = null }) {
            // The grid uses four fixed columns and is placed inside PickerDialog's Row.
            LazyVerticalGrid(columns = GridCells.Fixed(4)) {
                // The cell count equals the number of keys. IconPickerItemContent returns a lambda
                // that is invoked with the item scope and the cell index.
                items(posIconKeys.size) { index ->
                    IconPickerItemContent(posIconKeys) { key ->
                        replaceButton(draftButtons, target.copy(iconName = key, updatedAtEpochMillis = System.currentTimeMillis()))
                        iconTarget.value = null
                    }(this, index)
                }
            }
        }
    }
}

@Composable
private fun PickerDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Odustani") } },
        title = { Text(title) },
        text = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() } }
    )
}

/** The groups as drafts: select one, add one, hide one, or move it. */
@Composable
internal fun GroupsEditorPane(
    draftGroups: SnapshotStateList<ItemGroupEntity>,
    selectedGroupId: Long,
    onSelectGroup: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The new group name is remembered but not saveable, so it is lost on configuration change.
    var newName by remember { mutableStateOf("") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("Nova grupa") }, singleLine = true, modifier = Modifier.weight(1f))
            // A name is added only if it is non-empty after trimming and no draft group already
            // uses it, ignoring case. For example, " bar " is refused when "Bar" exists.
            Button(onClick = {
                val name = newName.trim()
                if (name.isNotEmpty() && draftGroups.none { it.name.equals(name, ignoreCase = true) }) {
                    // The current epoch millis becomes the group's id, its timestamp and the new
                    // selection. Its orderIndex is the current draft size, which places it last.
                    val now = System.currentTimeMillis()
                    draftGroups.add(ItemGroupEntity(id = now, name = name, isVisible = true, orderIndex = draftGroups.size, updatedAtEpochMillis = now))
                    onSelectGroup(now)
                    newName = ""
                }
            }) { Text("Dodaj") }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by group id, so Compose keeps each row's state attached to its group
            // when groups are moved.
            itemsIndexed(draftGroups, key = { _, g -> g.id }) { index, group ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onSelectGroup(group.id) }) {
                    Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            group.name,
                            modifier = Modifier.weight(1f),
                            color = if (group.id == selectedGroupId) MaterialTheme.colorScheme.primary else Color.Unspecified
                        )
                        // Toggling assigns a copy at the row's index, which the snapshot list
                        // reports as a change.
                        Switch(checked = group.isVisible, onCheckedChange = { draftGroups[index] = group.copy(isVisible = it) })
                        // moveEntry ignores targets outside the list, so Up on the first group and
                        // Down on the last group do nothing.
                        IconButton(onClick = { moveEntry(draftGroups, group, -1) }) { Icon(Icons.Filled.KeyboardArrowUp, "Gore") }
                        IconButton(onClick = { moveEntry(draftGroups, group, 1) }) { Icon(Icons.Filled.KeyboardArrowDown, "Dolje") }
                    }
                }
            }
        }
    }
}

/** The selected group's buttons, with an add action. */
@Composable
internal fun ButtonsEditorPane(
    selectedGroupId: Long,
    selectedGroupName: String?,
    draftButtons: SnapshotStateList<PosGridButtonEntity>,
    idIndex: Map<Long, ItemEntity>,
    onAddClicked: () -> Unit,
    onMoveUp: (PosGridButtonEntity) -> Unit,
    onMoveDown: (PosGridButtonEntity) -> Unit,
    onToggleEnabled: (PosGridButtonEntity, Boolean) -> Unit,
    onDelete: (PosGridButtonEntity) -> Unit,
    onOpenColorPicker: (PosGridButtonEntity) -> Unit,
    onOpenIconPicker: (PosGridButtonEntity) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(selectedGroupName ?: "Nema grupe", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Adding is disabled at 0L, the id PosSettingsScreen resolves to when there are no
            // groups.
            Button(onClick = onAddClicked, enabled = selectedGroupId != 0L) { Text("Dodaj dugme") }
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The pane content is a lambda that is invoked with this box's BoxWithConstraints
            // scope.
            ButtonsEditorPaneBoxContent(
                draftButtons, idIndex, onMoveUp, onMoveDown, onToggleEnabled, onDelete, onOpenColorPicker, onOpenIconPicker
            )(this)
        }
    }
}

/** One button of the grid editor with its actions. */
@Composable
internal fun ButtonEditorTile(
    button: PosGridButtonEntity,
    item: ItemEntity?,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleVisible: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onColor: () -> Unit,
    onIcon: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A button without colorArgb shows a dot in the theme's surfaceVariant colour.
                Row(Modifier.size(16.dp).background(button.colorArgb?.let { Color(it) } ?: MaterialTheme.colorScheme.surfaceVariant, CircleShape)) {}
                // When the item is missing from the index, the tile shows "#" followed by the item
                // id.
                Text(item?.name ?: "#${button.itemId}", modifier = Modifier.weight(1f).padding(start = 6.dp))
                Switch(checked = button.isVisible, onCheckedChange = onToggleVisible)
            }
            // Wraps, so each action keeps its room on a narrow tile.
            FlowRow {
                IconButton(onClick = onMoveUp) { Icon(Icons.Filled.KeyboardArrowUp, "Gore") }
                IconButton(onClick = onMoveDown) { Icon(Icons.Filled.KeyboardArrowDown, "Dolje") }
                TextButton(onClick = onColor) { Text("Boja") }
                TextButton(onClick = onIcon) { Text("Ikona") }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Obriši") }
            }
        }
    }
}

/**
 * This is moveEntry applied to buttons. Being internal, it lets other files in the module reach
 * the private helper.
 */
internal fun moveButton(list: SnapshotStateList<PosGridButtonEntity>, button: PosGridButtonEntity, step: Int) =
    moveEntry(list, button, step)

/** Puts the changed button where the one with the same group and item stood. */
internal fun replaceButton(list: SnapshotStateList<PosGridButtonEntity>, button: PosGridButtonEntity) {
    // The search matches by groupId and itemId, so an edited copy still finds the entry it came
    // from. Only the first match is replaced, and when none matches the change is dropped.
    val index = list.indexOfFirst { it.groupId == button.groupId && it.itemId == button.itemId }
    if (index >= 0) list[index] = button
}

private fun <T> moveEntry(list: SnapshotStateList<T>, entry: T, step: Int) {
    // indexOf compares by equals, so the entry must equal one in the list. For example, moving
    // index 2 by -1 removes it and reinserts it at 1, swapping it with its neighbour.
    val from = list.indexOf(entry)
    val to = from + step
    // A missing entry or a target outside the list leaves the list unchanged.
    if (from < 0 || to !in list.indices) return
    // The entry is removed before it is inserted. Since the target is only one step away, it is
    // still a valid insert position after the removal.
    list.add(to, list.removeAt(from))
}

/** Each group's position in the draft becomes its orderIndex. */
internal fun normalizeGroupOrder(groups: SnapshotStateList<ItemGroupEntity>) {
    // Only groups whose orderIndex differs are replaced, and updatedAtEpochMillis is left
    // untouched. For example, orders [2, 0, 1] in list order become [0, 1, 2].
    for (i in groups.indices) if (groups[i].orderIndex != i) groups[i] = groups[i].copy(orderIndex = i)
}

/** Each button's position becomes its orderIndex, and every button belongs to [groupId]. */
internal fun normalizeButtonOrder(buttons: SnapshotStateList<PosGridButtonEntity>, groupId: Long) {
    // Unlike the group version, every button is replaced, and any button carrying a different
    // groupId is reassigned to groupId.
    for (i in buttons.indices) buttons[i] = buttons[i].copy(orderIndex = i, groupId = groupId)
}
