/*
 * Pulls the company profile from the sync server into the local database, or pushes the locally
 * stored profile up, each time for the licensed company and this device's id. Both functions run
 * on the IO dispatcher and stop early with NO_LICENSE when no license is stored. Any exception
 * thrown inside their try block becomes a NETWORK_ERROR result, so callers get a
 * CompanyProfileSyncResult rather than an exception.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.CompanyProfilePullRequest
import com.bit.bitfiskal.data.remote.CompanyProfilePushRequest
import com.bit.bitfiskal.license.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompanyProfileSyncManager(private val context: Context) {
    suspend fun pullProfile(): CompanyProfileSyncResult = withContext(Dispatchers.IO) {
        val license = LicenseManager.getLicenseInfo(context)
            ?: return@withContext CompanyProfileSyncResult.Error("NO_LICENSE", "Licenca nije aktivirana")
        val db = (context.applicationContext as App).db
        val deviceId = DeviceIdProvider.getDeviceId(context)
        return@withContext try {
            val response = ApiClient.syncApi.companyProfilePull(
                CompanyProfilePullRequest(device_uuid = deviceId, company_id = license.companyId)
            )
            // Any status other than "OK" is passed back as the error code, together with the
            // server's message.
            if (response.status != "OK") {
                return@withContext CompanyProfileSyncResult.Error(response.status, response.message)
            }
            // An OK reply without a profile is still reported as an error, and nothing is written
            // locally.
            val profile = response.profile
                ?: return@withContext CompanyProfileSyncResult.Error("EMPTY_PROFILE", "Server nije vratio profil.")
            // Failures of this local write are caught below and reported as NETWORK_ERROR as well.
            db.companyProfileDao().upsert(profile.toEntity())
            CompanyProfileSyncResult.Success
        } catch (ex: Exception) {
            CompanyProfileSyncResult.Error("NETWORK_ERROR", ex.localizedMessage)
        }
    }

    suspend fun pushProfile(): CompanyProfileSyncResult = withContext(Dispatchers.IO) {
        val license = LicenseManager.getLicenseInfo(context)
            ?: return@withContext CompanyProfileSyncResult.Error("NO_LICENSE", "Licenca nije aktivirana")
        val db = (context.applicationContext as App).db
        val deviceId = DeviceIdProvider.getDeviceId(context)
        // The local profile is read before any network call, so with none stored the push fails
        // without contacting the server.
        val localProfile = db.companyProfileDao().get()
            ?: return@withContext CompanyProfileSyncResult.Error("NO_LOCAL_PROFILE", "Lokalni profil ne postoji.")
        return@withContext try {
            val response = ApiClient.syncApi.companyProfilePush(
                CompanyProfilePushRequest(
                    device_uuid = deviceId,
                    company_id = license.companyId,
                    profile = localProfile.toDto(license.companyId)
                )
            )
            if (response.status != "OK") {
                return@withContext CompanyProfileSyncResult.Error(response.status, response.message)
            }
            CompanyProfileSyncResult.Success
        } catch (ex: Exception) {
            CompanyProfileSyncResult.Error("NETWORK_ERROR", ex.localizedMessage)
        }
    }
}
