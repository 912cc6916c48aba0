package com.bit.bitfiskal.domain.model

/**
 * The three basic reports: the daily report, the snapshot (presjek stanja) and the period report.
 */
enum class ReportType {
    /**
     * A new value needs a branch in ReportPeriodResolver.resolve, because its when must cover
     * every value.
     */
    DNEVNI,
    PRESJEK,
    PERIODICNI
}
