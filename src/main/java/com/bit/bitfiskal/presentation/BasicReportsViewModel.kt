/*
 * Holds the report screen's state and reloads the report whenever the report type or date range
 * changes. Each setter first adjusts the dates to fit the report type, then calls
 * recalculatePeriod to turn them into epoch-millisecond bounds, and only then calls loadReport.
 * loadReport reads those bounds from a snapshot of the state, so this order matters. Only one load
 * runs at a time, and its result or error is written back into the single state flow.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.repository.ReportRepository
import com.bit.bitfiskal.domain.model.BasicReportFilter
import com.bit.bitfiskal.domain.model.ReportPeriodResolver
import com.bit.bitfiskal.domain.model.ReportType
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel za ekran osnovnih izvjestaja.
 */
class BasicReportsViewModel(private val repository: ReportRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(
        BasicReportsUiState(
            selectedFromDate = LocalDate.now(),
            selectedToDate = LocalDate.now()
        )
    )
    val uiState: StateFlow<BasicReportsUiState> = _uiState.asStateFlow()
    /**
     * The only handle to the running load, so the next call to loadReport can cancel it.
     */
    private var loadJob: Job? = null

    init {
        // Only fills in the epoch bounds at start-up; no report is loaded until a setter or
        // loadReport is called.
        recalculatePeriod()
    }

    fun setType(type: ReportType) {
        val current = _uiState.value
        val fromDate = current.selectedFromDate
        // Daily and snapshot reports cover one day, so the end date is set to the start date; the
        // periodic type keeps the existing range.
        val nextState = when (type) {
            ReportType.DNEVNI -> current.copy(selectedType = type, selectedToDate = fromDate)
            ReportType.PRESJEK -> current.copy(selectedType = type, selectedToDate = fromDate)
            ReportType.PERIODICNI -> current.copy(selectedType = type)
        }
        _uiState.value = nextState
        recalculatePeriod()
        loadReport()
    }

    fun setFromDate(date: LocalDate) {
        val current = _uiState.value
        val nextState = when (current.selectedType) {
            ReportType.DNEVNI, ReportType.PRESJEK -> current.copy(selectedFromDate = date, selectedToDate = date)
            ReportType.PERIODICNI -> {
                // Keeps from not after to, so for example a start of the 7th with an end of the
                // 5th moves the end to the 7th.
                val to = if (date.isAfter(current.selectedToDate)) date else current.selectedToDate
                current.copy(selectedFromDate = date, selectedToDate = to)
            }
        }
        _uiState.value = nextState
        recalculatePeriod()
        loadReport()
    }

    fun setToDate(date: LocalDate) {
        val current = _uiState.value
        // End dates are ignored for single-day types, because setFromDate already keeps both dates
        // equal for them.
        if (current.selectedType != ReportType.PERIODICNI) return
        val from = if (date.isBefore(current.selectedFromDate)) date else current.selectedFromDate
        _uiState.value = current.copy(selectedFromDate = from, selectedToDate = date)
        recalculatePeriod()
        loadReport()
    }

    fun loadReport() {
        // The filter comes from this snapshot, so it already has the bounds that recalculatePeriod
        // just set.
        val state = _uiState.value
        // A newer load cancels the one still running, so an older report never lands last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            runCatching {
                repository.buildBasicReport(
                    BasicReportFilter(
                        reportType = state.selectedType,
                        enuCode = state.selectedEnu,
                        fromEpochMillis = state.fromEpochMillis,
                        toEpochMillis = state.toEpochMillis
                    )
                )
            }.onSuccess { report ->
                ensureActive()
                // ensureActive throws if this load has been cancelled, and runCatching also
                // catches cancellation; together these stop a superseded load from writing either
                // a report or an error message.
                _uiState.value = _uiState.value.copy(isLoading = false, report = report)
            }.onFailure { throwable ->
                ensureActive()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = throwable.message ?: "Greška pri izradi izvještaja."
                )
            }
        }
    }

    private fun recalculatePeriod() {
        val state = _uiState.value
        val period = ReportPeriodResolver.resolve(
            type = state.selectedType,
            fromDate = state.selectedFromDate,
            toDate = state.selectedToDate
        )
        // The pair's first value becomes the start bound and its second the end bound.
        _uiState.value = state.copy(
            fromEpochMillis = period.first,
            toEpochMillis = period.second
        )
    }
}
