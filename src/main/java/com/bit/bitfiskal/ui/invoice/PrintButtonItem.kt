/*
 * Draws a print button for one invoice and, on click, builds a thermal receipt text and sends it
 * to either the built-in Imin printer or a stored Bluetooth printer. The click handler reads paper
 * width, printer MAC and footer text from the provisioning store. It then picks the 80 or 58
 * receipt generator and derives the QR payload through InvoiceLayoutMapper. Printing runs on the
 * IO dispatcher, and the result is reported with a toast on the main thread.
 */
package com.bit.bitfiskal.ui.invoice

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.ui.invoice.preview.InvoiceLayoutMapper
import com.bit.bitfiskal.util.BluetoothPrinterManager
import com.bit.bitfiskal.util.IminPrinterManager
import com.bit.bitfiskal.util.Thermal58InvoiceGenerator
import com.bit.bitfiskal.util.Thermal80InvoiceGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds State objects rather than their values, so each click reads the latest preview
 * dependencies and operator text.
 */
internal class PrintButtonItem(
    private val depsState: State<PreviewDependencies?>,
    private val app: App,
    private val context: Context,
    private val invoice: InvoiceEntity,
    private val operatorDisplayState: State<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This scope is tied to the composition, so leaving it cancels a print coroutine that is
        // still running.
        val printScope = rememberCoroutineScope()
        // The button is disabled while dependencies are null. onPrintClick still checks for null
        // on its own, because the state is read again when the coroutine runs.
        OutlinedButton(
            onClick = { printScope.launch(Dispatchers.Main) { onPrintClick(app, context, invoice, depsState, operatorDisplayState) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = depsState.value != null
        ) {
            Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
            Text("Štampaj")
        }
    }

    private suspend fun onPrintClick(
        app: App,
        context: Context,
        entity: InvoiceEntity,
        depsState: State<PreviewDependencies?>,
        operatorDisplayState: State<String>
    ) {
        val deps = depsState.value ?: return
        val paperWidth = app.provisioningStore.getReceiptPaperWidth()
        // Printer availability is checked before any receipt text is built. A non-Imin device with
        // a missing or blank MAC gets a toast and nothing is printed.
        val isImin = IminPrinterManager.isIminDevice()
        val bluetoothMac = app.provisioningStore.getBluetoothPrinterMac().orEmpty()
        if (!isImin && bluetoothMac.isBlank()) {
            Toast.makeText(
                context,
                "Prvo izaberite Bluetooth štampač u Podešavanja > Štampa i logo.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Only the exact string "80" selects the 80 generator; any other stored width uses the 58
        // generator.
        val text = if (paperWidth == "80") {
            // Each address joins only its non-blank parts with ", ". If the street is "A 1" and
            // the municipality is blank, the result is "A 1"; if both are blank, it is "-".
            Thermal80InvoiceGenerator.generate(
                invoice = entity,
                sellerName = deps.companyProfile?.name ?: "Firma",
                sellerAddress = listOfNotNull(deps.companyProfile?.address?.takeIf { it.isNotBlank() }, deps.companyProfile?.municipality?.takeIf { it.isNotBlank() })
                    .joinToString(", ").ifEmpty { "-" },
                sellerPib = deps.companyProfile?.pib ?: "-",
                sellerPdv = deps.companyProfile?.pdvNumber,
                pjName = deps.businessUnit?.unitName ?: "-",
                pjAddress = listOfNotNull(deps.businessUnit?.address?.takeIf { it.isNotBlank() }, deps.businessUnit?.city?.takeIf { it.isNotBlank() })
                    .joinToString(", ").ifEmpty { "-" },
                enuCode = deps.enu?.tcrCode ?: "-",
                businessUnitCode = deps.businessUnit?.unitCode ?: "-",
                operatorDisplay = operatorDisplayState.value,
                footerText = app.provisioningStore.getInvoiceFooterText()
            )
        } else {
            Thermal58InvoiceGenerator.generate(
                invoice = entity,
                sellerName = deps.companyProfile?.name ?: "Firma",
                sellerAddress = listOfNotNull(deps.companyProfile?.address?.takeIf { it.isNotBlank() }, deps.companyProfile?.municipality?.takeIf { it.isNotBlank() })
                    .joinToString(", ").ifEmpty { "-" },
                sellerPib = deps.companyProfile?.pib ?: "-",
                sellerPdv = deps.companyProfile?.pdvNumber,
                pjName = deps.businessUnit?.unitName ?: "-",
                pjAddress = listOfNotNull(deps.businessUnit?.address?.takeIf { it.isNotBlank() }, deps.businessUnit?.city?.takeIf { it.isNotBlank() })
                    .joinToString(", ").ifEmpty { "-" },
                enuCode = deps.enu?.tcrCode ?: "-",
                businessUnitCode = deps.businessUnit?.unitCode ?: "-",
                operatorDisplay = operatorDisplayState.value,
                footerText = app.provisioningStore.getInvoiceFooterText()
            )
        }
        // Any exception from the mapper turns the payload into null, and printing goes ahead with
        // that null. If the dependencies became null in the meantime, the `return` exits the whole
        // function without printing.
        val qrPayload = try {
            val deps2 = depsState.value ?: return
            InvoiceLayoutMapper.from(entity, deps2.companyProfile, deps2.businessUnit, deps2.enu, app.provisioningStore).qrPayload
        } catch (_: Exception) { null }
        Log.d("PRINT_QR", "invoice=${entity.number} qr=${qrPayload ?: "NULL"}")
        // The Imin check is done before the Bluetooth branch, so an Imin device never uses a
        // stored Bluetooth MAC. The blocking connection and send run off the main thread.
        val result = withContext(Dispatchers.IO) {
            if (isImin) {
                IminPrinterManager.printTextWithQr(context, text, qrPayload)
            } else {
                BluetoothPrinterManager.printTextWithQr(context, bluetoothMac, text, qrPayload)
            }
        }
        // This is empty on success and also when the exception has no message.
        val printErr = result.exceptionOrNull()?.localizedMessage.orEmpty()
        when {
            result.isSuccess -> {
                Toast.makeText(context, "Račun je poslat na štampač.", Toast.LENGTH_SHORT).show()
            }
            // Substring matches here ignore case. These connection errors after sending are
            // reported as a probably printed receipt, not as a failure.
            printErr.contains("read failed", ignoreCase = true) ||
                printErr.contains("socket might closed", ignoreCase = true) ||
                printErr.contains("ret: -1", ignoreCase = true) -> {
                Toast.makeText(context, "Račun je vjerovatno odštampan. Provjerite printer.", Toast.LENGTH_LONG).show()
            }
            else -> {
                // A blank error text is replaced by a generic "unknown error" message.
                Toast.makeText(context, "Greška pri štampi: ${printErr.ifBlank { "Nepoznata greška" }}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
