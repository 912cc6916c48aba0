package com.bit.bitfiskal.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.presentation.ShiftUiState
import com.bit.bitfiskal.presentation.ShiftViewModel
import com.bit.bitfiskal.ui.invoice.InvoiceScreen
import com.bit.bitfiskal.ui.operator.OperatorGate
import com.bit.bitfiskal.ui.shift.ShiftRequiredScreen

/**
 * Chooses between the invoice form and a prompt to open a shift, based on the current shift state.
 */
class ShiftOrInvoiceContent(
    private val navController: NavHostController,
    private val invoiceVm: InvoiceViewModel,
    private val shiftState: State<ShiftUiState>,
) {
    @Composable
    operator fun invoke() {
        // Invoices can only be issued while a shift is open.
        if (shiftState.value.openShift == null) {
            ShiftRequiredScreen(
                onOpenShift = { navController.navigate("shift") },
                onBack = { navController.popBackStack() },
            )
        } else {
            // Going to the list returns to the "list" destination when it is on the back stack,
            // dropping only the screens above it, and opens it otherwise.
            InvoiceScreen(
                invoiceVm,
                onBack = { navController.popBackStack() },
                onGoToList = {
                    navController.navigate("list") {
                        popUpTo("list") { inclusive = false }
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}

/**
 * The `new` route: the sales screen behind the operator gate, or the prompt to open a shift.
 */
@Composable
fun NewInvoiceRoute(app: App, nav: NavHostController) {
    val shiftState = viewModel<ShiftViewModel>(factory = app.shiftViewModelFactory).uiState.collectAsState()
    OperatorGate {
        // Made inside the gate, from the factory the operator's login rebuilt with the fiscal service.
        val invoiceVm: InvoiceViewModel = viewModel(factory = app.invoiceViewModelFactory)
        ShiftOrInvoiceContent(nav, invoiceVm, shiftState)()
    }
}
