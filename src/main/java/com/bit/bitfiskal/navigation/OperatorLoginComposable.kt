package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.ui.operator.OperatorLoginScreen

// Operator login.
// On success, rebuilds the fiscal service and returns to the previous screen.
internal class OperatorLoginComposable(
    private val app: App,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // Remembered with both app and navController as keys, so the callback is rebuilt if either
        // changes.
        val onSuccess: () -> Unit = remember(app, navController) {
            {
                // rebuild the fiscal runtime (service and factories) for the operator
                app.refreshFiscalRuntime()
                // The runtime is rebuilt before popping, so the previous screen sees the rebuilt
                // service when it resumes.
                navController.popBackStack()
            }
        }

        OperatorLoginScreen(onSuccess = onSuccess)
    }
}
