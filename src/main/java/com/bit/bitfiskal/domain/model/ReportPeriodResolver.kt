package com.bit.bitfiskal.domain.model

import java.time.LocalDate
import java.time.ZoneId

/**
 * The epoch-millisecond bounds of a report, both inclusive: the daily report covers the whole
 * day, the snapshot runs from the start of the day to now (or the day's end, for a past day),
 * the period report from the first day's start to the last day's end.
 */
object ReportPeriodResolver {
    fun resolve(
        type: ReportType,
        fromDate: LocalDate,
        toDate: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis()
    ): Pair<Long, Long> {
        val start = fromDate.atStartOfDay(zone).toInstant().toEpochMilli()
        // The date's last millisecond: the next midnight minus 1. On a normal day that is start +
        // 86,400,000 - 1. A day with a clock change is an hour longer or shorter.
        val endOf = { date: LocalDate -> date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1 }
        return when (type) {
            ReportType.DNEVNI -> start to endOf(fromDate)
            ReportType.PRESJEK -> start to minOf(endOf(fromDate), nowMillis)
            // Only PERIODICNI reads toDate. The other two use fromDate alone.
            ReportType.PERIODICNI -> start to endOf(toDate)
        }
    }
}
