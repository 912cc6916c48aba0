/*
 * Shows a two-tab screen that lists either item groups or units of measure, chosen by the shared
 * selectedTab state. The lists are read from the given State objects while the screen composes, so
 * a new list value redraws the rows. Each row gets the view model plus the editing and
 * dialog-visibility states, so a row can start an edit through that shared state. The screen keeps
 * no state of its own.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.presentation.CatalogMetaViewModel

@Composable
private fun CatalogMetaScreenContent(
    padding: PaddingValues,
    groups: State<List<ItemGroupEntity>>,
    model: CatalogMetaViewModel,
    units: State<List<UnitOfMeasureEntity>>,
    selectedTab: MutableState<CatalogMetaTab>,
    editingGroup: MutableState<ItemGroupEntity?>,
    showGroupDialog: MutableState<Boolean>,
    editingUnit: MutableState<UnitOfMeasureEntity?>,
    showUnitDialog: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The tab index comes from the enum: GROUPS gives 0 and every other value gives 1, so any
        // further enum value would also highlight tab 1.
        TabRow(selectedTabIndex = if (selectedTab.value == CatalogMetaTab.GROUPS) 0 else 1) { CatalogMetaTabs(selectedTab) }

        // Only the selected tab's list is composed, so switching tabs drops the other LazyColumn,
        // and its remembered scroll position resets.
        when (selectedTab.value) {
            CatalogMetaTab.GROUPS -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The list is read once per pass and indexed by position. Keys are entity ids,
                    // so rows keep their identity when items move, and duplicate ids make
                    // LazyColumn throw.
                    val groupItems = groups.value
                    items(count = groupItems.size, key = { index -> groupItems[index].id }) { index ->
                        CatalogGroupItem(
                            group = groupItems[index],
                            model = model,
                            editingGroup = editingGroup,
                            showGroupDialog = showGroupDialog,
                        )
                    }
                }
            }

            CatalogMetaTab.UNITS -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Units follow the same pattern as groups, keyed by unit id.
                    val unitItems = units.value
                    items(count = unitItems.size, key = { index -> unitItems[index].id }) { index ->
                        CatalogUnitItem(
                            unit = unitItems[index],
                            model = model,
                            editingUnit = editingUnit,
                            showUnitDialog = showUnitDialog,
                        )
                    }
                }
            }
        }
    }
}
