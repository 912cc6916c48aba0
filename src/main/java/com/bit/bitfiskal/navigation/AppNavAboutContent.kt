/*
 * Shows the about screen as a navigation destination, and its back action pops one entry off the
 * navigation back stack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.AppNavAboutContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
            // backStackEntry je dostupan u scope-u
            AboutScreen(onBack = { navController.popBackStack() })
        }
