/*
 * Shows the invoice list screen and its filter dialog. InvoiceListScreen collects three flows from
 * the view model (the filtered invoices, all invoices and the current filters) and shows either
 * the filtered list or, when correctiveOnly is set, the corrective invoices taken from the full
 * list. The filter dialog edits local copies of the current filters and hands a new filter set
 * back through applyFilters, which drives the filtered flow the list collects. Its date fields
 * open DateDialog, which writes the picked day straight into the dialog's from or to state.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The invoices the filters leave (today's by default), or only the corrective ones; a tap opens
 * one. showActions offers the new invoice and the deposit.
 */
@Composable
fun InvoiceListScreen(
    model: InvoiceListViewModel,
    title: String = "Računi",
    showActions: Boolean = true,
    correctiveOnly: Boolean = false,
    onInvoiceClick: (InvoiceEntity) -> Unit,
    onNew: () -> Unit,
    onDeposit: () -> Unit
) {
    // filteredInvoices already reflects model.filters. The full list is collected as well because
    // the corrective view and the dialog's customer suggestions both work over every invoice, not
    // only the filtered ones.
    val filtered by model.filteredInvoices.collectAsState()
    val all by model.invoices.collectAsState()
    val filters by model.filters.collectAsState()
    // The corrective view ignores the filters entirely. With filters set to one customer, a
    // corrective invoice of another customer still shows here, so the filter button is hidden in
    // this mode.
    val invoices = if (correctiveOnly) all.filter { it.invoiceType == "CORRECTIVE" } else filtered
    // Held with plain remember, so the open dialog is not kept across a configuration change.
    val showFilters = remember { mutableStateOf(false) }
    // One formatter is remembered for the whole list rather than one per row. It uses the device
    // locale and default time zone, so fiscalization times show in local time.
    val dateTime = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = {
                    if (!correctiveOnly) {
                        IconButton(onClick = { showFilters.value = true }) { Icon(Icons.Filled.FilterList, contentDescription = "Filteri") }
                    }
                    if (showActions) {
                        TextButton(onClick = onDeposit) { Text("Depozit") }
                        IconButton(onClick = onNew) { Icon(Icons.Filled.Add, contentDescription = "Novi račun") }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The empty message is a separate item ahead of the empty items call, so it needs no
            // key.
            if (invoices.isEmpty()) item { Text("Nema računa za izabrane filtere.") }
            // Keyed by invoice id so rows keep their identity when the list changes; ids must be
            // unique within the shown list, since LazyColumn rejects duplicate keys.
            items(invoices, key = { it.id }) { invoice ->
                val fiscalizedAt = invoice.fiscalizedAtEpochMillis?.let { dateTime.format(Date(it)) } ?: "nije fiskalizovan"
                // The whole card is wrapped so a tap anywhere on it reaches onInvoiceClick. The
                // card gets the fiscalization time already formatted, or "nije fiskalizovan" when
                // the invoice has no timestamp.
                androidx.compose.foundation.layout.Box(Modifier.clickable { onInvoiceClick(invoice) }) {
                    with(InvoiceCardItem(invoice, fiscalizedAt)) { Content() }
                }
            }
        }
    }

    // The dialog is drawn after the Scaffold so it sits over the list. Apply pushes the filters
    // and closes it; reset only pushes the reset filters and leaves it open.
    if (showFilters.value) {
        InvoiceFiltersDialog(
            all = all,
            current = filters,
            onDismiss = { showFilters.value = false },
            onApply = { model.applyFilters(it); showFilters.value = false },
            onReset = { model.applyFilters(it) }
        )
    }
}

/** The filter dialog, over the committed InvoiceFiltersDialogContent. */
@Composable
private fun InvoiceFiltersDialog(
    all: List<InvoiceEntity>,
    current: InvoiceListViewModel.InvoiceFilters,
    onDismiss: () -> Unit,
    onApply: (InvoiceListViewModel.InvoiceFilters) -> Unit,
    onReset: (InvoiceListViewModel.InvoiceFilters) -> Unit
) {
    val focusManager = LocalFocusManager.current
    // Each field starts from the committed filters and is edited locally; nothing reaches the view
    // model until apply or reset fires. Because remember has no key, a change to current while the
    // dialog is open does not reset these fields.
    val fromMillis = remember { mutableStateOf(current.fromMillis) }
    val toMillis = remember { mutableStateOf(current.toMillis) }
    val showFrom = remember { mutableStateOf(false) }
    val showTo = remember { mutableStateOf(false) }
    val dateError = remember { mutableStateOf<String?>(null) }
    val customer = remember { mutableStateOf(current.customer) }
    val customerExpanded = remember { mutableStateOf(false) }
    val invoiceNumber = remember { mutableStateOf(current.invoiceNumber) }
    // Copied with toList so the payment toggles work on a list.
    val paymentMethods = remember { mutableStateOf(current.paymentMethods.toList()) }
    val status = remember { mutableStateOf<InvoiceStatus?>(current.status) }
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()) }
    // Suggestions come from invoice history: each distinct customer name on any invoice, kept only
    // when the typed text is non-blank and appears in the name, ignoring case. Typing "ab" matches
    // "Abc", and an empty field gives no suggestions. distinctBy keeps the first invoice's PIB for
    // a name that appears several times.
    val matched = all.mapNotNull { inv -> inv.customerName?.let { CustomerFilterOption(it, inv.customerPib.orEmpty(), it, it) } }
        .distinctBy { it.name }
        .filter { customer.value.isNotBlank() && it.name.contains(customer.value, ignoreCase = true) }

    // Dismissing by back or an outside tap drops the local edits, because only apply and reset
    // pass them on.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = androidx.compose.material3.MaterialTheme.shapes.large) {
            // The dates go in already formatted, and the states go in as MutableState so the
            // content writes its edits back here. The call's result is invoked in place.
            InvoiceFiltersDialogContent(
                dateFormat.format(Date(fromMillis.value)), focusManager, showFrom, dateFormat.format(Date(toMillis.value)), showTo,
                dateError, customer, customerExpanded, matched, invoiceNumber, paymentMethods, status, fromMillis, toMillis,
                onReset, onApply, current
            )()
        }
    }
    // The date pickers are drawn after the Dialog so they stack above it. Each one writes only its
    // own bound.
    if (showFrom.value) DateDialog(fromMillis, showFrom)
    if (showTo.value) DateDialog(toMillis, showTo)
}

@Composable
private fun DateDialog(target: MutableState<Long>, show: MutableState<Boolean>) {
    // The picker starts on the bound's current millis. Its state lives only while this dialog is
    // shown, so each opening starts again from target.
    val state = rememberDatePickerState(initialSelectedDateMillis = target.value)
    // Dismissing leaves target unchanged. OK copies the selection only when there is one, so a
    // cleared picker does not wipe the bound.
    DatePickerDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { target.value = it }
                show.value = false
            }) { Text("OK") }
        }
    ) { DatePicker(state = state) }
}
