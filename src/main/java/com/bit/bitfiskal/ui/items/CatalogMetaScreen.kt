/*
 * Shows a two-tab editor for item groups and units of measure, reading both lists and a one-shot
 * message from CatalogMetaViewModel as state flows. The selected tab decides which list is
 * composed and what kind of draft the floating button builds. Editing a row or adding a new one
 * stores an entity in editingGroup or editingUnit, then raises a flag that composes the matching
 * dialog seeded from it. The dialog's save goes to the view model with a lambda that hides the
 * dialog, so the dialog stays open until the view model calls that lambda. Messages appear as a
 * snackbar and are then cleared on the view model.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.presentation.CatalogMetaViewModel

/**
 * Stateless about data: every list change goes through the view model, and this function only
 * keeps UI state such as the tab, the dialog flags and the entity being edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogMetaScreen(
    viewModel: CatalogMetaViewModel,
    onBack: () -> Unit
) {
    // collectAsState recomposes the screen on every new emission, so moves, toggles and deletes
    // show up without any local copy of the lists.
    val groups by viewModel.groups.collectAsState()
    val units by viewModel.units.collectAsState()
    val message by viewModel.message.collectAsState()
    // Remembered so the same snackbar host survives recomposition; a new one each time would drop
    // a snackbar that is still showing.
    val snack = remember { SnackbarHostState() }

    // Its ordinal feeds selectedTabIndex below, so the enum's constant order has to match the
    // order of the Tab calls: GROUPS first, UNITS second.
    var selectedTab by remember { mutableStateOf(CatalogMetaTab.GROUPS) }

    var showGroupDialog by remember { mutableStateOf(false) }
    var showUnitDialog by remember { mutableStateOf(false) }

    // Holds the entity the group dialog starts from; it is not reset on dismiss, and the next add
    // or edit overwrites it before the dialog opens again.
    var editingGroup by remember { mutableStateOf<ItemGroupEntity?>(null) }
    var editingUnit by remember { mutableStateOf<UnitOfMeasureEntity?>(null) }

    // Keyed on the message, so it runs again only when the text changes. showSnackbar suspends
    // until the snackbar goes away, and clearMessage is called only after that.
    LaunchedEffect(message) {
        if (!message.isNullOrBlank()) {
            // A property read through a delegate gets no smart cast, so the null check above does
            // not carry over without the !! here.
            snack.showSnackbar(message!!)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Šifrarnici za artikle") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    if (selectedTab == CatalogMetaTab.GROUPS) {
                        // The draft has id 0L, an empty name and is visible. Its orderIndex is one
                        // past the current maximum, for example indexes 0, 1, 4 give 5; an empty
                        // list gives 0. The dialog gets this non-null draft, so saving passes 0L
                        // as the id.
                        editingGroup = ItemGroupEntity(
                            0L,
                            name = "",
                            isVisible = true,
                            orderIndex = groups.maxOfOrNull { it.orderIndex }?.plus(1) ?: 0,
                            0L
                        )
                        showGroupDialog = true
                    } else {
                        // Same pattern for units: id 0L, empty code and name, active, with
                        // orderIndex one past the largest current unit index, or 0 when there are
                        // no units.
                        editingUnit = UnitOfMeasureEntity(
                            0L,
                            code = "",
                            name = "",
                            orderIndex = units.maxOfOrNull { it.orderIndex }?.plus(1) ?: 0,
                            isActive = true,
                            0L
                        )
                        showUnitDialog = true
                    }
                }
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Dodaj"
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(12.dp)
        ) {
            // The index comes from the enum ordinal, so GROUPS selects the first tab and UNITS the
            // second.
            TabRow(
                selectedTabIndex = selectedTab.ordinal
            ) {
                Tab(
                    selected = selectedTab == CatalogMetaTab.GROUPS,
                    onClick = { selectedTab = CatalogMetaTab.GROUPS },
                    text = { Text("Grupe artikala") }
                )
                Tab(
                    selected = selectedTab == CatalogMetaTab.UNITS,
                    onClick = { selectedTab = CatalogMetaTab.UNITS },
                    text = { Text("Jedinice mjere") }
                )
            }

            Spacer(Modifier.height(8.dp))

            // Only the selected list is composed. Switching tabs drops the other section's UI
            // state but not the view model data.
            if (selectedTab == CatalogMetaTab.GROUPS) {
                // Each callback passes the chosen entity straight to the view model. Editing does
                // not touch the view model until the dialog saves.
                GroupsSection(
                    groups = groups,
                    onToggleVisible = { viewModel.toggleGroupVisible(it) },
                    onMoveUp = { viewModel.moveGroupUp(it) },
                    onMoveDown = { viewModel.moveGroupDown(it) },
                    onEdit = {
                        editingGroup = it
                        showGroupDialog = true
                    },
                    onDelete = { viewModel.deleteGroup(it) }
                )
            } else {
                UnitsSection(
                    units = units,
                    onToggleActive = { viewModel.toggleUnitActive(it) },
                    onMoveUp = { viewModel.moveUnitUp(it) },
                    onMoveDown = { viewModel.moveUnitDown(it) },
                    onEdit = {
                        editingUnit = it
                        showUnitDialog = true
                    },
                    onDelete = { viewModel.deleteUnit(it) }
                )
            }
        }
    }

    // The dialog is in composition only while the flag is true. Hiding it discards its remembered
    // field values, so reopening starts again from editingGroup.
    if (showGroupDialog) {
        GroupEditDialog(
            initial = editingGroup,
            onDismiss = { showGroupDialog = false },
            onSave = { id, name, orderIndex, visible ->
                viewModel.saveGroup(id, name, orderIndex, visible) {
                    showGroupDialog = false
                }
            }
        )
    }

    if (showUnitDialog) {
        UnitEditDialog(
            initial = editingUnit,
            onDismiss = { showUnitDialog = false },
            onSave = { id, code, name, orderIndex, extra ->
                viewModel.saveUnit(id, code, name, orderIndex, extra) {
                    showUnitDialog = false
                }
            }
        )
    }
}

@Composable
private fun GroupEditDialog(
    initial: ItemGroupEntity?,
    onDismiss: () -> Unit,
    onSave: (Long?, String, Int, Boolean) -> Unit
) {
    // Keyed on initial, so passing a different entity resets the fields. Without an entity, each
    // field starts empty or visible.
    var name by remember(initial) { mutableStateOf(initial?.name ?: "") }
    // The order index is kept as text so the field can be empty while the user types.
    var orderIndex by remember(initial) { mutableStateOf(initial?.orderIndex?.toString() ?: "") }
    var visible by remember(initial) { mutableStateOf(initial?.isVisible ?: true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    initial?.id,
                    name.trim(),
                    orderIndex.toIntOrNull() ?: 0,
                    visible
                )
            }) {
                Text("Spremi")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Odustani") }
        },
        title = {
            Text(
                if (initial == null) "Nova grupa" else "Izmjena grupe"
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Naziv grupe") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(8.dp))

                OutlinedTextField(
                    value = orderIndex,
                    onValueChange = { new -> orderIndex = new.filter { it.isDigit() } },
                    label = { Text("Order index") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    )
                )

                Spacer(Modifier.height(8.dp))

                Row {
                    // The checkbox edits only local state; nothing reaches the view model until
                    // Spremi is pressed.
                    Checkbox(
                        checked = visible,
                        onCheckedChange = { visible = it }
                    )
                    Text("Vidljiva u filterima")
                }
            }
        }
    )
}

@Composable
private fun UnitEditDialog(
    initial: UnitOfMeasureEntity?,
    onDismiss: () -> Unit,
    onSave: (Long?, String, String, Int, String?) -> Unit
) {
    // Same keyed reset as the group dialog: all three fields come from initial, or start empty
    // when it is null.
    var code by remember(initial) { mutableStateOf(initial?.code ?: "") }
    var name by remember(initial) { mutableStateOf(initial?.name ?: "") }
    var orderIndex by remember(initial) { mutableStateOf(initial?.orderIndex?.toString() ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    initial?.id,
                    code.trim(),
                    name.trim(),
                    orderIndex.toIntOrNull() ?: 0,
                    initial?.code
                )
            }) {
                Text("Spremi")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Odustani") }
        },
        title = {
            Text(
                if (initial == null) "Nova jedinica mjere" else "Izmjena jedinice mjere"
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Šifra / skraćenica (KOM, KOM1, KG...)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(8.dp))

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Puni naziv") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(8.dp))

                OutlinedTextField(
                    value = orderIndex,
                    onValueChange = { new -> orderIndex = new.filter { it.isDigit() } },
                    label = { Text("Order index") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    )
                )
            }
        }
    )
}
