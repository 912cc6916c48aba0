/*
 * Fetches the company's catalog from the sync API and merges it into the local Room database. It
 * first checks the license, then sends the device id and company id, and maps the four returned
 * lists to entities. If all four lists are empty it returns Empty and leaves the database
 * untouched. Otherwise it writes them in one transaction and returns Success with the received
 * counts. A missing license, a non-OK status or any thrown exception becomes an Error.
 */
package com.bit.bitfiskal.sync

import android.content.Context

import androidx.room.withTransaction

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.CatalogSyncRequest
import com.bit.bitfiskal.data.remote.toEntity
import com.bit.bitfiskal.license.LicenseManager

suspend fun pullCatalogData(context: Context): MasterSyncResult {
    // With no license it returns NO_LICENSE at once, so the server is never contacted.
    val licenseInfo = LicenseManager.getLicenseInfo(context)
        ?: return MasterSyncResult.Error("NO_LICENSE", "Licenca nije aktivirana")

    // These lines run outside the try, so a failed cast or device-id lookup propagates to the
    // caller instead of becoming an Error result.
    val app = context.applicationContext as App
    val db = app.db

    val deviceId = DeviceIdProvider.getDeviceId(context)

    return try {
        val response = ApiClient.syncApi.syncCatalogPull(
            CatalogSyncRequest(
                device_uuid = deviceId,
                company_id = licenseInfo.companyId
            )
        )

        if (response.status != "OK") {
            MasterSyncResult.Error(response.status, response.message)
        } else {
            // orEmpty treats a list the server omitted as empty rather than failing on null.
            val items = response.items.orEmpty().map { it.toEntity() }
            val customers = response.customers.orEmpty().map { it.toEntity() }
            val itemGroups = response.item_groups.orEmpty().map { it.toEntity() }
            val unitsOfMeasure = response.units_of_measure.orEmpty().map { it.toEntity() }

            if (
                items.isEmpty() &&
                customers.isEmpty() &&
                itemGroups.isEmpty() &&
                unitsOfMeasure.isEmpty()
            ) {
                // Returning here before the transaction keeps the existing local catalog when the
                // server sends nothing.
                MasterSyncResult.Empty
            } else {
                // The four merges share one transaction, so a failure in any of them rolls back
                // the whole pull and no partial catalog is left. Groups go first, so items that
                // reference them find them present.
                db.withTransaction {
                    pullCatalogDataTransaction(db, itemGroups, items, customers, unitsOfMeasure)
                }

                // The counts are passed by position, and the two zero slots are not filled from
                // this response.
                MasterSyncResult.Success(
                    items.size,
                    customers.size,
                    0,
                    itemGroups.size,
                    0
                )
            }
        }
    } catch (e: Exception) {
        // Network, mapping and transaction failures all land here, and localizedMessage may be
        // null.
        MasterSyncResult.Error("CATALOG_PULL_ERROR", e.localizedMessage)
    }
}
