/*
 * Shows the edit screen for an existing item, reading its id from the back stack entry and going
 * back to the item list.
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

internal class ItemEditComposable(
    private val app: App,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Scoped to this back stack entry under a NavHost, so each item destination gets its own
        // instance.
        val vm: ItemViewModel = viewModel(factory = app.itemViewModelFactory)
        // Null only when the entry has no arguments; a missing key yields 0.
        val itemId = backStackEntry.arguments?.getLong("itemId")
        val toList = remember(navController) { {
            navController.navigate("items_list") {
                launchSingleTop = true
                popUpTo("items_list") { inclusive = false }
            }
        } }
        ItemEditScreen(
            viewModel = vm,
            itemId = itemId,
            onBack = toList
        )
    }
}
