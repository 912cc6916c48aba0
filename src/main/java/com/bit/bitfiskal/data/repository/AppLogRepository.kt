/*
 * Wraps the log DAO so that every stored row is normalized and every query is bounded. insert
 * stamps the current time, uppercases level, area and event, and cuts the message to 2,000
 * characters. Reads clamp their limit to 1..1,000. search uppercases its filters so they match the
 * uppercased stored values. cleanup deletes rows by age first and then calls the DAO's row-cap
 * trim.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.AppLogDao
import com.bit.bitfiskal.data.local.AppLogEntity
import kotlinx.coroutines.flow.Flow
import java.util.Locale

class AppLogRepository(
    private val dao: AppLogDao
) {
    suspend fun insert(
        level: String,
        area: String,
        event: String,
        message: String,
        invoiceId: Long? = null
    ) {
        val createdAt = System.currentTimeMillis()
        // Locale.ROOT keeps uppercasing the same on every device locale, so the stored values
        // match the uppercased filters that search uses.
        val safeLevel = level.uppercase(Locale.ROOT)
        val safeArea = area.uppercase(Locale.ROOT)
        val safeEvent = event.uppercase(Locale.ROOT)
        val safeMessage = message.take(MAX_MESSAGE_LENGTH)
        dao.insert(
            AppLogEntity(
                createdAtEpochMillis = createdAt,
                level = safeLevel,
                area = safeArea,
                event = safeEvent,
                invoiceId = invoiceId,
                message = safeMessage
            )
        )
    }

    /**
     * The limit is clamped, so 0 becomes 1 and 5,000 becomes 1,000.
     */
    suspend fun getRecent(limit: Int = 100): List<AppLogEntity> =
        dao.getRecent(limit.coerceIn(1, MAX_EXPORT_LIMIT))

    suspend fun getRecentErrors(limit: Int = 50): List<AppLogEntity> =
        dao.getRecentByLevel(level = "ERROR", limit = limit.coerceIn(1, MAX_EXPORT_LIMIT))

    suspend fun search(
        level: String? = null,
        area: String? = null,
        invoiceId: Long? = null,
        limit: Int = 200
    ): List<AppLogEntity> = dao.search(
        level = level?.uppercase(Locale.ROOT),
        area = area?.uppercase(Locale.ROOT),
        invoiceId = invoiceId,
        limit = limit.coerceIn(1, MAX_EXPORT_LIMIT)
    )

    fun observeRecent(limit: Int = 200): Flow<List<AppLogEntity>> =
        dao.observeRecent(limit.coerceIn(1, MAX_EXPORT_LIMIT))

    suspend fun cleanup(
        retentionDays: Int = DEFAULT_RETENTION_DAYS,
        maxRows: Int = DEFAULT_MAX_ROWS
    ) {
        // Out-of-range arguments are clamped rather than rejected: 0 days becomes 1, and 50 rows
        // becomes 100.
        val safeRetentionDays = retentionDays.coerceIn(1, 90)
        val safeMaxRows = maxRows.coerceIn(100, 10_000)
        // The 24L forces Long arithmetic so the product cannot overflow Int. With the default 14
        // days, the cutoff is 1,209,600,000 ms before now.
        val cutoff = System.currentTimeMillis() - safeRetentionDays * 24L * 60L * 60L * 1000L
        dao.deleteOlderThan(cutoff)
        dao.trimToMaxRows(safeMaxRows)
    }

    suspend fun clearAll(): Int = dao.clearAll()

    companion object {
        const val DEFAULT_RETENTION_DAYS = 14
        const val DEFAULT_MAX_ROWS = 2_000
        private const val MAX_EXPORT_LIMIT = 1_000
        private const val MAX_MESSAGE_LENGTH = 2_000
    }
}
