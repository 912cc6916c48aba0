/*
 * Admin settings screen: it reads the license state and expiry once on entry and offers refresh,
 * license clearing and backup in a row of buttons. The remaining controls are left to
 * SettingsAdminScreenContent, which gets the same MutableState holders, so both sides read and
 * write one set of state. License states read after the first are reported through
 * onLicenseActivated. A flag set by the content switches the whole screen to the fiscal queue
 * admin screen, and three dialogs are drawn after the Scaffold, on top of it.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bit.bitfiskal.App
import com.bit.bitfiskal.R
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.presentation.FiscalQueueAdminViewModel
import com.bit.bitfiskal.ui.admin.FiscalQueueAdminScreen
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

@Composable
fun SettingsAdminScreen(
    onBack: () -> Unit,
    onLicenseActivated: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cast assumes the application object is App and throws ClassCastException otherwise.
    val app = context.applicationContext as App
    val fiscalQueueAdminViewModelFactory = app.fiscalQueueAdminViewModelFactory
    // Resolved before the branch below, so both screens use the instance scoped to the current
    // ViewModelStoreOwner.
    val fiscalQueueAdminViewModel: FiscalQueueAdminViewModel = viewModel(factory = fiscalQueueAdminViewModelFactory)

    var showFiscalQueueAdmin by remember { mutableStateOf(false) }

    // The fiscal queue admin screen replaces the whole settings screen while open
    if (showFiscalQueueAdmin) {
        FiscalQueueAdminScreen(viewModel = fiscalQueueAdminViewModel) { showFiscalQueueAdmin = false }
        // The early return skips every remember and LaunchedEffect below, so they leave
        // composition. On coming back, the inputs and messages start empty, the license is read
        // again, and the first read is again dropped by the collector.
        return
    }

    // These holders are passed as MutableState objects rather than values, so writes made by the
    // content recompose this screen too.
    val inputState = remember { mutableStateOf("") }
    val licenseStateState = remember { mutableStateOf<LicenseManager.LicenseState?>(null) }
    val expiresAtState = remember { mutableStateOf<Long?>(null) }
    val messageState = remember { mutableStateOf("") }
    val isErrorState = remember { mutableStateOf(false) }
    val isLicenseActivatingState = remember { mutableStateOf(false) }
    val isSyncRunningState = remember { mutableStateOf(false) }
    val isRestoreRunningState = remember { mutableStateOf(false) }
    val isCatalogPushRunningState = remember { mutableStateOf(false) }
    val isCatalogPullRunningState = remember { mutableStateOf(false) }
    val showDeleteCatalogDialogState = remember { mutableStateOf(false) }
    // Set to true by the content and consumed by the effect keyed on it further down.
    val showFiscalQueueScreenState = remember { mutableStateOf(false) }
    // Delegates to the holder also given to the content, so the content can open the catalog
    // dialog that this screen draws.
    var showDeleteCatalogDialog by showDeleteCatalogDialogState
    var showResetDialog by remember { mutableStateOf(false) }
    var showAutoRestoreDialog by remember { mutableStateOf(false) }

    // The values written here are the baseline: the collector below drops the first non-null
    // license state they produce.
    LaunchedEffect(Unit) {
        licenseStateState.value = LicenseManager.getLicenseState(context)
        expiresAtState.value = LicenseManager.getLicenseInfo(context)?.expiresAtEpochMillis
    }
    // Each state re-read after the first read here (activated, refreshed or cleared) is handed back
    // to the caller, which re-reads it.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the value differs from the last one. Example: null, then
        // VALID from the first read (dropped), then VALID from a refresh gives no call, while a
        // change to another state calls onLicenseActivated once.
        snapshotFlow { licenseStateState.value }.filterNotNull().drop(1).collect { onLicenseActivated() }
    }
    // Resetting to false lets a later true restart the effect. Setting showFiscalQueueAdmin
    // recomposes this function into the early return.
    LaunchedEffect(showFiscalQueueScreenState.value) {
        if (showFiscalQueueScreenState.value) {
            showFiscalQueueScreenState.value = false
            showFiscalQueueAdmin = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Admin postavke") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            Row(modifier = Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    scope.launch {
                        // On success the state is read again from LicenseManager, while the expiry
                        // comes straight from the returned info.
                        when (val r = LicenseManager.refreshLicense(context)) {
                            is LicenseManager.ActivationResult.Success -> {
                                licenseStateState.value = LicenseManager.getLicenseState(context)
                                expiresAtState.value = r.info.expiresAtEpochMillis
                                isErrorState.value = false
                                messageState.value = "Licenca je osvježena."
                            }
                            is LicenseManager.ActivationResult.Error -> {
                                isErrorState.value = true
                                // A null message gives text such as "CODE: " with nothing after
                                // the colon.
                                messageState.value = "${r.code}: ${r.message.orEmpty()}"
                            }
                        }
                    }
                }) { Text("Osvježi licencu") }
                TextButton(onClick = { showResetDialog = true }) { Text("Obriši licencu") }
                TextButton(onClick = {
                    scope.launch {
                        // The confirmation is shown before requestSyncSoon is called, and nothing
                        // waits for or checks its outcome.
                        messageState.value = context.getString(R.string.backup_done)
                        app.requestSyncSoon()
                    }
                }) { Text("Backup") }
            }
            // The content returns a function of PaddingValues, which is called here with zero
            // padding because the enclosing Column already applies the Scaffold padding.
            SettingsAdminScreenContent(
                scope, context, app, onBack, inputState, isLicenseActivatingState, isSyncRunningState,
                isRestoreRunningState, isErrorState, messageState, licenseStateState, expiresAtState,
                isCatalogPushRunningState, isCatalogPullRunningState, showDeleteCatalogDialogState,
                showFiscalQueueScreenState
            )(PaddingValues(0.dp))
        }
    }

    // The dialog is closed before clearLicense is launched. clearLicense gets the license, expiry
    // and message holders, so it updates this screen itself.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    scope.launch { clearLicense(context, licenseStateState, expiresAtState, isErrorState, messageState) }
                }) { Text("Obriši") }
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }) { Text("Odustani") } },
            title = { Text("Brisanje licence") },
            text = { Text("Licenca i podaci provisioninga biće obrisani s uređaja.") }
        )
    }

    // Both buttons only close this dialog and start no other action.
    if (showAutoRestoreDialog) {
        AlertDialog(
            onDismissRequest = { showAutoRestoreDialog = false },
            confirmButton = { TextButton(onClick = { showAutoRestoreDialog = false }) { Text("U redu") } },
            dismissButton = { TextButton(onClick = { showAutoRestoreDialog = false }) { Text("Odustani") } },
            title = { Text("Aktivacija automatskog preuzimanja") },
            text = { Text("Nakon aktivacije, ako je .db prazna, automatski će se povući backup sa servera vezan uz licencu.") }
        )
    }
    // Confirming closes the dialog first, then runs clearLocalCatalog, which reports its outcome
    // through messageState and isErrorState.
    if (showDeleteCatalogDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteCatalogDialog = false },
            confirmButton = { TextButton(onClick = { showDeleteCatalogDialog = false; scope.launch { clearLocalCatalog(context, messageState, isErrorState) } }) { Text("Ponovno kreiraj") } },
            dismissButton = { TextButton(onClick = { showDeleteCatalogDialog = false }) { Text("Odustani") } },
            title = { Text("Ponovno kreiranje lokalne baze") },
            text = { Text("Ovo će kreirati praznu temp bazu i ponovno je inicijalizirati. Lokalni podaci (proizvodi i artikli) bit će obrisani ako se ne pošalju na server.") }
        )
    }
}
