/*
 * Builds one diagnostics snapshot map covering device build details, license and remote-admin
 * state, fiscal and printer setup, fiscal queue counts and recent app log entries. collect reads
 * each queue count once and reuses it in both the flat keys and queue_snapshot. Log rows are
 * converted through toDiagnosticsMap, and every timestamp goes through formatEpoch as UTC text.
 * Query failures are absorbed by safeInt and safeList, so one broken count or log read yields 0 or
 * an empty list instead of aborting the whole snapshot.
 */
package com.bit.bitfiskal.remote

import android.content.Context
import android.os.Build
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.local.AppLogEntity
import com.bit.bitfiskal.license.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DiagnosticsCollector {

    /**
     * The application context must be the App subclass, since the cast throws otherwise. The
     * PROCESSING count is reported only inside queue_snapshot, not as a flat key.
     */
    suspend fun collect(context: Context): Map<String, Any?> {
        val app = context.applicationContext as App
        val dao = app.db.fiscalQueueDao()
        val store = app.provisioningStore
        val license = LicenseManager.getLicenseInfo(context)

        // Each status is counted by a separate query. A 0 therefore means either no rows with that
        // status or a failed query.
        val pending = safeInt { dao.countByStatusSync("QUEUED") }
        val processing = safeInt { dao.countByStatusSync("PROCESSING") }
        val failed = safeInt { dao.countByStatusSync("FAILED") }
        val terminalFailed = safeInt { dao.countByStatusSync("TERMINAL_FAILED") }
        val done = safeInt { dao.countByStatusSync("DONE") }

        // Caps the general log at 120 entries and the errors at 50. Either list falls back to
        // empty on its own if its read fails.
        val recentLogs = safeList {
            app.appLogRepository.getRecent(limit = 120).map { it.toDiagnosticsMap() }
        }

        val recentErrors = safeList {
            app.appLogRepository.getRecentErrors(limit = 50).map { it.toDiagnosticsMap() }
        }

        val generatedAt = nowIsoUtc()

        // Several values appear twice, once as flat keys and once in the nested maps. The
        // remote-admin disabled state is read again for each copy.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "product" to Build.PRODUCT,
            "android_sdk" to Build.VERSION.SDK_INT,
            "android_release" to Build.VERSION.RELEASE,

            "license_key" to license?.licenseKey,
            "company_id" to license?.companyId,
            "company_name" to license?.companyName,
            "pib" to license?.pib,

            "queue_pending_count" to pending,
            "queue_failed_count" to failed,
            "queue_terminal_failed_count" to terminalFailed,
            "queue_done_count" to done,

            "last_master_sync_at" to RemoteAdminLocalState.getLastMasterSyncAt(context),
            "last_push_sync_at" to RemoteAdminLocalState.getLastPushSyncAt(context),

            "app_disabled" to RemoteAdminLocalState.isAppDisabled(context),
            "disabled_reason" to RemoteAdminLocalState.getDisabledReason(context),
            "generated_at" to generatedAt,
            "device_uuid" to DeviceIdProvider.getDeviceId(context),

            "app" to mapOf(
                "package" to context.packageName,
                "version" to appVersionName(context),
                "license_status" to LicenseManager.getLicenseState(context).name,
                "disabled" to RemoteAdminLocalState.isAppDisabled(context),
                "disabled_reason" to RemoteAdminLocalState.getDisabledReason(context)
            ),

            "android" to mapOf(
                "version" to Build.VERSION.RELEASE,
                "sdk" to Build.VERSION.SDK_INT,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "product" to Build.PRODUCT
            ),

            "fiscal" to mapOf(
                "pib_set" to !store.getPib().isNullOrBlank(),
                "business_unit_code" to (store.getBusinessUnitCode() ?: ""),
                "tcr_code" to (store.getTcrCode() ?: ""),
                "software_code_set" to !store.getSoftwareCode().isNullOrBlank(),
                "vat_registered" to store.isVatRegistered()
            ),

            "printer" to mapOf(
                "auto_print_enabled" to store.isAutoPrintEnabled(),
                "paper_width" to store.getReceiptPaperWidth(),
                "bluetooth_printer_set" to !store.getBluetoothPrinterMac().isNullOrBlank(),
                "bluetooth_printer_masked" to store.getBluetoothPrinterMac()?.let { maskMac(it) }
            ),

            "queue_snapshot" to mapOf(
                "pending" to pending,
                "processing" to processing,
                "failed" to failed,
                "terminal_failed" to terminalFailed,
                "done" to done
            ),

            "recent_logs" to recentLogs,
            "recent_errors" to recentErrors
        )
    }

    /**
     * created_at is the same epoch value rendered as UTC text, so a reader gets both the raw
     * millisecond value and readable text for each entry.
     */
    private fun AppLogEntity.toDiagnosticsMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "created_at_epoch_millis" to createdAtEpochMillis,
        "created_at" to formatEpoch(createdAtEpochMillis),
        "level" to level,
        "area" to area,
        "event" to event,
        "invoice_id" to invoiceId,
        "message" to message
    )

    /**
     * Any lookup failure, such as the package not being found, yields null rather than throwing.
     */
    private fun appVersionName(context: Context): String? {
        return try {
            val pm = context.packageManager
            val pInfo = pm.getPackageInfo(context.packageName, 0)
            pInfo.versionName
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Whitespace-only or null input gives null. For "AA:BB:CC:DD:EE:FF", the last two groups are
     * kept, giving "**:**:**:**:EE:FF". Any value without a colon becomes "***".
     */
    private fun maskMac(value: String?): String? {
        val mac = value?.trim().orEmpty()
        if (mac.isBlank()) return null
        return mac.split(":").let { parts ->
            if (parts.size >= 2) "**:**:**:**:" + parts.takeLast(2).joinToString(":") else "***"
        }
    }

    private fun nowIsoUtc(): String =
        formatEpoch(System.currentTimeMillis())

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * calls. Milliseconds are dropped: 0 formats as 1970-01-01T00:00:00Z.
     */
    private fun formatEpoch(epochMillis: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(epochMillis))
    }

    // Inline so the block may call suspending queries from collect()
    private inline fun safeInt(block: () -> Int): Int =
        try {
            block()
        } catch (_: Exception) {
            0
        }

    /**
     * Takes a suspending block, so the repository reads can suspend while any Exception is still
     * turned into an empty list.
     */
    private suspend inline fun <T> safeList(block: suspend () -> List<T>): List<T> =
        try {
            block()
        } catch (_: Exception) {
            emptyList()
        }
}
