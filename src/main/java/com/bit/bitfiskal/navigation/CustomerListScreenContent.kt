/*
 * Hosts the customer list and maps its back, add and edit actions to navigation routes.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.CustomerViewModel
import com.bit.bitfiskal.ui.customers.CustomerListScreen

@Composable
fun AnimatedContentScope.CustomerListScreenContent(
    navController: NavHostController,
    app: App,
    backStackEntry: NavBackStackEntry
) {
    // Each screen content remembers its own CustomerViewModel. This instance lives only while the
    // list stays composed, and the edit screens do not share it.
    val customerViewModel = remember { CustomerViewModel(app.customerRepository) }
    val navigateBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    val navigateToNew: () -> Unit = remember(navController) {
        { navController.navigate("customers_new") }
    }
    // The id goes into the route path, so id 42 navigates to customers_edit/42.
    val navigateToEdit: (Long) -> Unit = remember(navController) {
        { customerId -> navController.navigate("customers_edit/$customerId") }
    }
    CustomerListScreen(
        model = customerViewModel,
        onBack = navigateBack,
        onAddNew = navigateToNew,
        onEditCustomer = navigateToEdit
    )
}
