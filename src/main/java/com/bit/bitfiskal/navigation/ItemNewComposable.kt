/*
 * Shows the item edit screen with no item id, for creating an item, and returns to the item list
 * on back.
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
import com.bit.bitfiskal.ui.items.ItemEditScreen

internal class ItemNewComposable(
    private val app: App,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Scoped to this back stack entry under a NavHost, so not shared with the list screen.
        val vm: ItemViewModel = viewModel(factory = app.itemViewModelFactory)
        val toList = remember(navController) { {
            navController.navigate("items_list") {
                launchSingleTop = true
                // Keeps the existing list entry on the stack and removes this screen above it.
                popUpTo("items_list") { inclusive = false }
            }
        } }
        ItemEditScreen(
            viewModel = vm,
            itemId = null,
            onBack = toList
        )
    }
}
