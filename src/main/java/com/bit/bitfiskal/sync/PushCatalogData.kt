/*
 * Uploads the whole local catalog (items, customers, item groups and units of measure) to the sync
 * API and reports how many rows the server inserted or updated. It reads all four tables once
 * before any network call. If every table is empty it returns Empty without contacting the server.
 * Groups are converted inline, and the other lists go through extension mappers. An OK status
 * yields Success, and any other status, an HTTP failure or another exception yields an Error with
 * a code.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import android.util.Log

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.CatalogPushRequest
import com.bit.bitfiskal.data.remote.ItemGroupDto
import com.bit.bitfiskal.data.remote.toDto
import com.bit.bitfiskal.data.remote.toMasterDto
import com.bit.bitfiskal.license.LicenseManager

import retrofit2.HttpException

suspend fun pushCatalogData(context: Context): CatalogPushResult {

    val licenseInfo = LicenseManager.getLicenseInfo(context)
    // With no license it returns before reading the database or making any request.
    if (licenseInfo == null) {
        return CatalogPushResult.Error("NO_LICENSE", "Licenca nije aktivirana")
    }

    val app = context.applicationContext as App
    val db = app.db

    val deviceId = DeviceIdProvider.getDeviceId(context)

    // These reads run outside the try, so a database failure propagates to the caller. Rows
    // changed after this point are not part of this push.
    val items = db.itemDao().getAllOnce()
    val customers = db.customerDao().getAllOnce()
    val itemGroups = db.itemGroupDao().getAllOnce()
    val unitsOfMeasure = db.unitOfMeasureDao().getAllOnce()

    if (items.isEmpty() && customers.isEmpty() && itemGroups.isEmpty() && unitsOfMeasure.isEmpty()) {
        return CatalogPushResult.Empty
    }

    return try {
        val response = ApiClient.syncApi.syncCatalogPush(
            CatalogPushRequest(
                company_id = licenseInfo.companyId,
                items = items.map { it.toMasterDto() },
                customers = customers.map { it.toMasterDto() },
                item_groups = itemGroups.map {
                    // The boolean is sent as an integer, so isVisible true becomes is_visible = 1.
                    ItemGroupDto(
                        id = it.id,
                        name = it.name,
                        is_visible = if (it.isVisible) 1 else 0,
                        order_index = it.orderIndex,
                        updated_at_epoch_millis = it.updatedAtEpochMillis
                    )
                },
                units_of_measure = unitsOfMeasure.map { it.toDto() },
                device_uuid = deviceId
            )
        )

        if (response.status == "OK") {
            // Each count falls back to 0 when the server leaves it out, so Success never carries
            // nulls.
            CatalogPushResult.Success(
                insertedItems = response.inserted_items ?: 0,
                updatedItems = response.updated_items ?: 0,
                insertedCustomers = response.inserted_customers ?: 0,
                updatedCustomers = response.updated_customers ?: 0,
                insertedGroups = response.inserted_groups ?: 0,
                updatedGroups = response.updated_groups ?: 0,
                insertedUnits = response.inserted_units ?: 0,
                updatedUnits = response.updated_units ?: 0
            )
        } else {
            CatalogPushResult.Error(response.status, response.message)
        }

    } catch (e: Exception) {
        // Retrofit raises HttpException for non-2xx responses. The error body can be read only
        // once, so it is kept in bodyString for both the log and the result.
        if (e is HttpException) {
            val errorBody = e.response()?.errorBody()
            val bodyString = errorBody?.string()
            Log.d("SEP_SYNC", "CATALOG PUSH HTTP ERROR ${e.code()} body = $bodyString")

            // The status code forms the error code, for example 500 gives HTTP_500. The HTTP
            // message is used when there is no body.
            CatalogPushResult.Error("HTTP_${e.code()}", bodyString ?: e.message())
        } else {
            // Other failures, such as I/O errors, get a fixed code.
            CatalogPushResult.Error("CATALOG_PUSH_ERROR", e.localizedMessage)
        }
    }
}
