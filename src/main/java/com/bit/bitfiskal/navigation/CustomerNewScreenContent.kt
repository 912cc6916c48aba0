/*
 * Opens the customer edit screen with a null customer id, where the edit route passes one from its
 * arguments, and returns to the list when done.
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
fun AnimatedContentScope.CustomerNewScreenContent(
    navController: NavHostController,
    app: App,
    backStackEntry: NavBackStackEntry
) {
    val customerViewModel = remember { CustomerViewModel(app.customerRepository) }
    val openCustomersList: () -> Unit = remember(navController) {
        {
            // Navigating to the list instead of popping keeps a single list entry. popUpTo stops
            // at an existing list entry without removing it, and launchSingleTop reuses that entry
            // instead of pushing a copy.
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
        customerId = null,
        onBack = openCustomersList
    )
}
