/*
 * Builds the catalog metadata screen for its navigation destination, wiring a view model over the
 * item group, unit of measure and item DAOs and a back action to the menu.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.repository.CatalogMetaRepository
import com.bit.bitfiskal.presentation.CatalogMetaViewModel
import com.bit.bitfiskal.ui.items.CatalogMetaScreen

internal class CatalogMetaComposable(
    private val navController: NavHostController,
    private val app: App
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Kept only by remember, so a new view model and repository are built whenever this
        // destination re-enters composition.
        val vm = remember { CatalogMetaViewModel(CatalogMetaRepository(app.db.itemGroupDao(), app.db.unitOfMeasureDao(), app.db.itemDao())) }
        val onBack = remember(navController) {
            { navController.navigate("menu") { launchSingleTop = true; popUpTo("menu") { inclusive = false } } }
        }
        CatalogMetaScreen(viewModel = vm, onBack = onBack)
    }
}
