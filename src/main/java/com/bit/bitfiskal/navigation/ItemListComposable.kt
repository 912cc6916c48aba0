/*
 * Shows the item list and turns its callbacks into navigation: back to the menu, a new item, or
 * editing a chosen item by id.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.ItemViewModel
import com.bit.bitfiskal.ui.items.ItemListScreen

internal class ItemListComposable(
    private val app: App,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val vm: ItemViewModel = viewModel(factory = app.itemViewModelFactory)
        // Keyed on the controller so the lambda stays the same across recompositions.
        val toMenu = remember(navController) { {
            navController.navigate("menu") {
                launchSingleTop = true
                // Drops entries above the menu and keeps that menu entry rather than pushing
                // another.
                popUpTo("menu") { inclusive = false }
            }
        } }
        val toNew = remember(navController) { { navController.navigate("items_new") } }
        // The id becomes part of the route, so id 42 gives items_edit/42.
        val onEdit: (Long) -> Unit = remember(navController) { { id -> navController.navigate("items_edit/$id") } }
        ItemListScreen(
            viewModel = vm,
            onBack = toMenu,
            onAddNew = toNew,
            onEdit = onEdit
        )
    }
}
