package com.bit.bitfiskal.presentation

import com.bit.bitfiskal.domain.model.BasicReportData
import com.bit.bitfiskal.domain.model.ReportType
import java.time.LocalDate

/**
 * UI stanje ekrana za osnovne izvjestaje.
 */
data class BasicReportsUiState(
    val isLoading: Boolean = false,
    val selectedType: ReportType = ReportType.DNEVNI,
    val selectedEnu: String? = null,
    val selectedFromDate: LocalDate = LocalDate.now(),
    val selectedToDate: LocalDate = LocalDate.now(),
    val fromEpochMillis: Long = 0L,
    val toEpochMillis: Long = 0L,
    val report: BasicReportData? = null,
    val errorMessage: String? = null
)
