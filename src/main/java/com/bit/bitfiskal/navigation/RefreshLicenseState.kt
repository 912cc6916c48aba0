package com.bit.bitfiskal.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.bit.bitfiskal.license.LicenseManager

/**
 * Recarga el estado de licencia y los días hasta su caducidad; si no es válida,
 * navega a la pantalla de bloqueo.
 */
internal suspend fun refreshLicenseState(
    context: Context,
    navController: NavHostController,
    licenseState: MutableState<LicenseManager.LicenseState>,
    daysUntilExpiry: MutableState<Int?>
) {
    // The state is read first so that the blocking check below uses the same value that was
    // published.
    val state = LicenseManager.getLicenseState(context)
    licenseState.value = state
    // Stays null when there is no license info or no expiry time.
    daysUntilExpiry.value = LicenseManager.getLicenseInfo(context)?.expiresAtEpochMillis?.let { ms ->
        calculateDaysUntilExpiry(ms)
    }
    if (state != LicenseManager.LicenseState.VALID) {
        navController.navigate("license_blocked") {
            // popUpTo(0) clears the whole back stack, so back cannot leave the blocked screen.
            popUpTo(0)
        }
    }
}
