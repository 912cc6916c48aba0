/*
 * Shows the full invoice list inside OperatorGate, using a view model from the app's list factory
 * that is kept per back stack entry. Its callbacks turn list actions into navigation: an invoice
 * opens "details/<uuid>", and the new and deposit actions open the "new" and "deposit"
 * destinations.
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

class InvoiceListRoute(
    private val app: App,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val model: InvoiceListViewModel = viewModel(factory = app.invoiceListViewModelFactory)
        OperatorGate {
            // Title and correctiveOnly are not passed here, so the screen's defaults apply to
            // both.
            InvoiceListScreen(
                model = model,
                onInvoiceClick = { invoice -> navController.navigate("details/${invoice.invoiceUuid}") },
                onNew = { navController.navigate("new") },
                onDeposit = { navController.navigate("deposit") },
            )
        }
    }
}
