/*
 * Carries out remote admin commands on the device and reports each outcome as a CommandResult.
 * execute picks a handler by the command type string. Handlers toggle the local disabled flag,
 * reset failed fiscal queue entries and kick the scheduler, unlock the PIB in the company profile
 * table, refresh the license, collect diagnostics, or pull catalog data. Any Exception thrown by a
 * handler is caught in execute and turned into a FAILED result, so each call returns a value
 * instead of throwing. Database-backed handlers reach the Room database by casting
 * applicationContext to App.
 */
package com.bit.bitfiskal.remote

import android.content.Context

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.repository.FiscalQueueAdminRepository
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.sync.FiscalQueueScheduler
import com.bit.bitfiskal.sync.MasterSyncResult
import com.bit.bitfiskal.sync.SyncManager

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class RemoteCommandProcessor(
    private val context: Context
) {

    /**
     * Handlers here set status only to "DONE" or "FAILED". resultJson carries handler-specific
     * keys, or null when there is nothing extra to report.
     */
    data class CommandResult(
        val status: String,
        val resultCode: String? = null,
        val resultMessage: String? = null,
        val resultJson: Map<String, Any?>? = null
    )

    suspend fun execute(
        type: String,
        payload: Map<String, Any?>
    ): CommandResult {
        return try {
            // Matching is exact and case-sensitive, so "enable_app" falls to the else branch and
            // produces UNKNOWN_COMMAND with the raw type echoed in the message. No handler reads
            // payload.
            when (type) {
                "ENABLE_APP" -> enableApp()
                "DISABLE_APP" -> disableApp()

                "RETRY_FISCAL_QUEUE" -> retryFiscalQueue()

"UNLOCK_PIB" -> unlockPib()

                "REFRESH_LICENSE" -> refreshLicense()

                "PULL_DIAGNOSTICS" -> pullDiagnostics()

                "FORCE_MASTER_SYNC" -> forceMasterSync()

                else -> CommandResult(
                    status = "FAILED",
                    resultCode = "UNKNOWN_COMMAND",
                    resultMessage = "Nepoznata komanda: $type"
                )
            }
        } catch (e: Exception) {
            // localizedMessage can be null, for example for an exception built without a message,
            // so a fixed fallback text keeps resultMessage non-null.
            CommandResult(
                status = "FAILED",
                resultCode = "EXECUTION_ERROR",
                resultMessage = e.localizedMessage ?: "Greška pri izvršenju"
            )
        }
    }

private suspend fun unlockPib(): CommandResult {
    val app = context.applicationContext as App
    // The DAO's update count is reported as rows_updated. A count of 0 still yields DONE/OK, so
    // the caller must read the number to know whether anything changed.
    val rowsUpdated = app.db.companyProfileDao().unlockPib()

    return CommandResult(
        status = "DONE",
        resultCode = "OK",
        resultMessage = "PIB unlock izvršen",
        resultJson = mapOf(
            "rows_updated" to rowsUpdated
        )
    )
}

    private suspend fun forceMasterSync(): CommandResult {
    val result = SyncManager.pullCatalogData(context)

    // The sync time is stored before the result is inspected, so it advances on Empty and Error
    // outcomes as well as on Success.
    val syncedAt = nowIsoUtc()
    RemoteAdminLocalState.setLastMasterSyncAt(context, syncedAt)

    return when (result) {
        is MasterSyncResult.Success -> {
            CommandResult(
                status = "DONE",
                resultCode = "OK",
                resultMessage = "Catalog pull uspješan",
                resultJson = mapOf(
                    "items_count" to result.itemsCount,
                    "customers_count" to result.customersCount,
                    "operators_count" to result.operatorsCount
                )
            )
        }

        is MasterSyncResult.Empty -> {
            // An empty catalog is treated as a completed command, with code EMPTY and no JSON
            // counts.
            CommandResult(
                status = "DONE",
                resultCode = "EMPTY",
                resultMessage = "Nema kataloških podataka"
            )
        }

        is MasterSyncResult.Error -> {
            // The error code and message from the sync layer are passed through unchanged.
            CommandResult(
                status = "FAILED",
                resultCode = result.code,
                resultMessage = result.message
            )
        }
    }
}

    private suspend fun retryFiscalQueue(): CommandResult {
    val app = context.applicationContext as App
    val repository = FiscalQueueAdminRepository(app.db.fiscalQueueDao())

    // The retryable failures and the terminal failures are reset by two separate calls and counted
    // separately in the result JSON.
    val failed = repository.retryAllFailed(context)
    val permanent = repository.retryAllTerminalFailed(context)

    // The scheduler is kicked only after both resets, so the worker it starts finds the reset
    // entries. The string tags the trigger source.
    FiscalQueueScheduler.kick(
        context.applicationContext,
        "remote_admin_retry_fiscal_queue"
    )

    return CommandResult(
        status = "DONE",
        resultCode = "OK",
        resultMessage = "Fiscal queue retry pokrenut",
        resultJson = mapOf(
            "retried_failed" to failed,
            "retried_terminal_failed" to permanent
        )
    )
}

    /**
     * Sets the persisted flag with a fixed reason. enableApp clears the reason back to null when
     * it lifts the flag.
     */
    private fun disableApp(): CommandResult {
        RemoteAdminLocalState.setAppDisabled(
            context = context,
            disabled = true,
            reason = "Remote disabled by admin"
        )

        return CommandResult(
            status = "DONE",
            resultCode = "OK",
            resultMessage = "App disabled lokalno"
        )
    }

    private fun enableApp(): CommandResult {
        RemoteAdminLocalState.setAppDisabled(
            context = context,
            disabled = false,
            reason = null
        )

        return CommandResult(
            status = "DONE",
            resultCode = "OK",
            resultMessage = "App enabled lokalno"
        )
    }

    private suspend fun refreshLicense(): CommandResult {
        val result = LicenseManager.refreshLicense(context)

        return when (result) {
            is LicenseManager.ActivationResult.Success -> {
                // The company id, company name and expiry in epoch milliseconds come from the
                // refreshed license info.
                CommandResult(
                    status = "DONE",
                    resultCode = "OK",
                    resultMessage = "Licenca osvježena",
                    resultJson = mapOf(
                        "company_id" to result.info.companyId,
                        "company_name" to result.info.companyName,
                        "expires_at_epoch_millis" to result.info.expiresAtEpochMillis
                    )
                )
            }

            is LicenseManager.ActivationResult.Error -> {
                CommandResult(
                    status = "FAILED",
                    resultCode = result.code,
                    resultMessage = result.message
                )
            }
        }
    }

    private suspend fun pullDiagnostics(): CommandResult {
        // The collector's map is returned as resultJson without any filtering or renaming.
        val diagnostics = DiagnosticsCollector.collect(context)

        return CommandResult(
            status = "DONE",
            resultCode = "OK",
            resultMessage = "Diagnostics prikupljen",
            resultJson = diagnostics
        )
    }

    /**
     * ISO_INSTANT prints UTC time with a trailing Z and omits the fractional part when it is zero.
     */
    private fun nowIsoUtc(): String {
        return DateTimeFormatter.ISO_INSTANT.format(
            Instant.now().atOffset(ZoneOffset.UTC)
        )
    }
}
