/*
 * Shows the fiscal preview destination for one invoice. It takes the invoiceUuid argument from the
 * back stack entry and looks it up in the invoice list view model's current invoices. If no
 * invoice matches, a not-found screen is shown. Otherwise the preview screen is rendered inside
 * OperatorGate, and back pops the navigation stack in both cases.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.ui.invoice.FiscalInvoicePreviewScreen
import com.bit.bitfiskal.ui.operator.OperatorGate

internal class FiscalPreviewRoute(private val app: App, private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The view model is taken from the current ViewModelStoreOwner, which navigation compose
        // provides per back stack entry.
        val listViewModel: InvoiceListViewModel = viewModel(factory = app.invoiceListViewModelFactory)

        val invoiceUuid = backStackEntry.arguments?.getString("invoiceUuid").orEmpty()
        // This recomposes on each emission, so a not-found screen gives way to the preview once
        // the list contains the invoice.
        val invoice = listViewModel.invoices.collectAsState().value.firstOrNull { it.invoiceUuid == invoiceUuid }

        if (invoice == null) {
            val onBack = remember<() -> Unit>(navController) {
                { navController.popBackStack() }
            }
            InvoiceDetailsNotFoundScreen(onBackClick = onBack)
            // Returning early keeps OperatorGate and the preview out of composition while no
            // invoice matches.
            return
        }

        OperatorGate {
            val onBack = remember<() -> Unit>(navController) {
                { navController.popBackStack() }
            }

            FiscalInvoicePreviewScreen(invoice = invoice, onBackClick = onBack)
        }
    }
}
