package com.bit.bitfiskal.navigation

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.bit.bitfiskal.license.LicenseManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Whether the device clock is backed by network time; only then is a clock behind the last seen
 * date taken as a rollback.
 */
object NetworkTime {
    /**
     * Any exception from currentNetworkTimeClock, for example when the device has no network time
     * yet, counts as unreliable.
     */
    val isReliable: Boolean
        get() = runCatching { SystemClock.currentNetworkTimeClock().millis() }.isSuccess
}

/**
 * The licence policy as mirrored on the device (the stored expiry), read without the network, and
 * the decision it gives for a day.
 */
object MirrorBoot {
    data class PolicyMirror(val expiresAtEpochMillis: Long?)

    data class Decision(val reason: String)

    fun loadPolicyMirror(context: Context): PolicyMirror? =
        LicenseManager.getLicenseInfo(context)?.let { PolicyMirror(it.expiresAtEpochMillis) }

    /** Blocks once the mirrored expiry lies on a day before [today]; no mirror decides nothing. */
    fun decideByMirror(mirror: PolicyMirror?, today: LocalDate): Decision? {
        val expires = mirror?.expiresAtEpochMillis ?: return null
        // The expiry becomes a calendar day in Europe/Belgrade, whatever the device zone is.
        val expiryDay = Instant.ofEpochMilli(expires).atZone(ZoneId.of("Europe/Belgrade")).toLocalDate()
        // An expiry on day D blocks from D+1. On D itself the result is null, so the day of expiry
        // still passes.
        return if (expiryDay.isBefore(today)) Decision("expired") else null
    }
}

/**
 * The menu's own licence decision, published in [licenseState]: anything but VALID goes to the
 * blocked screen; a valid licence records today as seen, sets the days to expiry and calls [onValid].
 */
suspend fun evaluateLicenseOrBlock(
    navController: NavHostController,
    licenseManager: LicenseManager.Session,
    licenseState: MutableState<LicenseManager.LicenseState?>,
    today: LocalDate,
    setDays: (Int) -> Unit,
    onValid: () -> Unit
) {
    licenseState.value = licenseManager.getLicenseState()
    if (licenseState.value != LicenseManager.LicenseState.VALID) {
        navController.navigate("license_blocked") { popUpTo(0) }
        return
    }
    // markSeen runs only for a valid licence, so the recorded day moves forward only while the
    // licence is valid.
    licenseManager.markSeen(today)
    // With no stored info or no expiry, setDays is not called and the earlier count stays.
    licenseManager.getLicenseInfo()?.expiresAtEpochMillis?.let { calculateDaysUntilExpiry(it) }?.let(setDays)
    onValid()
}
