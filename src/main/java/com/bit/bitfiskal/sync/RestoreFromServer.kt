/*
 * Restores invoices and cash movements from the server. It first pushes unsynced local data, then
 * requests a full sync for this device and its licensed company. Server copies are written inside
 * one Room transaction, and the loops skip records whose local copy is unsynced. Errors from the
 * sync call and the writes are returned as RestoreResult.Error instead of being thrown.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.SyncFullRequest
import com.bit.bitfiskal.license.LicenseManager
import retrofit2.HttpException

internal suspend fun restoreFromServerBody(context: Context): RestoreResult {
    // This runs before the try block, so an exception from the push reaches the caller instead of
    // becoming a RestoreResult.Error.
    SyncManager.pushUnsynced(context)

    val licenseInfo = LicenseManager.getLicenseInfo(context)
        ?: return RestoreResult.Error("NO_LICENSE", "Licenca nije aktivirana")
    val db = (context.applicationContext as App).db
    val deviceId = DeviceIdProvider.getDeviceId(context)

    try {
        val response = ApiClient.syncApi.syncFull(
            SyncFullRequest(
                device_uuid = deviceId,
                company_id = licenseInfo.companyId
            )
        )

        if (response.status != "OK") {
            return RestoreResult.Error(response.status, response.message)
        }

        val remoteInvoices = response.invoices.map { it.toEntity() }
        val remoteMovements = response.cash_movements.map { it.toEntity() }

        // An empty server response returns before the transaction, so no local rows are deleted.
        if (remoteInvoices.isEmpty() && remoteMovements.isEmpty()) {
            return RestoreResult.Empty
        }

        // The deletes and inserts run in one transaction, so a failure part-way rolls back and
        // leaves the previous local rows in place.
        db.withTransaction {
            val invoiceDao = db.invoiceDao()
            val cashMovementDao = db.cashMovementDao()

            invoiceDao.deleteOnlySyncedInvoices()
            cashMovementDao.deleteOnlySyncedMovements()

            // Local unsynced rows are kept; synced ones are replaced by the server copy
            remoteInvoices.forEach { remote ->
                val existing = invoiceDao.findByInvoiceUuid(remote.invoiceUuid)
                when {
                    existing == null -> invoiceDao.insert(remote)
                    // The copy keeps the existing local id, so the server data is written under
                    // the same primary key.
                    existing.isSynced -> invoiceDao.insert(
                        remote.copy(id = existing.id)
                    )
                    else -> {
                    }
                }
            }

            remoteMovements.forEach { remote ->
                val existing = cashMovementDao.findByMovementUuid(remote.movementUuid)
                when {
                    existing == null -> cashMovementDao.insert(remote)
                    existing.isSynced -> cashMovementDao.insert(
                        remote.copy(id = existing.id)
                    )
                    else -> {
                    }
                }
            }
        }

        return RestoreResult.Success

    } catch (e: Exception) {
        // An HTTP failure such as status 500 gives code "HTTP_500", with the error body or the
        // HTTP message. Any other exception, including a database error, gives code NETWORK_ERROR.
        return if (e is HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.d("SEP_SYNC", "RESTORE HTTP ERROR ${e.code()} body = $errorBody")

            RestoreResult.Error(
                code = "HTTP_${e.code()}",
                message = "HTTP greška: ${errorBody ?: e.message()}"
            )
        } else {
            RestoreResult.Error(
                code = "NETWORK_ERROR",
                message = e.localizedMessage
            )
        }
    }
}
