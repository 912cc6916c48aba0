/*
 * Hosts the customer edit screen with the customer id from the navigation arguments, and returns
 * to the customer list when done.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.CustomerViewModel
import com.bit.bitfiskal.ui.customers.CustomerEditScreen

@Composable
fun AnimatedContentScope.CustomerEditScreenContent(
    navController: NavHostController,
    app: App,
    backStackEntry: NavBackStackEntry
) {
    val customerViewModel = remember { CustomerViewModel(app.customerRepository) }
    // This is null only when the entry has no arguments bundle; Bundle.getLong yields 0 if the key
    // is missing.
    val customerId = backStackEntry.arguments?.getLong("customerId")
    val openCustomersList: () -> Unit = remember(navController) {
        {
            // popUpTo removes the entries above an existing list entry but keeps that entry, and
            // launchSingleTop reuses it. So list → edit goes back to one list rather than list →
            // edit → list.
            navController.navigate("customers_list") {
                launchSingleTop = true
                popUpTo("customers_list") {
                    inclusive = false
                }
            }
        }
    }
    CustomerEditScreen(
        viewModel = customerViewModel,
        customerId = customerId,
        onBack = openCustomersList
    )
}
