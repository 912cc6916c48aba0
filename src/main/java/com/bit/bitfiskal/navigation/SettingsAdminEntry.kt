/*
 * Renders the admin settings destination as a composable function object that takes the animated
 * scope and the back-stack entry, and connects SettingsAdminScreen's callbacks to the navigation
 * controller and to the shared license state.
 */
package com.bit.bitfiskal.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.ui.settings.SettingsAdminScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pantalla de administración: vuelve atrás o recarga el estado de licencia.
 */
internal class SettingsAdminEntry(
    private val navController: NavHostController,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: Context,
    private val licenseState: androidx.compose.runtime.MutableState<LicenseManager.LicenseState?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the back stack; after a license activation, a coroutine on the supplied scope
        // re-reads the license state and stores it, so composables that read that MutableState
        // recompose.
        SettingsAdminScreen(
            onBack = { navController.popBackStack() },
            onLicenseActivated = {
                scope.launch { licenseState.value = LicenseManager.getLicenseState(context) }
            }
        )
    }
}
