/*
 * Gives the admin screen small helpers that read and assign its MutableState holders, fixed label
 * composables, and validateLicense. validateLicense fills the caller's holders from
 * LicenseManager: state, expiry, error flag and message, in that order. The screen passes in its
 * own holders and reads the result back from them, so this file keeps no state of its own.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.license.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The admin screen's state accessors, labels and the licence check on the stored state.

internal fun getLicenseKey(state: MutableState<String>): String = state.value
/**
 * The get and set helpers only read or assign value. They add no checks, so any value, including
 * null where the type allows it, passes through unchanged.
 */
internal fun getIsLicenseActivating(state: MutableState<Boolean>): Boolean = state.value
internal fun setIsError(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun setIsLicenseActivating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsSyncRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setExpiresAt(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun setLicenseState(state: MutableState<LicenseManager.LicenseState?>, value: LicenseManager.LicenseState?) {
    state.value = value
}

@Composable internal fun LicenseFieldLabel() = Text("Licencni ključ")
@Composable internal fun ValidateLabel() = Text("Provjeri licencu")
@Composable internal fun DeleteCatalogLabel() = Text("Obriši lokalni katalog")
@Composable internal fun FiscalQueueLabel() = Text("Red fiskalizacije")
@Composable internal fun BackLabel() = Text("Nazad")

/**
 * Reads the stored licence, without the network, and reports its state and expiry.
 */
internal suspend fun validateLicense(
    context: Context,
    licenseStateState: MutableState<LicenseManager.LicenseState?>,
    expiresAtState: MutableState<Long?>,
    isErrorState: MutableState<Boolean>,
    messageState: MutableState<String>
) {
    // Both reads go to LicenseManager with the given context. The expiry becomes null whenever
    // getLicenseInfo returns null.
    val state = LicenseManager.getLicenseState(context)
    val expires = LicenseManager.getLicenseInfo(context)?.expiresAtEpochMillis
    setLicenseState(licenseStateState, state)
    setExpiresAt(expiresAtState, expires)
    // Any state other than VALID, whether expired or not activated, is flagged as an error.
    setIsError(isErrorState, state != LicenseManager.LicenseState.VALID)
    setMessage(
        messageState,
        when (state) {
            // With a known expiry, the message appends " do " and the day in dd.MM.yyyy before the
            // final period. Without one, it ends at "važeća.".
            LicenseManager.LicenseState.VALID -> "Licenca je važeća" +
                (expires?.let { " do " + SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it)) } ?: "") + "."
            LicenseManager.LicenseState.EXPIRED -> "Licenca je istekla."
            LicenseManager.LicenseState.NOT_ACTIVATED -> "Licenca nije aktivirana."
        }
    )
}
