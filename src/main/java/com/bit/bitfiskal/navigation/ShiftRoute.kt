/*
 * Opens the shift screen behind the operator gate. It takes its view model from the app's factory
 * and pops the route on back.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.ShiftViewModel
import com.bit.bitfiskal.ui.operator.OperatorGate
import com.bit.bitfiskal.ui.shift.ShiftScreen

/** Smjena — zahtijeva prijavljenog operatera. */
internal class ShiftRoute(
    private val app: App,
    private val navController: NavHostController,
) : ComposableFun<AnimatedContentScope> {
    @Composable
    override operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The model is obtained outside the gate, on every composition of this route whether or
        // not the gate shows its content. It is scoped to this back stack entry.
        val model: ShiftViewModel = viewModel(factory = app.shiftViewModelFactory)
        // Only the content lambda is gated. The model above already exists.
        OperatorGate {
            ShiftScreen(
                viewModel = model,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
