/*
 * Lists only corrective invoices: the route takes the list view model from the app's factory and
 * renders the shared list screen inside OperatorGate, with correctiveOnly set. Tapping an invoice
 * opens its details. The new and deposit callbacks are empty, so those actions stay on this
 * screen.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.ui.invoice.InvoiceListScreen
import com.bit.bitfiskal.ui.operator.OperatorGate

class CorrectiveInvoiceListRoute(
    private val app: App,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // It is obtained outside the gate, so the instance is scoped to this back stack entry and
        // kept across recompositions.
        val model: InvoiceListViewModel = viewModel(factory = app.invoiceListViewModelFactory)
        OperatorGate {
            InvoiceListScreen(
                model = model,
                title = "Korektivni računi",
                false,
                correctiveOnly = true,
                onInvoiceClick = { invoice -> navController.navigate("details/${invoice.invoiceUuid}") },
                onNew = {},
                onDeposit = {},
            )
        }
    }
}
