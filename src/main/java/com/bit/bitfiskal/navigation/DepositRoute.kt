package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.ui.cash.CashDepositScreen
import com.bit.bitfiskal.ui.operator.OperatorGate

/** Polog gotovine — zahtijeva prijavljenog operatera. */
internal class DepositRoute(
    private val app: App,
    private val navController: NavHostController,
) : ComposableFun<AnimatedContentScope> {
    @Composable
    override operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Deposit screen is only composed inside OperatorGate, which guards it behind a logged-in
        // operator.
        OperatorGate {
            // The view model is scoped to this back stack entry through the app factory, so it
            // outlives recomposition but not popping the route. It is made inside the gate, from
            // the factory the operator's login rebuilt with the fiscal service.
            val model: InvoiceViewModel = viewModel(factory = app.invoiceViewModelFactory)
            // onBack pops one entry. If there is nothing to pop, popBackStack returns false and
            // the screen stays where it is.
            CashDepositScreen(
                viewModel = model,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
