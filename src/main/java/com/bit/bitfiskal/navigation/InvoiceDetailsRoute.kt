/*
 * Shows the invoice details destination. It resolves invoiceUuid from the route arguments against
 * the invoice list view model. A missing invoice gets the shared not-found screen; a found one is
 * shown inside OperatorGate. The details screen receives the invoice, an InvoiceViewModel and
 * callbacks that pop back or navigate to the fiscal preview and edit routes, both built as prefix
 * plus invoice uuid.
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
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.ui.invoice.InvoiceDetailsScreen
import com.bit.bitfiskal.ui.operator.OperatorGate

internal class InvoiceDetailsRoute(private val app: App, private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val listViewModel: InvoiceListViewModel = viewModel(factory = app.invoiceListViewModelFactory)
        // This is created before the gate check, so it exists even while the not-found branch is
        // shown.
        val invoiceViewModel: InvoiceViewModel = viewModel(factory = app.invoiceViewModelFactory)

        val invoiceUuid = backStackEntry.arguments?.getString("invoiceUuid").orEmpty()
        // The invoice is re-read from the collected list on every recomposition rather than
        // stored, so edits reflected in the list show here.
        val invoice = listViewModel.invoices.collectAsState().value.firstOrNull { it.invoiceUuid == invoiceUuid }

        if (invoice == null) {
            // Keying remember on navController keeps one lambda instance across recompositions
            // until the controller changes.
            val onBack = remember<() -> Unit>(navController) {
                { navController.popBackStack() }
            }
            InvoiceDetailsNotFoundScreen(onBackClick = onBack)
            return
        }

        OperatorGate {
            val onBack = remember<() -> Unit>(navController) {
                { navController.popBackStack() }
            }
            // For example, uuid "abc" navigates to "fiscal_preview/abc", which the preview route
            // reads back as its invoiceUuid argument.
            val onPreview = remember(navController) {
                { uuid: String ->
                    navController.navigate("fiscal_preview/" + uuid)
                }
            }
            // The edit route is built from the passed entity's invoiceUuid, not from this route's
            // argument.
            val onEdit = remember(navController) {
                { inv: InvoiceEntity ->
                    navController.navigate("edit_invoice/" + inv.invoiceUuid)
                }
            }

            InvoiceDetailsScreen(
                invoice = invoice,
                onBack = onBack,
                onPreview = onPreview,
                onEdit = onEdit,
                viewModel = invoiceViewModel
            )
        }
    }
}
