/*
 * Activates a license and provisions the device against a license server, then writes the results
 * into ProvisioningStore and the app database. The flow is activateLicense, then provisionDevice
 * (directly or through provisionDeviceWithRetry), then persistProvisioningToCurrentDb with the
 * same response. provisionDevice saves company, settings, certificate and logo data to the store
 * and downloads the files. persistProvisioningToCurrentDb must run after it, because it reads the
 * certificate path that provisionDevice saved. It replaces the database tables with the server's
 * lists, copies the primary unit's ENU into the store and refreshes the App's fiscal runtime.
 */
package com.bit.bitfiskal.data.repository

import android.content.Context
import android.util.Log

import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedCertificateEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.data.remote.CertificateDownloader
import com.bit.bitfiskal.data.remote.DeviceProvisionRequest
import com.bit.bitfiskal.data.remote.DeviceProvisionResponse
import com.bit.bitfiskal.data.remote.LicenseActivateRequest
import com.bit.bitfiskal.data.remote.LicenseActivateResponse
import com.bit.bitfiskal.data.remote.LicenseApi
import com.bit.bitfiskal.domain.model.OperatorRole
import com.bit.bitfiskal.sync.bankAccountsDtoListToJson

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own: everything persisted goes through provisioningStore or the App's
 * database.
 */
class ProvisioningRepository(
    private val appContext: Context,
    private val licenseApi: LicenseApi,
    private val provisioningStore: ProvisioningStore
) {
    suspend fun activateLicense(
        licenseKey: String,
        deviceUuid: String,
        deviceName: String
    ): LicenseActivateResponse {
        val response = licenseApi.activateLicense(
            LicenseActivateRequest(
                license_key = licenseKey,
                device_uuid = deviceUuid,
                device_name = deviceName
            )
        )

        // The license key and company are saved only on status "OK". Any other status is returned
        // unchanged, so the caller has to inspect status and message itself.
        if (response.status == "OK") {
            provisioningStore.saveLicenseKey(licenseKey)
            provisioningStore.saveCompany(response.company_id, response.company_name, response.pib)
        }

        return response
    }

    suspend fun provisionDevice(
        licenseKey: String,
        deviceUuid: String
    ): DeviceProvisionResponse {
        // The stored version is sent so the server can answer no_changes = 1 when nothing has
        // changed since the last provisioning.
        val currentVersion = provisioningStore.getProvisionVersion()

        val response = licenseApi.provisionDevice(
            DeviceProvisionRequest(
                license_key = licenseKey,
                device_uuid = deviceUuid,
                provision_version = currentVersion
            )
        )

        Log.d("PROVISION", "COMPANY = ${response.company}")
        Log.d("PROVISION", "LOGO URL = ${response.company?.logo_url}")

        // Returns before any write, including the version, so the stored data and the bootstrap
        // flag stay exactly as they were.
        if (response.no_changes == 1) {
            Log.d("PROVISION", "SKIP no changes (version=$currentVersion)")
            return response
        }

        // This runs before the status check, so a non-OK response that carries a version still
        // updates the stored version.
        response.provision_version?.let { serverVersion ->
            provisioningStore.saveProvisionVersion(serverVersion)
            Log.d("PROVISION", "NEW VERSION = $serverVersion")
        }

        // A non-OK response stores the license key but returns before any company, certificate,
        // logo or bootstrap writes.
        if (response.status != "OK") {
            provisioningStore.saveLicenseKey(licenseKey)
            return response
        }

        provisioningStore.saveLicenseKey(licenseKey)
        provisioningStore.saveCompany(
            companyId = response.company?.company_id,
            companyName = response.company?.name,
            pib = response.company?.pib
        )

        val company = response.company
        // Only the value 1 counts as VAT registered; 0 or null both store false.
        provisioningStore.setVatRegistered(company?.is_vat_registered == 1)
        Log.d("PROVISION", "SERVER is_vat_registered=${company?.is_vat_registered}")
        Log.d("PROVISION", "STORE isVatRegistered=${provisioningStore.isVatRegistered()}")

        // Stores the URL and password only. The downloaded file's local path is saved separately
        // further down.
        provisioningStore.saveCertificate(
            downloadUrl = response.certificate?.download_url,
            password = response.certificate?.password
        )
        provisioningStore.saveSettings(
            currencyCode = response.settings?.currency_code,
            countryCode = response.settings?.country_code
        )

        val logoUrl = response.company?.logo_url
        Log.d("PROVISION", "Before logo download, logoUrl=$logoUrl")

        // A failed logo download does not stop provisioning; it only clears the stored logo path.
        if (logoUrl.isNullOrBlank()) {
            provisioningStore.saveProvisionedLogoLocalPath(null)
            Log.d("PROVISION", "Logo URL empty")
        } else {
            runCatching {
                downloadProvisionedLogo(logoUrl)
            }.onSuccess { path ->
                provisioningStore.saveProvisionedLogoLocalPath(path)
                Log.d("PROVISION", "Logo downloaded: $path")
            }.onFailure { error ->
                provisioningStore.saveProvisionedLogoLocalPath(null)
                Log.e("PROVISION", "Logo download failed: ${error.message}", error)
            }
        }

        val downloadUrl = response.certificate?.download_url
        if (downloadUrl.isNullOrBlank()) {
            provisioningStore.saveCertificateLocalPath(null)
        } else {
            // The download runs on the IO dispatcher. Exceptions from it are not caught here, so
            // they leave provisionDevice before saveBootstrapCompleted is reached.
            val savedPath = withContext(Dispatchers.IO) {
                CertificateDownloader.downloadPkcs12(appContext, downloadUrl)
            }
            provisioningStore.saveCertificateLocalPath(savedPath)
        }

        // Reached only with status OK, no_changes not equal to 1, and a certificate step that did
        // not throw.
        provisioningStore.saveBootstrapCompleted(true)

        return response
    }

    suspend fun persistProvisioningToCurrentDb(response: DeviceProvisionResponse) {
        // Uses the same guards as provisionDevice, so passing a skipped or failed response changes
        // nothing.
        if (response.no_changes == 1) return
        if (response.status != "OK") return

        // The cast requires the application object to be App; any other Application type throws
        // ClassCastException.
        val appContainer = (appContext.applicationContext as com.bit.bitfiskal.App)
        val database = appContainer.db
        // One timestamp is shared by every row written in this pass.
        val nowUtc = System.currentTimeMillis()

        response.company?.let { company ->
            provisioningStore.setVatRegistered(company.is_vat_registered == 1)
            // The company profile is a single row with id 1. Missing pib, PDV number, address or
            // city are stored as empty strings.
            database.companyProfileDao().upsert(
                CompanyProfileEntity(
                    id = 1,
                    name = company.name,
                    pib = company.pib.orEmpty(),
                    isVatRegistered = company.is_vat_registered == 1,
                    pdvNumber = company.pdv_number.orEmpty(),
                    address = company.address.orEmpty(),
                    municipality = company.city.orEmpty(),
                    phone1 = company.phone,
                    phone2 = company.phone2,
                    email = company.email,
                    website = company.website,
                    bankAccountsJson = bankAccountsDtoListToJson(company.bank_accounts),
                    updatedAtEpochMillis = nowUtc
                )
            )
        }

        val provisionedBusinessUnits = response.business_units.map { dto ->
            ProvisionedBusinessUnitEntity(
                id = dto.id,
                unitName = dto.unit_name,
                unitCode = dto.unit_code,
                address = dto.address,
                city = dto.city,
                isActive = dto.is_active == 1,
                isPrimary = dto.is_primary == 1,
                updatedAtEpochMillis = nowUtc
            )
        }
        // Clear-then-insert makes the server list replace the local units completely; an empty
        // list leaves the table empty.
        database.provisionedBusinessUnitDao().clearAll()
        if (provisionedBusinessUnits.isNotEmpty()) {
            database.provisionedBusinessUnitDao().insertAll(provisionedBusinessUnits)
        }

        // enu_list is preferred. If it is empty, the single enu is used, and if that is also null,
        // the ENU table ends up empty.
        val enuToPersist = response.enu_list.ifEmpty {
            response.enu?.let { listOf(it) } ?: emptyList()
        }
        val provisionedEnus = enuToPersist.map { dto ->
            ProvisionedEnuEntity(
                id = dto.id,
                businessUnitCode = dto.business_unit_code.orEmpty(),
                internalEnuCode = dto.internal_enu_code.orEmpty(),
                validFrom = dto.valid_from,
                tcrCode = dto.tcr_code.orEmpty(),
                updatedAtEpochMillis = nowUtc
            )
        }
        database.provisionedEnuDao().clearAll()
        if (provisionedEnus.isNotEmpty()) {
            database.provisionedEnuDao().insertAll(provisionedEnus)
        }

        // This is the path saved by provisionDevice, or null when there was no certificate URL.
        val localCertificatePath = provisioningStore.getCertificateLocalPath()
        val certDto = response.certificate
        // Picks the first usable name in this order: the server's filename, then the local file's
        // name, then the URL's last segment. For example, ".../certs/abc.p12" gives "abc.p12".
        val certFileName = when {
            !certDto?.filename.isNullOrBlank() -> certDto?.filename
            !localCertificatePath.isNullOrBlank() -> File(localCertificatePath).name
            !certDto?.download_url.isNullOrBlank() -> certDto?.download_url?.substringAfterLast("/")
            else -> null
        }
        // The server status wins. Without it, a saved local path gives "PREUZET" and no path gives
        // "NIJE_PREUZET".
        val certStatus = when {
            certDto?.status != null -> certDto.status
            !localCertificatePath.isNullOrBlank() -> "PREUZET"
            else -> "NIJE_PREUZET"
        }
        database.provisionedCertificateDao().upsert(
            ProvisionedCertificateEntity(
                id = 1,
                fileName = certFileName,
                expiryDate = certDto?.expiry_date,
                status = certStatus,
                localPath = localCertificatePath,
                updatedAtEpochMillis = nowUtc
            )
        )

        // Every provisioned operator gets role USER, whatever the server sent, and the full name
        // falls back to the username.
        val provisionedOperators = response.operators.map { dto ->
            OperatorEntity(
                id = dto.id,
                username = dto.username,
                fullName = dto.full_name ?: dto.username,
                pinCode = dto.pin_code,
                role = OperatorRole.USER,
                isActive = dto.is_active == 1
            )
        }
        database.operatorDao().clearAll()
        if (provisionedOperators.isNotEmpty()) {
            database.operatorDao().insertAll(provisionedOperators)
        }
        // Must follow the unit and ENU rewrites above, because it reads those tables. The runtime
        // is refreshed only after the store is updated.
        syncActiveFiscalConfigToStore()
        appContainer.refreshFiscalRuntime()
    }

    /**
     * Earlier provisioned_logo files are deleted first, so at most one remains. If the download
     * then fails, none remains.
     */
    private suspend fun downloadProvisionedLogo(logoUrl: String): String = withContext(Dispatchers.IO) {
        val logoDir = File(appContext.filesDir, "company_logo")
        if (!logoDir.exists()) {
            logoDir.mkdirs()
        }

        logoDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("provisioned_logo") }
            ?.forEach { it.delete() }

        val cleanUrl = logoUrl.substringBefore("?")
        val ext = cleanUrl.substringAfterLast('.', "png").lowercase()
        val safeExt = when (ext) {
            "png", "jpg", "jpeg", "webp" -> ext
            else -> "png"
        }

        val target = File(logoDir, "provisioned_logo.$safeExt")
        // The full URL, query included, is streamed into the target file. Both streams are closed
        // by use, even on failure.
        URL(logoUrl).openStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        target.absolutePath
    }

    suspend fun syncActiveFiscalConfigToStore() {
        val appContainer = (appContext.applicationContext as com.bit.bitfiskal.App)
        val database = appContainer.db
        // A null primary unit leaves the ENU null too, so the TCR, unit and internal ENU codes are
        // all saved as null. Software and maintainer codes are read back from the store and kept.
        val selectedUnit = database.provisionedBusinessUnitDao().getPrimaryActiveBusinessUnit()
        val selectedEnu = selectedUnit?.unitCode?.let { unitCode ->
            database.provisionedEnuDao().getByBusinessUnitCode(unitCode)
        }

        provisioningStore.saveEnu(
            tcrCode = selectedEnu?.tcrCode,
            businessUnitCode = selectedUnit?.unitCode,
            softwareCode = provisioningStore.getSoftwareCode(),
            maintainerCode = provisioningStore.getMaintainerCode(),
            internalEnuCode = selectedEnu?.internalEnuCode
        )
    }

    suspend fun provisionDeviceWithRetry(
        licenseKey: String,
        deviceUuid: String,
        maxAttempts: Int = 2
    ): DeviceProvisionResponse {
        // Only SocketTimeoutException and other IOExceptions lead to another attempt. Any
        // response, OK or not, is returned at once, and other exceptions propagate. With the
        // default of 2, the server is called at most twice.
        var lastError: Exception? = null
        repeat(maxAttempts) { attempt ->
            try {
                val response = provisionDevice(licenseKey, deviceUuid)
                if (response.status == "OK") {
                    Log.d("PROVISION", "SUCCESS attempt=${attempt + 1}")
                    return response
                } else {
                    Log.e("PROVISION", "SERVER_ERROR attempt=${attempt + 1} msg=${response.message}")
                    return response
                }
            } catch (e: SocketTimeoutException) {
                lastError = e
                Log.e("PROVISION", "TIMEOUT attempt=${attempt + 1}", e)
            } catch (e: IOException) {
                lastError = e
                Log.e("PROVISION", "NETWORK attempt=${attempt + 1}", e)
            }
        }

        Log.e("PROVISION", "FALLBACK_TO_CACHE")
        // Reached only when every attempt threw a caught network error. When maxAttempts is 0 or
        // less, no attempt runs and IllegalStateException is thrown.
        throw lastError ?: IllegalStateException("Provisioning failed")
    }
}
