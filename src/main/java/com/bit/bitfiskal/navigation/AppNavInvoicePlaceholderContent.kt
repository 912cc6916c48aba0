/*
 * Fills the invoice destination with a generic placeholder screen whose back action pops one entry
 * off the navigation back stack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.AppNavInvoicePlaceholderContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
            PlaceholderScreen("Ra\u010dun") { navController.popBackStack() }
        }
