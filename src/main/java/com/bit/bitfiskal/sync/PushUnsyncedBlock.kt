/*
 * Pushes every unsynced invoice and cash movement to the sync API in one request. Only after the
 * server answers with status OK are exactly those fetched records marked as synced. A shared
 * push-running flag on SyncManager stops a second concurrent call from sending the same rows, and
 * the finally block clears that flag on every exit path. The response body is read as raw text,
 * with anything before its first brace dropped, then parsed with Gson into SyncPushResponse.
 * Counters the server leaves out become zero in the Success result.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import android.util.Log
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.SyncPushRequest
import com.bit.bitfiskal.data.remote.SyncPushResponse
import com.bit.bitfiskal.license.LicenseManager
import com.google.gson.Gson

/**
 * Upload lokalnih, jos nesync-anih racuna i gotovinskih pokreta na sync API.
 * Server vraca status i brojace insert-a i update-a; poslani zapisi se nakon OK odgovora oznacavaju kao sync-ani.
 */
internal suspend fun pushUnsyncedBlock(context: Context): SyncResult {
    // compareAndSet sets the flag only when it is false, so a caller that arrives while another
    // push is running gets NothingToSync rather than an error.
    if (!SyncManager.isPushRunning.compareAndSet(false, true)) {
        Log.d("SEP_SYNC", "pushUnsynced: already running, skipping.")
        return SyncResult.NothingToSync
    }

    // The early returns inside this try still pass through finally, so each of them releases the
    // push flag.
    try {
        val licenseInfo =
            LicenseManager.getLicenseInfo(context)
                ?: return SyncResult.Error("NO_LICENSE", "Licenca nije aktivirana")

        val app = context.applicationContext as App
        val db = app.db
        val invoiceDao = db.invoiceDao()
        val movementDao = db.cashMovementDao()

        // Both lists are read once, and their ids are reused for marking after the server replies.
        // Rows written after this read stay unsynced until the next push.
        val unsyncedInvoices = invoiceDao.getUnsyncedInvoices()
        val unsyncedMovements = movementDao.getUnsyncedMovements()

        if (unsyncedInvoices.isEmpty() && unsyncedMovements.isEmpty()) {
            return SyncResult.NothingToSync
        }

        val deviceId = DeviceIdProvider.getDeviceId(context)
        val companyId = licenseInfo.companyId

        val request =
            SyncPushRequest(
                device_uuid = deviceId,
                company_id = companyId,
                invoices = unsyncedInvoices.map { it.toSyncDto() },
                cash_movements = unsyncedMovements.map { it.toSyncDto() },
            )

        // Greske mreze, servera i oznacavanja vracaju se kao NETWORK_ERROR
        return try {
            val resp = ApiClient.syncApi.syncPushRaw(request)

            // A non-2xx reply becomes an error coded like HTTP_500. Its message uses the error
            // body text if there is one, otherwise the HTTP status message.
            if (!resp.isSuccessful) {
                val err = resp.errorBody()?.string()
                Log.d("SEP_SYNC", "SYNC HTTP ERROR ${resp.code()} body = $err")
                return SyncResult.Error(
                    code = "HTTP_${resp.code()}",
                    message = "HTTP greška: ${err ?: resp.message()}",
                )
            }

            var raw = resp.body()?.string()
            if (raw.isNullOrBlank()) {
                return SyncResult.Error("EMPTY_RESPONSE", "Server nije vratio JSON")
            }

            Log.d("SEP_SYNC", "SYNC RAW RESPONSE = $raw")

            raw = raw.trim()
            // Example: for xx{"status":"OK"} indexOf returns 2 and the substring starts at the
            // brace. If there is no brace (-1) or the brace is already first (0), raw is left as
            // it is.
            val jsonStart = raw.indexOf('{')
            if (jsonStart > 0) {
                raw = raw.substring(jsonStart)
            }
            Log.d("SEP_SYNC", "SYNC JSON PART = $raw")

            val gson = Gson()
            val response =
                try {
                    gson.fromJson(raw, SyncPushResponse::class.java)
                } catch (e: Exception) {
                    return SyncResult.Error("BAD_JSON", e.localizedMessage)
                }

            // Status must equal "OK" exactly. Any other value is passed on as the error code,
            // together with the server's message.
            if (response.status != "OK") {
                return SyncResult.Error(response.status, response.message)
            }

            val invoiceIdsToMark = unsyncedInvoices.map { it.id }
            val movementIdsToMark = unsyncedMovements.map { it.id }

            // These guards skip the DAO call when a list is empty, so only one kind of record is
            // marked when only that kind was sent.
            if (invoiceIdsToMark.isNotEmpty()) {
                invoiceDao.markInvoicesSynced(invoiceIdsToMark)
            }
            if (movementIdsToMark.isNotEmpty()) {
                movementDao.markMovementsSynced(movementIdsToMark)
            }

            SyncResult.Success(
                insertedInvoices = response.inserted_invoices ?: 0,
                updatedInvoices = response.updated_invoices ?: 0,
                insertedMovements = response.inserted_movements ?: 0,
                updatedMovements = response.updated_movements ?: 0,
            )
        } catch (e: Exception) {
            SyncResult.Error("NETWORK_ERROR", e.localizedMessage)
        }
    } finally {
        SyncManager.isPushRunning.set(false)
    }
}
