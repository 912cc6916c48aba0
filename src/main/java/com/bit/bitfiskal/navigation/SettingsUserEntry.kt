/*
 * Renders the user settings destination, getting a CompanyProfileViewModel through the App's
 * factory and passing it to SettingsUserScreen, whose back action pops the navigation stack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.CompanyProfileViewModel
import com.bit.bitfiskal.ui.settings.SettingsUserScreen

/**
 * Pantalla de ajustes de usuario con el perfil de empresa.
 */
internal class SettingsUserEntry(
    private val app: App,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() resolves against the current ViewModelStoreOwner, so the factory creates the
        // instance only once per owner and recompositions reuse it.
        val companyVm: CompanyProfileViewModel = viewModel(factory = app.companyProfileViewModelFactory)
        SettingsUserScreen(
            viewModel = companyVm,
            onBack = { navController.popBackStack() }
        )
    }
}
