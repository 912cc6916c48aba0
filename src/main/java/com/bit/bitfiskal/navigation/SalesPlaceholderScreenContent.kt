/*
 * Shows PlaceholderScreen with a fixed title and a back action that pops the navigation stack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.SalesPlaceholderScreenContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Keyed on navController, so the same lambda is passed on each recomposition unless the
    // controller changes.
    val navigateBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    PlaceholderScreen("Promet i prodaja", navigateBack)
}
