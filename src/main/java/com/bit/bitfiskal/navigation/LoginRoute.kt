/*
 * This route builds the login view model from the app's factory and passes the login screen a
 * callback that opens menu as the only back-stack entry.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.LoginViewModel
import com.bit.bitfiskal.ui.auth.LoginScreen

@Composable
internal fun LoginRoute(app: App, navController: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val vm: LoginViewModel = viewModel(factory = app.loginViewModelFactory)
    val toMenu = remember(navController) {
        {
            navController.navigate("menu") {
                // Because the whole stack is cleared, pressing back from menu cannot return to
                // login.
                popUpTo(0) // očisti cijeli back stack
            }
        }
    }
    LoginScreen(vm, onNavigate = toMenu)
}
