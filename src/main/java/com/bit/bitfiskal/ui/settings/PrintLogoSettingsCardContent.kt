/*
 * Renders the body of the print settings card in two overloads, told apart by their parameters.
 * The internal overload sends a fixed test text to the iMin built-in printer. The public overload
 * lets the user grant Bluetooth permissions, load paired printers, pick one and print a test
 * receipt. The chosen printer lives in caller-owned MutableState values for name and MAC: the
 * radio rows write them, and runPrinterTest reads them when the test button is pressed.
 * runPrinterTest resolves the target MAC, builds the receipt, prints over Bluetooth on
 * Dispatchers.IO and then reports the result through a snackbar launched on the caller's scope.
 */
package com.bit.bitfiskal.ui.settings

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.util.BluetoothPrinterManager
import com.bit.bitfiskal.util.IminPrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes no printer selection or permission state, because the iMin print call receives only the
 * context and the text.
 */
@Composable
internal fun ColumnScope.PrintLogoSettingsCardContent(
    context: Context,
    scope: CoroutineScope,
    snackHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("iMin interni štampač")
        Text("Detektovan je iMin POS uređaj sa integrisanim štampačem.")
        // The print call runs directly inside the click handler, so its Result is ready before the
        // coroutine starts; only the suspending showSnackbar call needs scope.launch.
        OutlinedButton(
            onClick = {
                val testText = buildString {
                    append("BIT FISKAL\n")
                    append("\n")
                    append("iMin test štampe\n")
                    append("--------------------------------\n")
                    append("Swift 2 Pro\n")
                    append("--------------------------------\n")
                    append("TEST USPJESAN\n")
                    append("\n")
                    append("\n")
                }

                val result = IminPrinterManager.printText(context, testText)
                scope.launch {
                    showPrintLogoResultSnackbar(result, snackHostState)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Poslati test štampu") }
    }
}

/**
 * Reads the selection states when it is called, so it prints to the printer chosen at the moment
 * the button is pressed, not when the card was composed.
 */
private fun runPrinterTest(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    selectedPrinterMac: MutableState<String>,
    provisioningStore: ProvisioningStore,
    snackHostState: SnackbarHostState,
    selectedPrinterName: MutableState<String>
) {
    // Falls back to the stored printer MAC when none is selected in the list.
    val targetMac = selectedPrinterMac.value.ifBlank {
        provisioningStore.getBluetoothPrinterMac().orEmpty()
    }
    // Example: with nothing selected and no stored MAC, orEmpty yields "", so the user gets the
    // no-printer snackbar and no print is attempted.
    if (targetMac.isBlank()) {
        scope.launch {
            showNoPrinterSnackbar(snackHostState)
        }
        return
    }

    val testReceiptText = buildString {
        appendLine("      BIT FISKAL TEST")
        appendLine("PIB: 02451255")
        // The name can be blank while the MAC is not, because the MAC may come from the stored
        // fallback; in that case the receipt shows the default name "TP-B4A".
        appendLine("Printer: ${selectedPrinterName.value.ifBlank { "TP-B4A" }}")
        appendLine("--------------------------------")
        appendLine("Test \u0161tampe uspje\u0161an.")
        appendLine("58/80mm provjera poravnanja")
        appendLine("--------------------------------")
        appendLine("UKUPNO: 0,00")
        appendLine()
        appendLine()
    }

    // The blocking print runs off the main thread, and the snackbar appears once it has returned
    // a result.
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            BluetoothPrinterManager.printText(
                context = context,
                macAddress = targetMac,
                text = testReceiptText
            )
        }
        showPrintResult(
            result = result,
            snackHostState = snackHostState
        )
    }
}

/**
 * Public Bluetooth overload; pairedPrinters and both selection states belong to the caller, and
 * this code only hands the list to loadPairedPrinters and changes the selection on row or radio
 * clicks.
 */
@Composable
fun ColumnScope.PrintLogoSettingsCardContent(
    pairedPrinters: SnapshotStateList<BluetoothPrinterManager.PairedPrinter>,
    selectedPrinterMac: MutableState<String>,
    selectedPrinterName: MutableState<String>,
    context: android.content.Context,
    bluetoothPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    provisioningStore: ProvisioningStore,
    snackHostState: SnackbarHostState,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ){
        Text("Bluetooth thermal štampač")

        // From Android 12 (VERSION_CODES.S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime
        // permissions, so the request button replaces the load button until
        // hasBluetoothPermissions passes; on older versions the load button is always shown. The
        // outcome of the request reaches the caller's launcher callback, not this code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermissions(context)) {
            Button(
                onClick = {
                    bluetoothPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Dozvoli Bluetooth pristup")
            }
        } else {
            OutlinedButton(
                onClick = { loadPairedPrinters(pairedPrinters, context) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Učitaj uparene štampače")
            }
        }

        // Reading the state value during composition makes this text recompose whenever a click
        // changes the selected name.
        val selectedName = selectedPrinterName.value
        if (selectedName.isNotBlank()) {
            Text("Izabrani štampač: $selectedName")
        } else {
            Text("Nijedan Bluetooth štampač nije izabran.")
        }

        if (pairedPrinters.isEmpty()) {
            Text("Nema uparenih Bluetooth štampača.")
        } else {
            // A row counts as selected when its MAC equals the selected MAC, so the name serves
            // only as a label; two entries with the same MAC would both show as selected.
            pairedPrinters.forEach { printer ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selectedPrinterMac.value == printer.macAddress,
                            role = Role.RadioButton,
                            onClick = {
                                selectedPrinterName.value = printer.name
                                selectedPrinterMac.value = printer.macAddress
                            }
                        )
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Sets the same two states as the row's selectable click, so tapping the radio
                    // button or the row text gives the same selection.
                    RadioButton(
                        selected = selectedPrinterMac.value == printer.macAddress,
                        onClick = {
                            selectedPrinterName.value = printer.name
                            selectedPrinterMac.value = printer.macAddress
                        }
                    )
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(printer.name)
                        Text(printer.macAddress)
                    }
                }
            }
        }

        // Enabled whatever the selection is; runPrinterTest handles the case of no MAC itself by
        // showing a snackbar instead of printing.
        OutlinedButton(
            onClick = {
                runPrinterTest(
                    scope = scope,
                    context = context,
                    selectedPrinterMac = selectedPrinterMac,
                    provisioningStore = provisioningStore,
                    snackHostState = snackHostState,
                    selectedPrinterName = selectedPrinterName
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Test štampe")
        }
    }
}
