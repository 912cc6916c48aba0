package com.bit.bitfiskal.navigation

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bit.bitfiskal.license.LicenseManager

/**
 * Helper funkcija koja učitava stanje licence iz LicenseManager-a
 * i postavlja ga u MutableState.
 */
suspend fun loadLicenseState(
    context: Context,
    state: androidx.compose.runtime.MutableState<LicenseManager.LicenseState>
) {
    // Suspends until the state is read; the caller must run this from a coroutine.
    val licenseState = LicenseManager.getLicenseState(context)
    state.value = licenseState
}
