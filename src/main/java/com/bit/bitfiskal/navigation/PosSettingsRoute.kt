/*
 * Edits the POS grid. It collects the groups, the active items and the buttons of the selected
 * group from repositories, and it keeps the selected group as local state. It hands the data to
 * the settings screen along with callbacks that save through the app.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.ui.settings.PosSettingsScreen

/** Postavke POS mreže: grupe, gumbi odabrane grupe i aktivni artikli. */
internal class PosSettingsRoute(
    private val app: App,
    private val navController: NavHostController,
) : ComposableFun<AnimatedContentScope> {
    @Composable
    override operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Groups and items start as empty lists until their flows first emit, so the screen
        // briefly draws with nothing in it.
        val groups = app.posRepository.observeAllGroups()
            .collectAsState(initial = emptyList())
            .value
        val items = app.itemRepository.observeActiveItems()
            .collectAsState(initial = emptyList())
            .value
        // Odabir se vraća na prvu grupu kad se popis grupa promijeni.
        var selectedGroupId by remember(groups) { mutableStateOf(groups.firstOrNull()?.id ?: 0L) }
        // The buttons flow is requested again for the current selectedGroupId, so the buttons
        // follow whichever group is selected. With no groups the id is 0L.
        val buttons = app.posRepository.observeAllButtonsForGroup(selectedGroupId)
            .collectAsState(initial = emptyList())
            .value

        // Picking a group only changes local state, which resets to the first group whenever the
        // group list changes. Saving groups or buttons goes through the app-level helpers with the
        // given group id.
        PosSettingsScreen(
            groups = groups,
            buttons = buttons,
            items = items,
            selectedGroupId = selectedGroupId,
            onSelectGroup = { selectedGroupId = it },
            onSaveGroups = { list -> appNavSaveGroups(app, list) },
            onSaveButtons = { groupId, list -> appNavReplaceButtons(app, groupId, list) },
            onBack = { navController.popBackStack() },
        )
    }
}
