package com.bit.bitfiskal.ui.operator

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.bit.bitfiskal.App

@Composable
fun OperatorGate(content: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as App
    // Without a logged operator the content is never composed; the login screen shows instead.
    if (app.hasLoggedOperator()) {
        content()
    } else {
        // After login the fiscal service is rebuilt from provisioning.
        OperatorLoginScreen(onLogin = {
            val svc = app.buildFiscalServiceFromProvisioning()
            app.setFiscalService(svc)
        })
    }
}
