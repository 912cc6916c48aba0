/*
 * Keeps a live copy of every stored invoice next to a filtered view of it. applyFilters and
 * resetFilters replace the single filter value, and combine runs matches over the whole list again
 * whenever the invoices or the filters change. The filters start on today's local day, built from
 * the Calendar helpers below.
 */
package com.bit.bitfiskal.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.data.repository.InvoiceRepository
import com.bit.bitfiskal.domain.model.InvoiceStatus
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Every stored invoice (the details, edit and preview routes find theirs here) and the list the
 * filters leave, newest first.
 */
class InvoiceListViewModel(
    private val repository: InvoiceRepository,
    private val fiscalService: FiscalService,
    private val appContext: Context
) : ViewModel() {

    data class InvoiceFilters(
        val fromMillis: Long,
        val toMillis: Long,
        val customer: String = "",
        val invoiceNumber: String = "",
        val paymentMethods: Set<String> = emptySet(),
        val status: InvoiceStatus? = null
    )

    val invoices: StateFlow<List<InvoiceEntity>> =
        repository.invoices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _filters = MutableStateFlow(todayFilters())
    val filters: StateFlow<InvoiceFilters> = _filters.asStateFlow()

    /**
     * Eager sharing starts filtering at construction; collectors see the empty list until the
     * first combined emission.
     */
    val filteredInvoices: StateFlow<List<InvoiceEntity>> =
        combine(invoices, _filters) { list, f -> list.filter { matches(it, f) } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun applyFilters(filters: InvoiceFilters) {
        _filters.value = filters
    }

    fun resetFilters() {
        _filters.value = todayFilters()
    }

    companion object {
        /**
         * The date range is inclusive; customer text matches the name or PIB, the number matches
         * as text, and an empty payment set or a null status matches all.
         */
        fun matches(invoice: InvoiceEntity, f: InvoiceFilters): Boolean {
            // Both bounds are inclusive: with from 1000 and to 1999, an invoice stamped 1999
            // passes and one stamped 2000 does not.
            if (invoice.createdAtEpochMillis !in f.fromMillis..f.toMillis) return false
            if (f.customer.isNotBlank()) {
                val name = invoice.customerName.orEmpty()
                val pib = invoice.customerPib.orEmpty()
                // The name match ignores case and the PIB match does not; a missing name or PIB is
                // tested as empty text.
                if (!name.contains(f.customer, ignoreCase = true) && !pib.contains(f.customer)) return false
            }
            // This is a substring test on the number's decimal text, so the filter "12" matches
            // numbers 12, 120 and 312.
            if (f.invoiceNumber.isNotBlank() && !invoice.number.toString().contains(f.invoiceNumber)) return false
            if (f.paymentMethods.isNotEmpty() && invoice.paymentMethod !in f.paymentMethods) return false
            if (f.status != null && invoice.status != f.status) return false
            return true
        }
    }
}

/** Today from 00:00:00.000 to 23:59:59.999, local time, and no other filter. */
fun todayFilters(): InvoiceListViewModel.InvoiceFilters {
    val now = System.currentTimeMillis()
    // Both bounds come from one clock reading, so they fall on the same day even close to
    // midnight.
    return InvoiceListViewModel.InvoiceFilters(fromMillis = startOfDayMillis(now), toMillis = endOfDayMillis(now))
}

/**
 * Calendar.getInstance uses the default time zone, so the day is the device's local day.
 */
fun startOfDayMillis(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Adding one calendar day instead of 86,400,000 ms keeps the bound right on daylight-saving days
 * of 23 or 25 hours; minus 1 gives the last inclusive millisecond.
 */
fun endOfDayMillis(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = startOfDayMillis(millis)
    add(Calendar.DAY_OF_MONTH, 1)
}.timeInMillis - 1
