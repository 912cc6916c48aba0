package com.bit.bitfiskal.ui.operator

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.bit.bitfiskal.App

@Composable
fun OperatorGate(content: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as App
    var loggedIn by remember { mutableStateOf(app.hasLoggedOperator()) }
    // Without a logged operator the content is never composed; the login screen shows instead.
    if (loggedIn) {
        content()
    } else {
        // After login the fiscal runtime (service and the factories holding it) is rebuilt for the
        // operator.
        OperatorLoginScreen(onSuccess = {
            app.refreshFiscalRuntime()
            loggedIn = true
        })
    }
}
