/*
 * Keeps provisioning data (company, ENU codes, certificate, license, version) and local invoice,
 * logo and printer settings as key-value pairs in one private SharedPreferences file. Each save
 * method writes its keys in one editor batch through apply(), which updates memory at once and
 * writes to disk in the background, so a getter called right afterwards already sees the new
 * value. Getters fall back to a fixed default when a key is absent, and nullable string getters
 * return null in that case. clearAll empties the whole file, after which every getter returns its
 * default.
 */
package com.bit.bitfiskal.data.local

import android.content.Context
import android.content.SharedPreferences

class ProvisioningStore(context: Context) {
    /**
     * All methods share this single file, and its name is part of the stored data, so renaming it
     * leaves earlier values unreachable.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bitfiskal_provisioning", Context.MODE_PRIVATE)

    /**
     * A null companyId is stored as 0, the same value getCompanyId returns when nothing was saved,
     * so the two cases read back alike. A null name or PIB removes that key, because putString
     * with null acts as remove.
     */
    fun saveCompany(companyId: Long?, companyName: String?, pib: String?) {
        prefs.edit()
            .putLong(KEY_COMPANY_ID, companyId ?: 0L)
            .putString(KEY_COMPANY_NAME, companyName)
            .putString(KEY_PIB, pib)
            .apply()
    }

    /**
     * All five codes are written together, and any null argument clears its key rather than
     * keeping the old value, so a caller changing one code must pass the others as well.
     */
    fun saveEnu(
        tcrCode: String?,
        businessUnitCode: String?,
        softwareCode: String?,
        maintainerCode: String?,
        internalEnuCode: String?
    ) {
        prefs.edit()
            .putString(KEY_TCR_CODE, tcrCode)
            .putString(KEY_BUSINESS_UNIT_CODE, businessUnitCode)
            .putString(KEY_SOFTWARE_CODE, softwareCode)
            .putString(KEY_MAINTAINER_CODE, maintainerCode)
            .putString(KEY_INTERNAL_ENU_CODE, internalEnuCode)
            .apply()
    }

    /**
     * The URL and password are replaced as a pair; the local certificate path lives under its own
     * key and is left unchanged here.
     */
    fun saveCertificate(downloadUrl: String?, password: String?) {
        prefs.edit()
            .putString(KEY_CERT_DOWNLOAD_URL, downloadUrl)
            .putString(KEY_CERT_PASSWORD, password)
            .apply()
    }

    /**
     * Nulls become EUR and ME before writing, matching the getters' defaults, so this method never
     * clears these two keys.
     */
    fun saveSettings(currencyCode: String?, countryCode: String?) {
        prefs.edit()
            .putString(KEY_CURRENCY_CODE, currencyCode ?: "EUR")
            .putString(KEY_COUNTRY_CODE, countryCode ?: "ME")
            .apply()
    }

    fun saveBootstrapCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_BOOTSTRAP_COMPLETED, completed).apply()
    }

    /**
     * False until set, so a fresh file or one emptied by clearAll counts as not bootstrapped.
     */
    fun isBootstrapCompleted(): Boolean = prefs.getBoolean(KEY_BOOTSTRAP_COMPLETED, false)

    fun getCompanyId(): Long = prefs.getLong(KEY_COMPANY_ID, 0L)
    fun getCompanyName(): String? = prefs.getString(KEY_COMPANY_NAME, null)
    fun getPib(): String? = prefs.getString(KEY_PIB, null)
    fun getTcrCode(): String? = prefs.getString(KEY_TCR_CODE, null)
    fun getBusinessUnitCode(): String? = prefs.getString(KEY_BUSINESS_UNIT_CODE, null)
    fun getSoftwareCode(): String? = prefs.getString(KEY_SOFTWARE_CODE, null)
    fun getMaintainerCode(): String? = prefs.getString(KEY_MAINTAINER_CODE, null)
    fun getInternalEnuCode(): String? = prefs.getString(KEY_INTERNAL_ENU_CODE, null)
    fun getCertificateDownloadUrl(): String? = prefs.getString(KEY_CERT_DOWNLOAD_URL, null)
    fun getCertificatePassword(): String? = prefs.getString(KEY_CERT_PASSWORD, null)
    /**
     * getString is declared nullable, so the elvis repeats the default to give callers a non-null
     * String.
     */
    fun getCurrencyCode(): String = prefs.getString(KEY_CURRENCY_CODE, "EUR") ?: "EUR"
    fun getCountryCode(): String = prefs.getString(KEY_COUNTRY_CODE, "ME") ?: "ME"

    /**
     * Removes every key in the file, including the bootstrap flag, license key, provision version
     * and printer settings, not only provisioning data.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun saveCertificateLocalPath(path: String?) {
        prefs.edit().putString(KEY_CERT_LOCAL_PATH, path).apply()
    }

    fun getCertificateLocalPath(): String? = prefs.getString(KEY_CERT_LOCAL_PATH, null)

    fun saveLicenseKey(licenseKey: String?) {
        prefs.edit().putString(KEY_LICENSE_KEY, licenseKey).apply()
    }

    fun getLicenseKey(): String? = prefs.getString(KEY_LICENSE_KEY, null)

    /**
     * Reads 0 when no version has been saved.
     */
    fun getProvisionVersion(): Long = prefs.getLong(KEY_PROVISION_VERSION, 0L)

    fun saveProvisionVersion(version: Long) {
        prefs.edit().putLong(KEY_PROVISION_VERSION, version).apply()
    }

    fun setVatRegistered(value: Boolean) {
        prefs.edit().putBoolean(KEY_IS_VAT_REGISTERED, value).apply()
    }

    fun isVatRegistered(): Boolean = prefs.getBoolean(KEY_IS_VAT_REGISTERED, false)

    /**
     * The text is trimmed before storing, so "  " is saved as an empty string rather than removed,
     * while null removes the key.
     */
    fun saveInvoiceNoteText(value: String?) {
        prefs.edit()
            .putString(KEY_INVOICE_NOTE_TEXT, value?.trim())
            .apply()
    }

    fun getInvoiceNoteText(): String? = prefs.getString(KEY_INVOICE_NOTE_TEXT, null)

    fun saveInvoiceFooterText(value: String?) {
        prefs.edit()
            .putString(KEY_INVOICE_FOOTER_TEXT, value?.trim())
            .apply()
    }

    fun getInvoiceFooterText(): String? = prefs.getString(KEY_INVOICE_FOOTER_TEXT, null)

    fun saveReceiptPaperWidth(value: String) {
        prefs.edit().putString(KEY_RECEIPT_PAPER_WIDTH, value).apply()
    }

    /**
     * Defaults to "58" when unset; the width is kept as text, and this class does not check its
     * value.
     */
    fun getReceiptPaperWidth(): String = prefs.getString(KEY_RECEIPT_PAPER_WIDTH, "58") ?: "58"

    fun saveA4PrinterName(value: String?) {
        prefs.edit()
            .putString(KEY_A4_PRINTER_NAME, value?.trim())
            .apply()
    }

    fun getA4PrinterName(): String? = prefs.getString(KEY_A4_PRINTER_NAME, null)

    fun saveUseProvisionedLogo(value: Boolean) {
        prefs.edit().putBoolean(KEY_USE_PROVISIONED_LOGO, value).apply()
    }

    /**
     * Defaults to true, unlike the other flags here, so the provisioned logo is used until it is
     * turned off.
     */
    fun getUseProvisionedLogo(): Boolean = prefs.getBoolean(KEY_USE_PROVISIONED_LOGO, true)

    fun saveProvisionedLogoLocalPath(value: String?) {
        prefs.edit()
            .putString(KEY_PROVISIONED_LOGO_LOCAL_PATH, value?.trim())
            .apply()
    }

    fun getProvisionedLogoLocalPath(): String? = prefs.getString(KEY_PROVISIONED_LOGO_LOCAL_PATH, null)

    /**
     * Stored exactly as given, without the trim applied by the note, footer, A4 printer and
     * provisioned-logo setters.
     */
    fun saveLocalLogoUri(value: String?) {
        prefs.edit().putString(KEY_LOCAL_LOGO_URI, value).apply()
    }

    fun getLocalLogoUri(): String? = prefs.getString(KEY_LOCAL_LOGO_URI, null)

    fun saveBluetoothPrinterName(value: String?) {
        prefs.edit().putString(KEY_BLUETOOTH_PRINTER_NAME, value).apply()
    }

    fun getBluetoothPrinterName(): String? = prefs.getString(KEY_BLUETOOTH_PRINTER_NAME, null)

    fun saveBluetoothPrinterMac(value: String?) {
        prefs.edit().putString(KEY_BLUETOOTH_PRINTER_MAC, value).apply()
    }

    fun getBluetoothPrinterMac(): String? = prefs.getString(KEY_BLUETOOTH_PRINTER_MAC, null)

    fun saveAutoPrintEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_PRINT_ENABLED, value).apply()
    }

    /**
     * Defaults to false, so automatic printing stays off until enabled.
     */
    fun isAutoPrintEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_PRINT_ENABLED, false)

    /**
     * These strings are the keys inside the preferences file; changing one leaves values saved
     * under the old key unreadable.
     */
    companion object {
        private const val KEY_COMPANY_ID = "company_id"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_PIB = "pib"
        private const val KEY_TCR_CODE = "tcr_code"
        private const val KEY_BUSINESS_UNIT_CODE = "business_unit_code"
        private const val KEY_SOFTWARE_CODE = "software_code"
        private const val KEY_MAINTAINER_CODE = "maintainer_code"
        private const val KEY_INTERNAL_ENU_CODE = "internal_enu_code"
        private const val KEY_CERT_DOWNLOAD_URL = "cert_download_url"
        private const val KEY_CERT_PASSWORD = "cert_password"
        private const val KEY_CERT_LOCAL_PATH = "cert_local_path"
        private const val KEY_CURRENCY_CODE = "currency_code"
        private const val KEY_COUNTRY_CODE = "country_code"
        private const val KEY_BOOTSTRAP_COMPLETED = "bootstrap_completed"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_PROVISION_VERSION = "provision_version"
        private const val KEY_IS_VAT_REGISTERED = "is_vat_registered"
        private const val KEY_INVOICE_NOTE_TEXT = "invoice_note_text"
        private const val KEY_INVOICE_FOOTER_TEXT = "invoice_footer_text"
        private const val KEY_RECEIPT_PAPER_WIDTH = "receipt_paper_width"
        private const val KEY_A4_PRINTER_NAME = "a4_printer_name"
        private const val KEY_USE_PROVISIONED_LOGO = "use_provisioned_logo"
        private const val KEY_PROVISIONED_LOGO_LOCAL_PATH = "provisioned_logo_local_path"
        private const val KEY_LOCAL_LOGO_URI = "local_logo_uri"
        private const val KEY_BLUETOOTH_PRINTER_NAME = "bluetooth_printer_name"
        private const val KEY_BLUETOOTH_PRINTER_MAC = "bluetooth_printer_mac"
        private const val KEY_AUTO_PRINT_ENABLED = "auto_print_enabled"
    }
}
