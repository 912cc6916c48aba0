/*
 * Selects a report type, an optional ENU code and an epoch-millisecond time window.
 */
package com.bit.bitfiskal.domain.model

data class BasicReportFilter(
    val reportType: ReportType,
    val enuCode: String?,
    val fromEpochMillis: Long,
    val toEpochMillis: Long
)
