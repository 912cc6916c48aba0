/*
 * Keeps a licence record in a private shared-preferences file and keeps it in step with a remote
 * licence service. activateLicense and activateAndProvision send the licence key with the device
 * id and model, and on an "OK" reply save the company and expiry locally, copy the key into
 * ProvisioningStore and select a per-company database name. activateAndProvision also provisions
 * the device and stores its ENU codes, certificate link and settings. refreshLicense re-sends the
 * stored key, so it needs an earlier activation and otherwise returns NO_LICENSE. getLicenseState
 * and Session read the same file to decide whether the app may run, and clearLicense wipes it
 * together with the provisioning data.
 */
package com.bit.bitfiskal.license

import android.content.Context
import android.os.Build

import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.data.remote.AndroidFiscalCertificateManager
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.DeviceProvisionRequest
import com.bit.bitfiskal.data.remote.DeviceProvisionResponse
import com.bit.bitfiskal.data.remote.LicenseActivateRequest
import com.bit.bitfiskal.data.remote.LicenseRefreshRequest
import com.bit.bitfiskal.remote.RemoteAdminLocalState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manager za upravljanje licencama i managed provisioningom.
 * 
 * Nakon aktivacije koristi LicenseApi za dohvat fiskalnih parametara i certifikata
 * sa servera.
 */
object LicenseManager {

    /**
     * All keys live in one preferences file, so clearLicense's clear() also drops the last-seen
     * date stored under KEY_LAST_SEEN_DATE.
     */
    private const val PREFS_NAME = "bitfiskal_license_prefs"
    private const val KEY_LICENSE_KEY = "license_key"
    /**
     * This value is written only when it is positive, and removed otherwise, so a missing key
     * means the licence has no expiry.
     */
    private const val KEY_EXPIRES_AT = "expires_at_epoch_millis"
    private const val KEY_COMPANY_ID = "company_id"
    private const val KEY_COMPANY_NAME = "company_name"
    private const val KEY_PIB = "pib"

    enum class LicenseState {
        VALID,
        NOT_ACTIVATED,
        EXPIRED
    }

    /**
     * A null expiresAtEpochMillis means no expiry check, and getLicenseState then reports VALID.
     * companyId is always positive once read back through getLicenseInfo.
     */
    data class LicenseInfo(
        val licenseKey: String,
        val expiresAtEpochMillis: Long?,
        val companyId: Long,
        val companyName: String?,
        val pib: String?
    )

    /**
     * code is either the server's status string or a local code, NETWORK_ERROR or NO_LICENSE.
     */
    sealed class ActivationResult {
        data class Success(val info: LicenseInfo) : ActivationResult()
        data class Error(val code: String, val message: String?) : ActivationResult()
    }
    
    /**
     * companyName may come from the provisioning reply, while companyId is always the one returned
     * by activation.
     */
    sealed class BootstrapResult {
        data class Success(
            val info: LicenseInfo,
            val companyName: String?,
            val companyId: Long,
            val provisionResponse: DeviceProvisionResponse
        ) : BootstrapResult()
        data class Error(val code: String, val message: String?) : BootstrapResult()
    }

    /**
     * Session and the object's functions both go through this accessor, so they share one state.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The date is stored as LocalDate.toString() text, the ISO form that getLastSeenDate parses
     * back.
     */
    private const val KEY_LAST_SEEN_DATE = "last_seen_date"

    /** LicenseManager(context): the licence as one start of the menu sees it. */
    operator fun invoke(context: Context): Session = Session(context)

    /**
     * The licence state for one context, and the latest date the app was seen running, which the
     * menu's clock-rollback check compares today with.
     */
    class Session(private val context: Context) {
        suspend fun getLicenseState(): LicenseState = LicenseManager.getLicenseState(context)

        fun getLicenseInfo(): LicenseInfo? = LicenseManager.getLicenseInfo(context)

        // Returns null until markSeen has written a date for the first time.
        fun getLastSeenDate(): java.time.LocalDate? =
            prefs(context).getString(KEY_LAST_SEEN_DATE, null)?.let { java.time.LocalDate.parse(it) }

        /** The stored date only moves forward. */
        fun markSeen(date: java.time.LocalDate) {
            // isAfter is strict. If the stored day is the 10th, calling markSeen with the 8th or
            // the 10th writes nothing, and only the 11th or later replaces it.
            val last = getLastSeenDate()
            if (last == null || date.isAfter(last)) {
                prefs(context).edit().putString(KEY_LAST_SEEN_DATE, date.toString()).apply()
            }
        }
    }

    /**
     * Overwrites every field of the previous record. With Android's SharedPreferences, putString
     * with a null value removes that key.
     */
    private fun saveLicenseInfo(context: Context, info: LicenseInfo) {
        prefs(context).edit().apply {
            putString(KEY_LICENSE_KEY, info.licenseKey)
            putLong(KEY_COMPANY_ID, info.companyId)
            putString(KEY_COMPANY_NAME, info.companyName)
            putString(KEY_PIB, info.pib)
            // A null, zero or negative expiry removes the key, so an expiry left by an earlier
            // licence can't survive. For example, 0 is removed here and reads back as null, which
            // gives VALID.
            if (info.expiresAtEpochMillis != null && info.expiresAtEpochMillis > 0) {
                putLong(KEY_EXPIRES_AT, info.expiresAtEpochMillis)
            } else {
                remove(KEY_EXPIRES_AT)
            }
            // apply() updates memory at once and writes to disk in the background, so a
            // getLicenseInfo call straight after sees the new values.
            apply()
        }
    }

    fun getLicenseInfo(context: Context): LicenseInfo? {
        val p = prefs(context)
        // A record counts only if it has both a key and a positive company id. The -1 default
        // marks a missing id.
        val key = p.getString(KEY_LICENSE_KEY, null) ?: return null
        val companyId = p.getLong(KEY_COMPANY_ID, -1L)
        if (companyId <= 0) return null
        
        val companyName = p.getString(KEY_COMPANY_NAME, null)
        val pib = p.getString(KEY_PIB, null)
        // Folds a missing or non-positive expiry back to null, mirroring the rule in
        // saveLicenseInfo.
        val expires = p.getLong(KEY_EXPIRES_AT, -1L).let { if (it > 0) it else null }
        
        return LicenseInfo(key, expires, companyId, companyName, pib)
    }

    /**
     * Runs on the IO dispatcher. Any exception, whether from the network, parsing or the local
     * writes, becomes NETWORK_ERROR with the exception's message.
     */
    suspend fun activateLicense(context: Context, licenseKey: String): ActivationResult {
        return withContext(Dispatchers.IO) {
            try {
                val deviceId = DeviceIdProvider.getDeviceId(context)
                val response = ApiClient.licenseApi.activateLicense(
                    LicenseActivateRequest(
                        license_key = licenseKey,
                        device_uuid = deviceId,
                        device_name = Build.MODEL
                    )
                )
                
                val companyId = response.company_id
                // Success needs both status "OK" and a company_id. Otherwise nothing is saved and
                // the server's status and message are passed back.
                if (response.status == "OK" && companyId != null) {
                    val info = LicenseInfo(
                        licenseKey = licenseKey,
                        expiresAtEpochMillis = response.expiresAtEpochMillis,
                        companyId = companyId,
                        companyName = response.company_name,
                        pib = response.pib
                    )
                    // The preferences are written first, then ProvisioningStore, then the database
                    // name. If a later step throws, the earlier writes remain, yet the caller
                    // still gets NETWORK_ERROR.
                    saveLicenseInfo(context, info)
                    
                    // Spremi licenseKey u ProvisioningStore
                    ProvisioningStore(context).saveLicenseKey(licenseKey)
                    
                    // Postavi per-company DB nakon aktivacije
                    val dbName = CompanyDbManager.buildDbName(info.companyId.toString())
                    // The database name comes from the company id's decimal string.
                    CompanyDbManager.setCurrentDbName(context, dbName)
                    ActivationResult.Success(info)
                } else {
                    ActivationResult.Error(response.status, response.message)
                }
            } catch (e: Exception) {
                ActivationResult.Error("NETWORK_ERROR", e.localizedMessage)
            }
        }
    }

    /**
     * Aktivira licencu I odmah radi device provisioning na serveru.
     */
    suspend fun activateAndProvision(context: Context, licenseKey: String): BootstrapResult {
        // Same request as activateLicense, followed by a provisioning call. Local writes begin
        // only after activation succeeds.
        return withContext(Dispatchers.IO) {
            try {
                val deviceId = DeviceIdProvider.getDeviceId(context)
                
                // Step 1: Aktiviraj licencu i poveži device
                val activationResponse = ApiClient.licenseApi.activateLicense(
                    LicenseActivateRequest(
                        license_key = licenseKey,
                        device_uuid = deviceId,
                        device_name = Build.MODEL
                    )
                )
                
                // Returns before anything is stored, so a rejected key leaves the earlier local
                // state untouched.
                if (activationResponse.status != "OK" || activationResponse.company_id == null) {
                    return@withContext BootstrapResult.Error(
                        activationResponse.status,
                        activationResponse.message
                    )
                }
                
                val info = LicenseInfo(
                    licenseKey = licenseKey,
                    expiresAtEpochMillis = activationResponse.expiresAtEpochMillis,
                    companyId = activationResponse.company_id,
                    companyName = activationResponse.company_name,
                    pib = activationResponse.pib
                )
                // Activation data is saved before provisioning. If provisioning then fails, the
                // licence stays stored, but the bootstrap flag is not set and the database is not
                // switched.
                saveLicenseInfo(context, info)
                
                // Spremi licenseKey u ProvisioningStore
                val provisioningStore = ProvisioningStore(context)
                provisioningStore.saveLicenseKey(licenseKey)
                
                // Step 2: Automatski provisioning na serveru
                val provisionResponse = ApiClient.licenseApi.provisionDevice(
                    DeviceProvisionRequest(
                        license_key = licenseKey,
                        device_uuid = deviceId
                    )
                )
                
                // Falls back to a fixed message when the server sends a non-OK status without one.
                if (provisionResponse.status != "OK") {
                    return@withContext BootstrapResult.Error(
                        provisionResponse.status,
                        provisionResponse.message ?: "Provisioning nije uspio."
                    )
                }
                
                // Step 3: Spremi provisioned podatke u ProvisioningStore
                val company = provisionResponse.company
                // Each field falls back on its own. If the provisioning company is present but its
                // name is null, the name from activation is used while its id and pib are still
                // taken.
                val actualCompanyId = company?.company_id ?: info.companyId
                val companyName = company?.name ?: info.companyName
                val companyPib = company?.pib ?: info.pib
                
                provisioningStore.saveCompany(
                    companyId = actualCompanyId,
                    companyName = companyName,
                    pib = companyPib
                )
                
                // Missing enu, certificate or settings sections are passed on as null fields
                // rather than failing.
                val enu = provisionResponse.enu
                provisioningStore.saveEnu(
                    tcrCode = enu?.tcr_code,
                    businessUnitCode = enu?.business_unit_code,
                    softwareCode = enu?.software_code,
                    maintainerCode = enu?.maintainer_code,
                    internalEnuCode = enu?.internal_enu_code
                )
                
                val cert = provisionResponse.certificate
                provisioningStore.saveCertificate(
                    downloadUrl = cert?.download_url,
                    password = cert?.password
                )
                
                val settings = provisionResponse.settings
                provisioningStore.saveSettings(
                    currencyCode = settings?.currency_code,
                    countryCode = settings?.country_code
                )
                
                // Set only after all the provisioning data above has been saved without an
                // exception.
                provisioningStore.saveBootstrapCompleted(true)
                
                // Postavi per-company DB nakon uspješnog provisioninga
                val dbName = CompanyDbManager.buildDbName(info.companyId.toString())
                CompanyDbManager.setCurrentDbName(context, dbName)
                
                BootstrapResult.Success(
                    info = info,
                    companyName = companyName,
                    companyId = info.companyId,
                    provisionResponse = provisionResponse
                )
            } catch (e: Exception) {
                BootstrapResult.Error("NETWORK_ERROR", e.localizedMessage)
            }
        }
    }

    /**
     * Sends the stored key through remoteAdminApi rather than licenseApi, and keeps the stored key
     * in the new record.
     */
    suspend fun refreshLicense(context: Context): ActivationResult {
        return withContext(Dispatchers.IO) {
            try {
                val current = getLicenseInfo(context)
                    ?: return@withContext ActivationResult.Error("NO_LICENSE", "Licenca nije aktivirana")
                val deviceId = DeviceIdProvider.getDeviceId(context)
                val response = ApiClient.remoteAdminApi.refreshLicense(
                    LicenseRefreshRequest(
                        license_key = current.licenseKey,
                        device_uuid = deviceId
                    )
                )
                
                val companyId = response.company_id
                // As in activateLicense, a non-OK status or a missing company id leaves the stored
                // record unchanged.
                if (response.status == "OK" && companyId != null) {
                    val info = LicenseInfo(
                        licenseKey = current.licenseKey,
                        expiresAtEpochMillis = response.expiresAtEpochMillis,
                        companyId = companyId,
                        companyName = response.company_name,
                        pib = response.pib
                    )
                    // Replaces the whole record, so a reply without an expiry removes a stored
                    // expiry.
                    saveLicenseInfo(context, info)
                    
                    // Only disables the app. A reply with is_app_enabled true does not clear a
                    // disabled flag set earlier.
                    if (!response.is_app_enabled) {
                        RemoteAdminLocalState.setAppDisabled(context, true, "Remote disabled by admin")
                    }
                    
                    ActivationResult.Success(info)
                } else {
                    ActivationResult.Error(response.status, response.message)
                }
            } catch (e: Exception) {
                ActivationResult.Error("NETWORK_ERROR", e.localizedMessage)
            }
        }
    }

    /**
     * Briše sve licence i provisioning podatke, uključujući provisioned certifikat.
     */
    suspend fun clearLicense(context: Context) {
        // The licence preferences are cleared first. Errors while clearing the certificate or the
        // provisioning store are swallowed, so the database reset below still runs.
        withContext(Dispatchers.IO) {
            // Očisti licence
            prefs(context).edit().clear().apply()
            
            // Očisti provisioning podatke i certifikat
            try {
                AndroidFiscalCertificateManager.clearProvisionedCertificate(context)
                ProvisioningStore(context).clearAll()
            } catch (e: Exception) {
                // Ignore
            }
            
            // Očisti per-company DB
            CompanyDbManager.setCurrentDbName(context, CompanyDbManager.buildDbName(""))
        }
    }

    /**
     * Provjerava da li je licenca aktivirana i važeća (ne istekla).
     */
    suspend fun getLicenseState(context: Context): LicenseState {
        return withContext(Dispatchers.IO) {
            val info = getLicenseInfo(context) ?: return@withContext LicenseState.NOT_ACTIVATED

            val exp = info.expiresAtEpochMillis
            // The comparison is strict, so an expiry equal to the current millisecond still counts
            // as VALID. Time comes from the device clock.
            if (exp != null && exp > 0 && exp < System.currentTimeMillis()) {
                return@withContext LicenseState.EXPIRED
            }

            LicenseState.VALID
        }
    }

    /**
     * Vraća true ako:
     * - Licenca nije aktivirana
     * - Licenca je istekla
     */
    suspend fun isLicenseBlocked(context: Context): Boolean {
        // True for NOT_ACTIVATED and for EXPIRED, the two states other than VALID.
        return getLicenseState(context) != LicenseState.VALID
    }
}
