package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bit.bitfiskal.App
import com.bit.bitfiskal.R
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.presentation.FiscalQueueAdminViewModel
import com.bit.bitfiskal.ui.admin.FiscalQueueAdminScreen
import kotlinx.coroutines.launch

@Composable
fun SettingsAdminScreen(
    onBack: () -> Unit,
    onLicenseActivated: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Requires the application class to be App; any other application class throws on this cast.
    val app = context.applicationContext as App
    val fiscalQueueAdminViewModelFactory = app.fiscalQueueAdminViewModelFactory
    // The view model is obtained before the early return, so the same instance stays in use each
    // time the fiscal queue screen is opened and closed.
    val fiscalQueueAdminViewModel: FiscalQueueAdminViewModel = viewModel(factory = fiscalQueueAdminViewModelFactory)

    var showFiscalQueueAdmin by remember { mutableStateOf(false) }

    // The fiscal queue admin screen replaces the whole settings screen while open
    if (showFiscalQueueAdmin) {
        FiscalQueueAdminScreen(viewModel = fiscalQueueAdminViewModel) { showFiscalQueueAdmin = false }
        // Because of this early return, the state remembered below leaves composition while the
        // queue screen is open. On return, input, message and dialog flags start again from their
        // defaults, and the license lookup runs again.
        return
    }

    var input by remember { mutableStateOf("") }
    var licenseState by remember { mutableStateOf<LicenseManager.LicenseState?>(null) }
    var expiresAt by remember { mutableStateOf<Long?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }
    var showActivateDialog by remember { mutableStateOf(false) }
    var showImportDialog by remember { mutableStateOf(false) }
    var showExportDialog by remember { mutableStateOf(false) }
    var showSyncDialog by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    var showDeleteCatalogDialog by remember { mutableStateOf(false) }
    var showAutoRestoreDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time this part enters composition. Until it finishes,
    // licenseState is null, and expiresAt stays null when there is no license info.
    LaunchedEffect(Unit) {
        licenseState = LicenseManager.getLicenseState(context)
        expiresAt = LicenseManager.getLicenseInfo(context)?.expiresAtEpochMillis
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Admin postavke") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Nothing is shown while message is null; isError only picks the colour.
            message?.let { msg ->
                Text(
                    text = msg,
                    color = if (isError) androidx.compose.ui.graphics.Color.Red else androidx.compose.ui.graphics.Color.Green
                )
            }

            // The input is cleared each time activation starts, so earlier text is never carried
            // into a new attempt.
            LicenseSection(licenseState = licenseState, expiresAt = expiresAt, onActivate = { input = ""; showActivateDialog = true })
            BackupSection(
                onBackup = {
                    scope.launch {
                        message = context.getString(R.string.backup_done)
                        app.requestSyncSoon()
                    }
                },
                onRestore = { showImportDialog = true },
            )
            PosDataSection(onExport = { showExportDialog = true }, onSyncNow = { showSyncDialog = true })
            PrinterSection()
            FiscalizationSection(onOpenFiscalQueue = { showFiscalQueueAdmin = true })
            ServiceActionsSection(
                onResetServer = { showResetDialog = true },
                onDeleteLocalCatalog = { showDeleteCatalogDialog = true },
            )
            AppInfoSection(messageText = message, isError = isError)
        }
    }

    // Both buttons and dismissal only close this dialog.
    if (showAutoRestoreDialog) {
        AlertDialog(
            onDismissRequest = { showAutoRestoreDialog = false },
            confirmButton = { TextButton(onClick = { showAutoRestoreDialog = false }) { Text("U redu") } },
            dismissButton = { TextButton(onClick = { showAutoRestoreDialog = false }) { Text("Odustani") } },
            title = { Text("Aktivacija automatskog preuzimanja") },
            text = { Text("Nakon aktivacije, ako je .db prazna, automatski će se povući backup sa servera vezan uz licencu.") }
        )
    }
    if (showDeleteCatalogDialog) {
        // The dialog flag is cleared before the launch, so the dialog closes at once rather than
        // staying open while the catalog is recreated.
        AlertDialog(
            onDismissRequest = { showDeleteCatalogDialog = false },
            confirmButton = { TextButton(onClick = { showDeleteCatalogDialog = false; scope.launch { recreateCatalogDatabase(context, message, isError) } }) { Text("Ponovno kreiraj") } },
            dismissButton = { TextButton(onClick = { showDeleteCatalogDialog = false }) { Text("Odustani") } },
            title = { Text("Ponovno kreiranje lokalne baze") },
            text = { Text("Ovo će kreirati praznu temp bazu i ponovno je inicijalizirati. Lokalni podaci (proizvodi i artikli) bit će obrisani ako se ne pošalju na server.") }
        )
    }
}
