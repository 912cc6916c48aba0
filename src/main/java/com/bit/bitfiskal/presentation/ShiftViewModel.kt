/*
 * Drives the shift screen by merging the open shift, the shift history and the invoice list into
 * one ShiftUiState, and rebuilds the sales summary whenever any of them emits. Opening and closing
 * a shift first validate the typed amount. The repository call then runs in viewModelScope with
 * isSaving raised, and a user-facing message is set afterwards. Closing reads the summary already
 * held in state, so it depends on the collector in init having emitted. The companion formats
 * amounts and timestamps for display.
 */
package com.bit.bitfiskal.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ShiftEntity
import com.bit.bitfiskal.data.repository.InvoiceRepository
import com.bit.bitfiskal.data.repository.ShiftRepository
import com.bit.bitfiskal.domain.model.InvoiceStatus
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ShiftViewModel(
    private val shiftRepository: ShiftRepository,
    private val invoiceRepository: InvoiceRepository,
    private val appContext: Context
) : ViewModel() {
    private val _uiState = MutableStateFlow(ShiftUiState())
    val uiState: StateFlow<ShiftUiState> = _uiState

    init {
        viewModelScope.launch {
            // isSaving and message are carried over from the current state, so a repository
            // emission during a save neither clears the saving flag nor drops a pending message.
            combine(
                shiftRepository.observeOpenShift(),
                shiftRepository.observeAll(),
                invoiceRepository.invoices
            ) { openShift, shifts, invoices ->
                ShiftUiState(
                    openShift = openShift,
                    shifts = shifts,
                    summary = buildSummary(openShift, invoices),
                    isSaving = _uiState.value.isSaving,
                    message = _uiState.value.message
                )
            }.collect { state ->
                _uiState.value = state
            }
        }
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun openShift(openingCashInput: String) {
        val openingCash = parseAmount(openingCashInput)
        // Unparsable and negative input stops here before any coroutine starts, while zero is
        // accepted.
        if (openingCash == null || openingCash < 0.0) {
            _uiState.value = _uiState.value.copy(message = "Unesite ispravan iznos početne gotovine.")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, message = null)
            try {
                val app = appContext.applicationContext as App
                // A missing or blank username falls back to "operator", while a blank full name
                // becomes null instead.
                val operatorName = app.operatorSessionStore.getCurrentOperatorUsername()
                    ?.takeIf { it.isNotBlank() }
                    ?: "operator"
                val operatorDisplayName = app.operatorSessionStore.getCurrentOperatorFullName()
                    ?.takeIf { it.isNotBlank() }
                shiftRepository.openShift(operatorName, operatorDisplayName, openingCash)
                _uiState.value = _uiState.value.copy(message = "Smjena je otvorena.")
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    message = "Greška pri otvaranju smjene: ${error.message ?: "nepoznata greška"}"
                )
            } finally {
                // Runs after both success and failure, so the saving flag never stays raised.
                _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }

    fun closeShift(closingCashInput: String, note: String?) {
        val closingCash = parseAmount(closingCashInput)
        if (closingCash == null || closingCash < 0.0) {
            _uiState.value = _uiState.value.copy(message = "Unesite ispravan iznos završne gotovine.")
            return
        }

        val openShift = _uiState.value.openShift
        if (openShift == null) {
            _uiState.value = _uiState.value.copy(message = "Nema otvorene smjene.")
            return
        }

        // Taken from state at call time, before the coroutine starts. For example, a summary
        // expectedCash of 150.00 and an opening cash of 50.00 give 200.00.
        val expectedCash = _uiState.value.summary.expectedCash + openShift.openingCash

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, message = null)
            try {
                shiftRepository.closeShift(closingCash, expectedCash, note)
                _uiState.value = _uiState.value.copy(message = "Smjena je zatvorena.")
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    message = "Greška pri zatvaranju smjene: ${error.message ?: "nepoznata greška"}"
                )
            } finally {
                _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }

    // Only invoices created between the shift's opening and closing (or now) are counted.
    private fun buildSummary(openShift: ShiftEntity?, invoices: List<InvoiceEntity>): ShiftSalesSummary {
        if (openShift == null) return ShiftSalesSummary()

        val fromMillis = openShift.openedAtEpochMillis
        // A shift with no close time is measured up to now, and the range includes both ends.
        val toMillis = openShift.closedAtEpochMillis ?: System.currentTimeMillis()
        val shiftInvoices = invoices.filter { it.createdAtEpochMillis in fromMillis..toMillis }
        // Only these invoices feed the totals, while the pending and failed counts below are taken
        // from every invoice in the window.
        val fiscalized = shiftInvoices.filter { it.status.countsAsFiscalized }

        var cash = 0.0
        var card = 0.0
        var account = 0.0
        // Methods are matched case-insensitively, and TRANSFER and ACCOUNT share one bucket. Any
        // other method still counts toward the total but toward no bucket. For example, CASH 10,
        // CARD 5 and VOUCHER 3 give a total of 18, cash 10, card 5 and account 0.
        fiscalized.forEach { invoice ->
            when (invoice.paymentMethod.uppercase()) {
                "CASH" -> cash += invoice.totalAmount
                "CARD" -> card += invoice.totalAmount
                "TRANSFER", "ACCOUNT" -> account += invoice.totalAmount
            }
        }

        // These money calls resolve to the private Double-returning member, not the companion's
        // String formatter.
        return ShiftSalesSummary(
            fiscalized.size,
            money(fiscalized.sumOf { it.totalAmount }),
            money(cash),
            money(card),
            money(account),
            shiftInvoices.count { it.status == InvoiceStatus.PENDING_FISCAL },
            shiftInvoices.count { it.status == InvoiceStatus.FISCAL_FAILED }
        )
    }

    /**
     * Either a comma or a dot works as the decimal mark, so "12,50" gives 12.5. "1.234,50" becomes
     * "1.234.50" and yields null.
     */
    private fun parseAmount(input: String): Double? = input.trim().replace(',', '.').toDoubleOrNull()

    /**
     * Rounds to two decimals: 12.3456 becomes 1234.56, which rounds to 1235, giving 12.35.
     */
    private fun money(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

    companion object {
        /**
         * Uses a dot for grouping and a comma for decimals whatever the locale, so 1234.5 prints
         * as "1.234,50 €".
         */
        fun money(value: Double): String {
            val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
                decimalSeparator = ','
                groupingSeparator = '.'
            }
            return DecimalFormat("#,##0.00", symbols).format(value) + " €"
        }

        fun dateTime(epochMillis: Long?): String {
            // A null time shows as "-", and other values use the device's default time zone.
            if (epochMillis == null) return "-"
            return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(epochMillis))
        }
    }
}
