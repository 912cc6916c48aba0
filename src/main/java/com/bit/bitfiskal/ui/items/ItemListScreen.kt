/*
 * Shows a searchable, filterable list of items whose state lives entirely in ItemViewModel flows.
 * The composable collects those flows, and every user change goes back through a view-model
 * setter, so the list shown is whatever the view model emits. Filters are reset once when the
 * screen enters composition. View-model messages appear as snackbars and are then cleared, and
 * navigation goes through the three callbacks.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.presentation.ItemViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemListScreen(
    viewModel: ItemViewModel,
    onBack: () -> Unit,
    onAddNew: () -> Unit,
    onEdit: (Long) -> Unit
) {
    // Each collectAsState call recomposes the screen when its flow emits, so itemList is the view
    // model's current result for the active filters.
    val itemList by viewModel.items.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val query by viewModel.query.collectAsState()
    val onlyActive by viewModel.onlyActive.collectAsState()
    val selectedGroupId by viewModel.selectedGroupId.collectAsState()
    val selectedItemType by viewModel.selectedItemType.collectAsState()
    val message by viewModel.message.collectAsState()
    val snack = androidx.compose.runtime.remember { SnackbarHostState() }
    val groupsExpanded = androidx.compose.runtime.remember { mutableStateOf(false) }

    // The Unit key runs this only when the screen enters composition, not on recomposition, so
    // each visit starts with reset filters.
    LaunchedEffect(Unit) { viewModel.resetListFilters() }
    // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs afterwards.
    // Clearing sets the key back, so a later identical message still restarts the effect. A new
    // message arriving meanwhile cancels the current effect and starts a new one.
    LaunchedEffect(message) {
        val msg = message
        if (!msg.isNullOrBlank()) {
            snack.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    // This falls back to "Sve" both when no group is selected and when the selected id is missing
    // from groups; for example, selectedGroupId 5 with no group of id 5 shows "Sve".
    val selectedGroupName = remember(groups, selectedGroupId) {
        selectedGroupId?.let { groupId -> groups.firstOrNull { g -> g.id == groupId }?.name } ?: "Sve"
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            TopAppBar(
                title = { Text("Artikli") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") }
                },
                actions = {
                    IconButton(onClick = onAddNew) { Icon(Icons.Default.Add, contentDescription = "Dodaj artikl") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The field's value comes back from the query flow, so each keystroke goes through
            // setQuery before it is displayed.
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.setQuery(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pretraga") },
                singleLine = true
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = onlyActive,
                    onClick = { viewModel.setOnlyActive(!onlyActive) },
                    label = { Text("Aktivni") }
                )
                // Tapping the selected type chip passes null, which clears the type filter.
                // Tapping the other chip switches to it: with GOODS selected, tapping Usluge sets
                // SERVICE. At most one type chip is ever selected.
                FilterChip(
                    selected = selectedItemType == "GOODS",
                    onClick = { viewModel.setItemType(if (selectedItemType == "GOODS") null else "GOODS") },
                    label = { Text("Roba") }
                )
                FilterChip(
                    selected = selectedItemType == "SERVICE",
                    onClick = { viewModel.setItemType(if (selectedItemType == "SERVICE") null else "SERVICE") },
                    label = { Text("Usluge") }
                )
            }

            // The expanded state is toggled here and handed, with the view model and groups, to
            // groupDropdownMenu.
            ExposedDropdownMenuBox(
                expanded = groupsExpanded.value,
                onExpandedChange = { groupsExpanded.value = !groupsExpanded.value }
            ) {
                groupDropdownMenu(selectedGroupName, groupsExpanded, viewModel, groups)
            }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Keying rows by id keeps row state attached to the right item as filtering
                // reorders the list. LazyColumn rejects duplicate keys, so ids must be unique.
                items(itemList, key = { it.id }) { item ->
                    ItemListRow(item, onEdit)
                }
            }
        }
    }
}
