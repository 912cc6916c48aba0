/*
 * Shows one InvoiceEntity as a lazy list of detail items and action buttons. Local Compose state
 * tracks the storno dialog, the thermal preview and the generated PDF. When an invoice id is first
 * shown, a LaunchedEffect loads the print dependencies and the operator's display name, which
 * printing, the thermal text and the PDF then read. The PDF action loads the dependencies itself
 * if they are still missing. InvoiceViewModel supplies the fiscalizing flag and error message.
 * Invoice status and type decide which buttons appear.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.util.PdfInvoiceGenerator
import com.bit.bitfiskal.util.Thermal58InvoiceGenerator
import com.bit.bitfiskal.util.Thermal80InvoiceGenerator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One invoice: customer, operator, payment, items, fiscal data, and the actions on it (fiscalize
 * again, edit while not fiscalized, print, thermal preview, A4 PDF, fiscal preview, full storno).
 */
@Composable
fun InvoiceDetailsScreen(
    invoice: InvoiceEntity,
    onBack: () -> Unit,
    onPreview: (String) -> Unit,
    onEdit: (InvoiceEntity) -> Unit,
    viewModel: InvoiceViewModel
) {
    val context = LocalContext.current
    // The cast throws unless the application object is App; the screen needs it for
    // provisioningStore and for loading print dependencies.
    val app = context.applicationContext as App
    val scope = rememberCoroutineScope()
    val fiscalizing = viewModel.isFiscalizing.collectAsState()
    val error = viewModel.errorUiMessage.collectAsState()
    // Stays null until the LaunchedEffect finishes; the thermal text then uses placeholders, and
    // the PDF action loads the dependencies on demand.
    val depsState = remember { mutableStateOf<PreviewDependencies?>(null) }
    // Starts as "-" and keeps it when the operator lookup returns null.
    val operatorDisplay = remember { mutableStateOf("-") }
    val showPdfActions = remember { mutableStateOf(false) }
    val pendingPdfFile = remember { mutableStateOf<File?>(null) }
    val showCorrectiveDialog = remember { mutableStateOf(false) }
    val correctiveReason = remember { mutableStateOf("") }
    val showThermalPreview = remember { mutableStateOf(false) }
    val thermalPreviewText = remember { mutableStateOf("") }
    // Decoded again only when itemsJson changes; other recompositions reuse the same list.
    val items = remember(invoice.itemsJson) { InvoiceViewModel.decodeItems(invoice.itemsJson) }
    // Null while the invoice has no fiscalization time; otherwise formatted with seconds in the
    // device's default time zone.
    val fiscalizedAt = invoice.fiscalizedAtEpochMillis?.let {
        SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(it))
    }

    // Keyed on invoice.id, so dependencies and operator name reload only when a different invoice
    // is shown, not on every recomposition.
    LaunchedEffect(invoice.id) {
        depsState.value = loadInvoicePrintDeps(app)
        operatorDisplay.value = invoiceOperatorDisplay(invoice, app) ?: "-"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Račun br. ${invoice.number}") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") } }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { with(CustomerNameItem(invoice)) { Content() } }
            item { with(OperatorNameItem(invoice)) { Content() } }
            item { with(PaymentMethodItem(invoice)) { Content() } }
            // One list item per decoded line; InvoiceItemsItemContent(items) yields a content
            // lambda that is invoked with the item scope and the index.
            items(items.size) { index -> InvoiceItemsItemContent(items).invoke(this, index) }
            item { Text("Ukupno: ${money(invoice.totalAmount)} €", style = MaterialTheme.typography.titleMedium) }
            item { Card(Modifier.fillMaxWidth()) { FiscalDataCardContent(invoice, fiscalizedAt) } }
            // The error item is added only while errorUiMessage holds a message.
            error.value?.let { msg -> item { Text(msg, color = MaterialTheme.colorScheme.error) } }
            // Fiscalize-again and edit appear for every status except FISCALIZED and CORRECTED.
            if (invoice.status != InvoiceStatus.FISCALIZED && invoice.status != InvoiceStatus.CORRECTED) {
                item { with(FiscalizeButtonItem(viewModel, invoice, fiscalizing)) { Content() } }
                item { with(EditInvoiceButtonItem(onEdit, invoice, fiscalizing)) { Content() } }
            }
            item { PrintButtonItem(depsState, app, context, invoice, operatorDisplay)(this) }
            item {
                // The text is built at tap time from whatever dependencies and operator name are
                // loaded by then, so a tap before loading ends shows placeholders.
                OutlinedButton(onClick = {
                    thermalPreviewText.value = thermalText(app, invoice, depsState.value, operatorDisplay.value)
                    showThermalPreview.value = true
                }, modifier = Modifier.fillMaxWidth()) { Text("Pregled termalnog računa") }
            }
            if (showThermalPreview.value) {
                item {
                    // The paper width is read from provisioningStore on every recomposition of
                    // this item.
                    ThermalPreviewCard(
                        380.dp, app.provisioningStore.getReceiptPaperWidth(), 420.dp, 11.sp, 13.sp,
                        thermalPreviewText, showThermalPreview
                    )()
                }
            }
            item {
                OutlinedButton(onClick = {
                    scope.launch {
                        // A dependency set loaded here is used for this PDF only and is not stored
                        // back into depsState.
                        val deps = depsState.value ?: loadInvoicePrintDeps(app)
                        pendingPdfFile.value = PdfInvoiceGenerator.generate(
                            context, invoice, deps.companyProfile, deps.businessUnit, deps.enu, app.provisioningStore
                        )
                        // The actions row appears only after generate has returned the file.
                        showPdfActions.value = true
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("A4 PDF") }
            }
            if (showPdfActions.value) {
                item {
                    Column {
                        // Shows an empty name while no file has been generated.
                        Text(pendingPdfFile.value?.name ?: "")
                        PdfActionsRow(context, showPdfActions, invoice, pendingPdfFile)()
                    }
                }
            }
            item {
                // The fiscal preview is addressed by invoiceUuid, not by the numeric id.
                OutlinedButton(onClick = { onPreview(invoice.invoiceUuid) }, modifier = Modifier.fillMaxWidth()) { Text("Fiskalni pregled") }
            }
            // Storno is offered only for fiscalized invoices that are not corrective invoices
            // themselves.
            if (invoice.status == InvoiceStatus.FISCALIZED && invoice.invoiceType != "CORRECTIVE") {
                item {
                    OutlinedButton(onClick = { showCorrectiveDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Storno (korektivni račun)")
                    }
                }
            }
        }
    }

    // Shown while the flag is set; dismissing it from outside only clears the flag and leaves the
    // typed reason in correctiveReason.
    if (showCorrectiveDialog.value) {
        AlertDialog(
            onDismissRequest = { showCorrectiveDialog.value = false },
            title = { Text("Storno računa br. ${invoice.number}") },
            text = {
                OutlinedTextField(
                    value = correctiveReason.value,
                    onValueChange = { correctiveReason.value = it },
                    label = { Text("Razlog") }
                )
            },
            confirmButton = { StornoCorrectiveButton(showCorrectiveDialog, viewModel, invoice, correctiveReason)() },
            dismissButton = { CancelCorrectiveButton(showCorrectiveDialog)() }
        )
    }
}

/** The receipt text for the configured paper width, as the printer gets it. */
private fun thermalText(app: App, invoice: InvoiceEntity, deps: PreviewDependencies?, operator: String): String {
    val company = deps?.companyProfile
    val unit = deps?.businessUnit
    // Keeps the non-null, non-blank parts joined with ", ", else "-". For example, address "Main
    // 1" with a blank municipality gives "Main 1", and with both missing it gives "-".
    val sellerAddress = listOfNotNull(company?.address, company?.municipality).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { "-" }
    val unitAddress = listOfNotNull(unit?.address, unit?.city).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { "-" }
    // Only a stored width of exactly "80" picks the 80 generator; any other value uses the 58 one.
    return if (app.provisioningStore.getReceiptPaperWidth() == "80") {
        // Both generators take the same arguments, with "Firma" and "-" standing in for missing
        // fields, and pdvNumber passed on even when null.
        Thermal80InvoiceGenerator.generate(
            invoice, company?.name ?: "Firma", sellerAddress, company?.pib ?: "-", company?.pdvNumber,
            unit?.unitName ?: "-", unitAddress, deps?.enu?.tcrCode ?: "-", unit?.unitCode ?: "-", operator,
            app.provisioningStore.getInvoiceFooterText()
        )
    } else {
        Thermal58InvoiceGenerator.generate(
            invoice, company?.name ?: "Firma", sellerAddress, company?.pib ?: "-", company?.pdvNumber,
            unit?.unitName ?: "-", unitAddress, deps?.enu?.tcrCode ?: "-", unit?.unitCode ?: "-", operator,
            app.provisioningStore.getInvoiceFooterText()
        )
    }
}
