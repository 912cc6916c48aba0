/*
 * Renders the groups and units tabs, both driven by one shared selectedTab state: each tab shows
 * as selected when the state equals its value, and clicking it writes that value back.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CatalogMetaTabs(selectedTab: MutableState<CatalogMetaTab>) {
    Tab(
        selected = selectedTab.value == CatalogMetaTab.GROUPS,
        onClick = { selectedTab.value = CatalogMetaTab.GROUPS },
        text = { Text("Grupe artikala") },
    )
    Tab(
        selected = selectedTab.value == CatalogMetaTab.UNITS,
        onClick = { selectedTab.value = CatalogMetaTab.UNITS },
        text = { Text("Jedinice mjere") },
    )
}
