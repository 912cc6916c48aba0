/*
 * This route edits an existing invoice, chosen by the invoiceUuid navigation argument. It finds
 * the invoice among the list view model's collected invoices rather than fetching it separately,
 * then hands the match to the invoice view model for editing. While there is no match it shows a
 * not-found screen whose back action pops the stack. Once there is a match, it shows the invoice
 * screen inside OperatorGate.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.ui.invoice.InvoiceScreen
import com.bit.bitfiskal.ui.operator.OperatorGate

@Composable
internal fun EditInvoiceRoute(
    app: App,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Dohvati ViewModele
    val invoiceVm: InvoiceViewModel =
        viewModel(factory = app.invoiceViewModelFactory)
    val listVm: InvoiceListViewModel =
        viewModel(factory = app.invoiceListViewModelFactory)

    // Parsiraj invoiceUuid iz rute
    val invoiceUuid = backStackEntry.arguments?.getString("invoiceUuid") ?: ""

    // Dohvati entitet iz liste
    val invoices by listVm.invoices.collectAsState()
    // This is recomputed on each invoices emission, so an invoice that arrives after the first
    // composition switches the screen from not-found to editing.
    val entity = invoices.firstOrNull { it.invoiceUuid == invoiceUuid }

    // Učitaj u InvoiceViewModel kad je entitet dostupan (prati po id-u)
    LaunchedEffect(entity?.id) {
        entity?.let { e -> invoiceVm.loadInvoiceForEdit(e) }
    }

    // UI stanja
    if (entity == null) {
        // Friendly "not found"
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        InvoiceDetailsNotFoundScreen(onBack)
    } else {
        OperatorGate {
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            val onNavigate = remember(navController) {
                {
                    // Returns to the existing list entry, popping what is above it and reusing
                    // that entry instead of stacking a second copy.
                    navController.navigate("list") {
                        popUpTo("list") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            }
            InvoiceScreen(
                viewModel = invoiceVm,
                onBack = onBack,
                onGoToList = onNavigate
            )
        }
    }
}
