/*
 * Renders the body of the invoice filter dialog: a title, a scrollable list of filter sections and
 * a pair of Reset/Apply buttons. All editable values live in MutableState holders that the caller
 * passes in, so each section writes straight into them and the buttons read or overwrite the same
 * holders. Reset writes today's defaults back into every holder and reports them through onReset.
 * Apply first checks the date range, then copies the holder values over the current filters and
 * hands the result to onApply. The fromText and toText strings are only shown; the millis holders
 * carry the dates that are applied.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.presentation.endOfDayMillis
import com.bit.bitfiskal.presentation.startOfDayMillis
import com.bit.bitfiskal.presentation.todayFilters

/**
 * Holds references to the caller's state holders, so any write made here is seen by every
 * composable that reads the same holders. Display inputs and callbacks are fixed for the life of
 * an instance.
 */
internal class InvoiceFiltersDialogContent(
    private val fromText: String,
    private val focusManager: FocusManager,
    private val showFromDatePicker: MutableState<Boolean>,
    private val toText: String,
    private val showToDatePicker: MutableState<Boolean>,
    private val dateError: MutableState<String?>,
    private val customer: MutableState<String>,
    private val customerExpanded: MutableState<Boolean>,
    private val matchedCustomers: List<CustomerFilterOption>,
    private val invoiceNumber: MutableState<String>,
    private val paymentMethods: MutableState<List<String>>,
    private val status: MutableState<InvoiceStatus?>,
    private val fromMillis: MutableState<Long>,
    private val toMillis: MutableState<Long>,
    private val onReset: (InvoiceListViewModel.InvoiceFilters) -> Unit,
    private val onApply: (InvoiceListViewModel.InvoiceFilters) -> Unit,
    private val current: InvoiceListViewModel.InvoiceFilters,
) {
    /**
     * The operator form lets a caller compose the dialog body by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        return Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(text = "Filteri", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Light))
            Spacer(modifier = Modifier.height(12.dp))
            // The 520 dp cap keeps a long section list scrolling inside the dialog, so the button
            // row below stays on screen.
            LazyColumn(modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The date section gets the dateError holder so it can show the message that
                // applyFilters sets when the range is reversed.
                item(content = {
                    with(DateFilterItem(fromText, focusManager, showFromDatePicker, toText, showToDatePicker, dateError)) { Content() }
                })
                item(content = {
                    CustomerFilterSection(matchedCustomers, customer, customerExpanded)
                })
                item(content = {
                    InvoiceNumberFilterItem(invoiceNumber)
                })
                item(content = {
                    with(PaymentMethodsItem(focusManager, paymentMethods)) { Content() }
                })
                // This section receives the LazyItemScope explicitly, where the date and payment
                // sections run their Content inside a with block.
                item(content = {
                    InvoiceStatusFilterItem(focusManager, status)(this)
                })
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1, so they split the row width evenly.
                OutlinedButton(onClick = { resetFilters(focusManager = focusManager,
                    onReset = onReset,
                    fromMillis = fromMillis,
                    toMillis = toMillis,
                    customer = customer,
                    invoiceNumber = invoiceNumber,
                    paymentMethods = paymentMethods,
                    status = status,
                    dateError = dateError,
                    customerExpanded = customerExpanded) },
                    content = {Text(text = "Poništi")},
                    modifier = Modifier.weight(1.0f))
                // current is the base for the copy, so any filter field this dialog does not edit
                // keeps its existing value.
                Button(onClick = { applyFilters(focusManager = focusManager,
                    onApply = onApply,
                    filters = current,
                    fromMillis = fromMillis,
                    toMillis = toMillis,
                    dateError = dateError,
                    customer = customer,
                    invoiceNumber = invoiceNumber,
                    paymentMethods = paymentMethods,
                    status = status) },
                    content = {Text(text = "Primijeni")},
                    modifier = Modifier.weight(1.0f))
            }
        }
    }

    companion object {
        /**
         * Brings every holder back to its default and then reports the cleared filters. The dates
         * come from todayFilters, so the dialog and the callback receive the same range.
         */
        private fun resetFilters(
            focusManager: FocusManager,
            onReset: (InvoiceListViewModel.InvoiceFilters) -> Unit,
            fromMillis: MutableState<Long>,
            toMillis: MutableState<Long>,
            customer: MutableState<String>,
            invoiceNumber: MutableState<String>,
            paymentMethods: MutableState<List<String>>,
            status: MutableState<InvoiceStatus?>,
            dateError: MutableState<String?>,
            customerExpanded: MutableState<Boolean>,
        ) {
            // Reading both dates from one todayFilters result keeps from and to consistent with
            // each other and with the object passed to onReset.
            val cleared = todayFilters()
            fromMillis.value = cleared.fromMillis
            toMillis.value = cleared.toMillis
            // Clearing the error here removes any earlier reversed-range message together with the
            // dates that caused it.
            dateError.value = null
            customer.value = ""
            paymentMethods.value = emptyList()
            invoiceNumber.value = ""
            status.value = null
            // Collapsing the customer suggestions keeps a stale match list from staying open over
            // the emptied field.
            customerExpanded.value = false
            focusManager.clearFocus()
            // onReset runs last, after every holder already shows the cleared values.
            onReset(cleared)
        }

        /**
         * Either rejects a reversed date range by setting dateError and returning, or builds the
         * new filters from the holders and passes them to onApply.
         */
        private fun applyFilters(
            focusManager: FocusManager,
            onApply: (InvoiceListViewModel.InvoiceFilters) -> Unit,
            filters: InvoiceListViewModel.InvoiceFilters,
            fromMillis: MutableState<Long>,
            toMillis: MutableState<Long>,
            dateError: MutableState<String?>,
            customer: MutableState<String>,
            invoiceNumber: MutableState<String>,
            paymentMethods: MutableState<List<String>>,
            status: MutableState<InvoiceStatus?>,
        ) {
            focusManager.clearFocus()
            // The comparison is strict, so equal from and to values pass. On failure, onApply is
            // not called and only dateError changes.
            if (fromMillis.value > toMillis.value) {
                dateError.value = "Datum od ne može biti veći od datuma do."
                return
            }
            // Dates widen to whole days through startOfDayMillis and endOfDayMillis. Text fields
            // are trimmed, so "  123 " becomes "123". toSet drops repeated payment methods, so
            // ["Cash", "Cash"] becomes {"Cash"}.
            onApply(filters.copy(fromMillis = startOfDayMillis(fromMillis.value),
                toMillis = endOfDayMillis(toMillis.value),
                customer = customer.value.trim(),
                invoiceNumber = invoiceNumber.value.trim(),
                paymentMethods = paymentMethods.value.toSet(),
                status = status.value))
        }
    }
}
