/*
 * Shows the print logo settings screen, gives it the app's provisioning store to read and write,
 * and pops the back stack when that screen calls onBack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.ui.settings.PrintLogoSettingsScreen

@Composable
fun AnimatedContentScope.AppNavPrintLogoContent(
    app: App,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
            PrintLogoSettingsScreen(
                store = app.provisioningStore,
                onBack = { navController.popBackStack() }
            )
        }
