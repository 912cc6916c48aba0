/*
 * Singleton entry point for sync work: each public call switches to the IO dispatcher and then
 * hands off to a package-level function, so callers on the main thread do not block. Invoice
 * numbering, pushing unsynced records, catalog push and pull, and restore all go through this
 * path. Only hasServerData has its own logic, using the license, the device id and the full-sync
 * API.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.SyncFullRequest
import com.bit.bitfiskal.data.remote.SyncFullResponse
import com.bit.bitfiskal.domain.model.PaymentMethod
import com.bit.bitfiskal.license.LicenseManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SyncManager {

    private const val TAG = "SEP_SYNC"

    /**
     * Set while pushUnsyncedBlock runs, so a second push is refused.
     */
    internal val isPushRunning =
        AtomicBoolean(false)

    suspend fun requestNextInvoiceNumber(
        context: Context,
        invoiceType: String,
        paymentMethod: PaymentMethod
    ): Long = withContext(Dispatchers.IO) {
    return@withContext requestNextInvoiceNumberBlock(context, invoiceType, paymentMethod)
}


    suspend fun pushUnsynced(context: Context): SyncResult = withContext(Dispatchers.IO) {
    return@withContext pushUnsyncedBlock(context)
}

    suspend fun pushCatalogData(context: Context): CatalogPushResult = withContext(Dispatchers.IO) {
    // The package name is needed: an unqualified pushCatalogData(context) would resolve to this
    // member and recurse forever.
    return@withContext com.bit.bitfiskal.sync.pushCatalogData(context)
}

    suspend fun restoreFromServer(
    context: Context
): RestoreResult = withContext(Dispatchers.IO) {

    return@withContext restoreFromServerBody(context)
}

    /**
     * Returns true when the server holds invoices or cash movements for this device's company.
     * Any failure is treated as "no data".
     */
    suspend fun hasServerData(
    context: Context
): Boolean = withContext(Dispatchers.IO) {

    // Without license info, this returns false before reading the device id or calling the
    // network.
    val licenseInfo = LicenseManager.getLicenseInfo(context) ?: return@withContext false
    val deviceId = DeviceIdProvider.getDeviceId(context)
    try {
        val response: SyncFullResponse = ApiClient.syncApi.syncFull(
            SyncFullRequest(deviceId, licenseInfo.companyId)
        )
        // The status must be exactly "OK". For example, "OK" with no invoices and two cash
        // movements gives true, but "OK" with both lists empty gives false.
        return@withContext response.status == "OK" &&
            (response.invoices.isNotEmpty() || response.cash_movements.isNotEmpty())
    } catch (e: Exception) {
        return@withContext false
    }
}

    suspend fun pullCatalogData(context: Context): MasterSyncResult = withContext(Dispatchers.IO) {
    // This is qualified for the same reason as pushCatalogData: the member has the same name.
    return@withContext com.bit.bitfiskal.sync.pullCatalogData(context)
}

    @Deprecated("Use pullCatalogData() instead. Old master sync must not delete local data.")
    suspend fun syncMasterData(context: Context): MasterSyncResult = pullCatalogData(context)
}
