/*
 * Renders a fiscal report screen where the user picks a report type and dates, asks the view model
 * to build the report, and shows the result as a stack of cards. Input flows one way: chips and
 * date pickers call setType, setFromDate and setToDate, and loadReport fills the state's report or
 * errorMessage, which `uiState` pushes back into the layout. Once a report exists, the print
 * button turns it into thermal text sized to the stored paper width. That text goes to the
 * built-in Imin printer or to a saved Bluetooth printer. The PDF and close buttons only forward to
 * the caller's callbacks.
 */
package com.bit.bitfiskal.ui.reports

import android.app.DatePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.domain.model.ReportType
import com.bit.bitfiskal.presentation.BasicReportsViewModel
import com.bit.bitfiskal.util.BluetoothPrinterManager
import com.bit.bitfiskal.util.IminPrinterManager
import com.bit.bitfiskal.util.ThermalReportGenerator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReportScreen(
    viewModel: BasicReportsViewModel,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onPdfClick: (() -> Unit)? = null
) {
    // `collectAsState` recomposes the screen on every new uiState value, so every read of state
    // below sees the latest snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Remembered so the formatter is built once rather than on each recomposition; the pattern
    // ends with a dot after the year.
    val formatter = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy.") }
    // This scope is tied to the composition, so leaving the screen cancels a print that is still
    // waiting on the printer.
    val printScope = rememberCoroutineScope()
    
    // Keyed on Unit, this runs once each time the screen enters composition. The guard skips
    // loading when a report is already held or a load is in flight, so coming back to the screen
    // does not rebuild or double-request the report.
    LaunchedEffect(Unit) {
        if (state.report == null && !state.isLoading) {
            viewModel.loadReport()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(text = "Osnovni izvještaji", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.selectedType == ReportType.PRESJEK,
                onClick = { viewModel.setType(ReportType.PRESJEK) },
                label = { Text("Presjek") }
            )
            FilterChip(
                selected = state.selectedType == ReportType.DNEVNI,
                onClick = { viewModel.setType(ReportType.DNEVNI) },
                label = { Text("Dnevni") }
            )
            FilterChip(
                selected = state.selectedType == ReportType.PERIODICNI,
                onClick = { viewModel.setType(ReportType.PERIODICNI) },
                label = { Text("Periodični") }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        Spacer(modifier = Modifier.height(12.dp))

        // PRESJEK and DNEVNI show a single date bound to the from date, and only PERIODICNI adds a
        // second field for the to date.
        when (state.selectedType) {
            ReportType.PRESJEK -> {
                // The picker opens on the current from date, and the picked day goes through
                // setFromDate, whose state update redraws this field.
                DateField(
                    label = "Datum",
                    value = state.selectedFromDate.format(formatter),
                    onClick = {
                        openDatePicker(context, state.selectedFromDate) { picked ->
                            viewModel.setFromDate(picked)
                        }
                    }
                )
            }
            ReportType.DNEVNI -> {
                DateField(
                    label = "Datum",
                    value = state.selectedFromDate.format(formatter),
                    onClick = {
                        openDatePicker(context, state.selectedFromDate) { picked ->
                            viewModel.setFromDate(picked)
                        }
                    }
                )
            }
            ReportType.PERIODICNI -> {
                DateField(
                    label = "Datum od",
                    value = state.selectedFromDate.format(formatter),
                    onClick = {
                        openDatePicker(context, state.selectedFromDate) { picked ->
                            viewModel.setFromDate(picked)
                        }
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The end of the period goes through setToDate, separately from the from date.
                DateField(
                    label = "Datum do",
                    value = state.selectedToDate.format(formatter),
                    onClick = {
                        openDatePicker(context, state.selectedToDate) { picked ->
                            viewModel.setToDate(picked)
                        }
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Disabled while a load runs, so this button cannot start a second loadReport on top of
        // the first.
        Button(
            onClick = { viewModel.loadReport() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading
        ) {
            Text(if (state.isLoading) "Učitavanje..." else "Napravi izvještaj")
        }

        // Shown independently of the report, so an error and an older report can appear together
        // if the state holds both.
        state.errorMessage?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }

        // The cards and the action row appear only once a report exists, and this captured report
        // is the one that gets printed.
        state.report?.let { report ->
            Spacer(modifier = Modifier.height(16.dp))
            ReportHeaderCard(report)
            Spacer(modifier = Modifier.height(12.dp))
            ReportTaxCard(report)
            Spacer(modifier = Modifier.height(12.dp))
            ReportTotalsCard(report)
            Spacer(modifier = Modifier.height(12.dp))
            ReportPaymentsCard(report)
            Spacer(modifier = Modifier.height(12.dp))
            ReportCountsCard(report)
            Spacer(modifier = Modifier.height(12.dp))
            ReportCashCard(report)

            Spacer(modifier = Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = print@{
                        // The cast relies on the application object being App, which supplies the
                        // provisioning store for paper width and printer address.
                        val app = context.applicationContext as App
                        val receiptWidth = app.provisioningStore.getReceiptPaperWidth()
                        val reportString = ThermalReportGenerator.generate(report, receiptWidth)
                        // The print action is chosen as a lambda before any coroutine starts, so
                        // the missing-printer check below can stop the click early.
                        val print = if (IminPrinterManager.isIminDevice()) {
                            { IminPrinterManager.printText(context, reportString) }
                        } else {
                            // A null address becomes an empty string, so one blank check covers
                            // both a missing and an empty saved address.
                            val savedMac = app.provisioningStore.getBluetoothPrinterMac() ?: ""
                            if (savedMac.isBlank()) {
                                Toast.makeText(context, "Prvo izaberite Bluetooth štampač u Podešavanja > Štampa i logo.", Toast.LENGTH_LONG).show()
                                // Leaves the click handler after the toast, so no print coroutine
                                // is launched.
                                return@print
                            }
                            { BluetoothPrinterManager.printText(context, savedMac, reportString) }
                        }
                        // The blocking print runs off the main thread. Both printer managers
                        // return a Result; a failure with no message is shown as "Nepoznata greška".
                        printScope.launch(Dispatchers.Main) {
                            // Only the printer call runs on IO; the toasts stay on Main because
                            // Toast must be shown from the UI thread.
                            val result = withContext(Dispatchers.IO) { print() }
                            if (result.isSuccess) Toast.makeText(context, "Izvještaj je poslat na štampač.", Toast.LENGTH_SHORT).show()
                            else Toast.makeText(context, "Greška pri štampi: ${result.exceptionOrNull()?.message ?: "Nepoznata greška"}", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Štampaj") }
                // Both callbacks are optional, and when one is null its button does nothing on
                // tap.
                OutlinedButton(
                    onClick = { onPdfClick?.invoke() },
                    modifier = Modifier.weight(1f)
                ) { Text("PDF") }
                OutlinedButton(
                    onClick = { onClose?.invoke() },
                    modifier = Modifier.weight(1f)
                ) { Text("Zatvori") }
            }
        }
    }
}

/**
 * Bridges the zero-based months of DatePickerDialog and the one-based months of LocalDate. March
 * is monthValue 3, so it is passed to the dialog as 2, and a picked month of 2 comes back as month
 * 3.
 */
private fun openDatePicker(
    context: Context,
    date: LocalDate,
    onPicked: (LocalDate) -> Unit
) {
    DatePickerDialog(
        context,
        { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
        date.year,
        date.monthValue - 1,
        date.dayOfMonth
    ).show()
}

/**
 * A full-width outlined button that shows a small label above the formatted date, so the whole
 * field is the tap target for the picker.
 */
@Composable
private fun DateField(label: String, value: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(4.dp))
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
