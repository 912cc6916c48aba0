/*
 * Builds the print settings screen from ProvisioningStore values read once into remembered state.
 * The user edits them there, and most are written back only when Sačuvaj is pressed. The Bluetooth
 * printer choice is the exception and is saved as soon as a non-blank MAC is set. The helpers
 * check Bluetooth permissions, reload the paired-printer list into shared snapshot state, and show
 * snackbars. pullProvisionedLogo fetches the logo by provisioning the device again through the
 * App's repository. The card content functions receive the same state holders, so their edits
 * reach the save button.
 */
package com.bit.bitfiskal.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.util.BluetoothPrinterManager
import com.bit.bitfiskal.util.IminPrinterManager
import kotlinx.coroutines.launch

/**
 * Print and logo settings: the logo, the Bluetooth printer (or the iMin built-in one), the
 * receipt note and footer, the paper width and auto-print, all kept in the ProvisioningStore.
 */
@Composable
fun PrintLogoSettingsScreen(store: ProvisioningStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackHostState = remember { SnackbarHostState() }
    // Each setting is read from the store once, when the screen enters composition, so later store
    // changes are not reflected here. Null strings become empty text so the fields can edit them.
    val useProvisionedLogo = remember { mutableStateOf(store.getUseProvisionedLogo()) }
    val localLogoUri = remember { mutableStateOf(store.getLocalLogoUri().orEmpty()) }
    val isLogoPullRunning = remember { mutableStateOf(false) }
    val noteText = remember { mutableStateOf(store.getInvoiceNoteText().orEmpty()) }
    val footerText = remember { mutableStateOf(store.getInvoiceFooterText().orEmpty()) }
    val paperWidth = remember { mutableStateOf(store.getReceiptPaperWidth()) }
    val autoPrint = remember { mutableStateOf(store.isAutoPrintEnabled()) }
    // The list starts empty. Here it is filled by loadPairedPrinters once the permission request
    // returns with both permissions held.
    val pairedPrinters = remember { mutableStateListOf<BluetoothPrinterManager.PairedPrinter>() }
    val selectedPrinterMac = remember { mutableStateOf(store.getBluetoothPrinterMac().orEmpty()) }
    val selectedPrinterName = remember { mutableStateOf(store.getBluetoothPrinterName().orEmpty()) }

    // A cancelled picker returns null and keeps the current URI. A chosen URI is kept as text and
    // saved only with Sačuvaj.
    val logoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) localLogoUri.value = uri.toString()
    }
    // The returned grant map is ignored. The permissions are checked again directly, and the list
    // loads only when both are held.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasBluetoothPermissions(context)) loadPairedPrinters(pairedPrinters, context)
    }
    // The chosen printer is kept as soon as it is picked, so the test print and later receipts use it.
    LaunchedEffect(selectedPrinterMac.value) {
        // A blank MAC is never saved, so clearing the selection leaves the stored printer in
        // place. The name is saved together with the MAC, but a change of name alone does not
        // restart this effect.
        if (selectedPrinterMac.value.isNotBlank()) {
            store.saveBluetoothPrinterMac(selectedPrinterMac.value)
            store.saveBluetoothPrinterName(selectedPrinterName.value)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Štampa i logo") }, navigationIcon = { BackButtonContent(onBack)() }) },
        snackbarHost = { SnackbarHost(snackHostState) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                PrintLogoCardContent(
                    logoPickerLauncher, scope, context, store, useProvisionedLogo, localLogoUri, snackHostState, isLogoPullRunning
                ).Content(this)
            }
            Card(Modifier.fillMaxWidth()) {
                // On an iMin device the built-in printer card replaces the Bluetooth card, so the
                // paired list, the selection and the permission launcher go unused.
                if (IminPrinterManager.isIminDevice()) {
                    PrintLogoSettingsCardContent(context, scope, snackHostState)
                } else {
                    PrintLogoSettingsCardContent(
                        pairedPrinters, selectedPrinterMac, selectedPrinterName, context,
                        bluetoothPermissionLauncher, store, snackHostState, scope
                    )
                }
            }
            Card(Modifier.fillMaxWidth()) { NoteCardContent(noteText).Content(this) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = footerText.value,
                        onValueChange = { footerText.value = it },
                        label = { Text("Podnožje računa") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("Širina papira")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The width is held as the string "58" or "80", which is the same string
                        // that gets saved.
                        listOf("58", "80").forEach { width ->
                            FilterChip(
                                selected = paperWidth.value == width,
                                onClick = { paperWidth.value = width },
                                label = { Text("$width mm") }
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Automatska štampa nakon fiskalizacije", modifier = Modifier.weight(1f))
                        Switch(checked = autoPrint.value, onCheckedChange = { autoPrint.value = it })
                    }
                }
            }
            // All remaining settings are saved in one step. Blank texts and a blank URI are saved
            // as null, so a cleared field removes the stored value instead of storing an empty
            // string.
            Button(
                onClick = {
                    store.saveUseProvisionedLogo(useProvisionedLogo.value)
                    store.saveLocalLogoUri(localLogoUri.value.ifBlank { null })
                    store.saveInvoiceNoteText(noteText.value.ifBlank { null })
                    store.saveInvoiceFooterText(footerText.value.ifBlank { null })
                    store.saveReceiptPaperWidth(paperWidth.value)
                    store.saveAutoPrintEnabled(autoPrint.value)
                    scope.launch { snackHostState.showSnackbar("Podešavanja štampe su sačuvana.") }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Sačuvaj") }
        }
    }
}

/**
 * Both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. If either is missing, the result is
 * false.
 */
internal fun hasBluetoothPermissions(context: Context): Boolean =
    listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN).all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

internal fun loadPairedPrinters(pairedPrinters: SnapshotStateList<BluetoothPrinterManager.PairedPrinter>, context: Context) {
    // Clearing first makes a reload replace the list rather than append to it. The list is updated
    // in place, so composables reading it recompose.
    pairedPrinters.clear()
    pairedPrinters.addAll(BluetoothPrinterManager.getPairedPrinters(context))
}

/**
 * This suspends until the snackbar is dismissed or times out.
 */
internal suspend fun showNoPrinterSnackbar(snackHostState: SnackbarHostState) {
    snackHostState.showSnackbar("Prvo izaberite Bluetooth štampač.")
}

/**
 * This passes the test-print result straight to showPrintLogoTestSnackbar.
 */
internal suspend fun showPrintResult(result: Result<Unit>, snackHostState: SnackbarHostState) =
    showPrintLogoTestSnackbar(result, snackHostState)

/**
 * The label switches to the progress text while the pull runs.
 */
@Composable
internal fun PullLogoLabel(isLogoPullRunning: MutableState<Boolean>) =
    Text(if (isLogoPullRunning.value) "Preuzimam logo..." else "Preuzmi logo sa servera")

/**
 * Provisions the device again, which downloads the company's logo, and switches to it when one
 * arrived.
 */
internal suspend fun pullProvisionedLogo(
    context: Context,
    snackHostState: SnackbarHostState,
    provisioningStore: ProvisioningStore,
    useProvisionedLogo: MutableState<Boolean>,
    isLogoPullRunning: MutableState<Boolean>
) {
    // Without stored licence info the pull stops before isLogoPullRunning is set, so the label
    // never changes.
    val licenseKey = LicenseManager.getLicenseInfo(context)?.licenseKey
    if (licenseKey == null) {
        snackHostState.showSnackbar("Licenca nije aktivirana.")
        return
    }
    // The flag is set before provisioning and cleared in finally, so it resets after both success
    // and an exception.
    isLogoPullRunning.value = true
    try {
        val app = context.applicationContext as App
        // Success is judged by whether a provisioned logo path is stored after provisioning, not
        // by the call's return value.
        app.provisioningRepository.provisionDevice(licenseKey, DeviceIdProvider.getDeviceId(context))
        if (provisioningStore.getProvisionedLogoLocalPath().isNullOrBlank()) {
            snackHostState.showSnackbar("Server nema logo za ovu firmu.")
        } else {
            // Both the screen state and the store switch to the provisioned logo, so it is in use
            // even if Sačuvaj is never pressed.
            useProvisionedLogo.value = true
            provisioningStore.saveUseProvisionedLogo(true)
            snackHostState.showSnackbar("Logo je preuzet.")
        }
    } catch (e: Exception) {
        // The exception's message is shown, or "nepoznata greška" when the message is null.
        snackHostState.showSnackbar("Preuzimanje loga nije uspjelo: ${e.message ?: "nepoznata greška"}")
    } finally {
        isLogoPullRunning.value = false
    }
}
