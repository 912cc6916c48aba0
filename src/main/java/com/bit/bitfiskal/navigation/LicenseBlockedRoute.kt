/*
 * Shows a lock screen once the licence no longer holds. The screen reads a shared, observable
 * licence state and can open the admin settings or close the activity.
 */
package com.bit.bitfiskal.navigation

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.ui.license.LicenseBlockedScreen

/** Zaključavanje kad licenca više ne važi. */
internal class LicenseBlockedRoute(
    private val navController: NavHostController,
    private val activity: Activity?,
    private val licenseState: MutableState<LicenseManager.LicenseState?>,
) : ComposableFun<AnimatedContentScope> {
    @Composable
    override operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // A null licence state is shown as NOT_ACTIVATED, so the screen always gets a concrete
        // state.
        val state = licenseState.value ?: LicenseManager.LicenseState.NOT_ACTIVATED
        // Admin settings go on top of this route. Exit finishes the activity, and does nothing
        // when no activity was passed in.
        LicenseBlockedScreen(
            state = state,
            onOpenAdmin = { navController.navigate("settings_admin") },
            onExitApp = { activity?.finish() },
        )
    }
}
