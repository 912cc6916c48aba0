/*
 * Hosts the main menu destination and, when it enters composition, runs a chain of license checks.
 * The checks run in order: device time against the last seen date, then the policy mirror, then
 * LicenseManager through evaluateLicenseOrBlock. The first check that blocks marks licenseState
 * EXPIRED, opens license_blocked and ends the chain. daysToExpire is shared state: the checks
 * write it and MainMenuScreen reads it, so a new value recomposes the menu.
 */
package com.bit.bitfiskal.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.ui.menu.MainMenuScreen

@Composable
fun AnimatedContentScope.AppNavMainMenuContent(
    context: Context,
    navController: NavHostController,
    app: App,
    licenseState: MutableState<LicenseManager.LicenseState?>,
    daysToExpire: MutableState<Int?>,
    backStackEntry: NavBackStackEntry,
) {
            // Keyed on Unit, the check runs once while this destination stays in composition, not
            // again on each recomposition.
            LaunchedEffect(Unit) {
                val lm = LicenseManager(context)
                // today uses the device's default zone, while todaySerbia reads the same moment in
                // Europe/Belgrade; near midnight the two dates can differ by a day.
                val today = java.time.LocalDate.now()
                val todaySerbia = java.time.Instant.now()
                    .atZone(java.time.ZoneId.of("Europe/Belgrade"))
                    .toLocalDate()
                val lastSeen = lm.getLastSeenDate()

                // 1) Anti-rollback – samo ako je vreme ispravno sinhronizovano
                // Tolerancija od 2 dana za vremenske zone
                if (NetworkTime.isReliable) {
                    // Blocks only when the clock is more than two days behind the last seen date:
                    // with lastSeen on day 10 the limit is day 8, so day 7 blocks and day 8 passes
                    // because isBefore is strict; a null lastSeen skips this check.
                    if (lastSeen != null && today.isBefore(lastSeen.minusDays(2))) {
                        licenseState.value = LicenseManager.LicenseState.EXPIRED
                        navController.navigate("license_blocked") {
                            // Keeps menu under the blocked screen. launchSingleTop stops
                            // repeated checks from stacking duplicate blocked screens.
                            popUpTo("menu") { inclusive = false }
                            launchSingleTop = true
                        }
                        return@LaunchedEffect
                    }

                    // 2) Ako je vreme pouzdano, uskladi se sa politikom iz mirror-a
                    val mb = MirrorBoot.loadPolicyMirror(context)
                    val fromMirror = MirrorBoot.decideByMirror(mb, today)
                    // A non-null result means the mirror policy blocks.
                    if (fromMirror != null) {
                        // This branch blocks the same way as the rollback branch: it sets EXPIRED,
                        // keeps menu below license_blocked and ends the effect.
                        licenseState.value = LicenseManager.LicenseState.EXPIRED
                        navController.navigate("license_blocked") {
                            popUpTo("menu") { inclusive = false }
                            launchSingleTop = true
                        }
                        return@LaunchedEffect
                    }
                }

                // 2b) OFFLINE – mirror-only decision (bez NTP); blokira i kad NTP nije reliable
                run {
                    // This step runs whether or not NetworkTime is reliable. It reloads the mirror
                    // and decides with the Belgrade date, so a mirror block still applies when the
                    // clock can't be checked.
                    val mb = MirrorBoot.loadPolicyMirror(context)
                    val today2 = todaySerbia
                    MirrorBoot.decideByMirror(mb, today2)?.let {
                        licenseState.value = LicenseManager.LicenseState.EXPIRED
                        navController.navigate("license_blocked") {
                            popUpTo("menu") { inclusive = false }
                            launchSingleTop = true
                        }
                        return@LaunchedEffect
                    }
                }

                // 3) Lokalna odluka sa LicenseManager-a
                evaluateLicenseOrBlock(
                    navController = navController,
                    licenseManager = lm,
                    licenseState = licenseState,
                    today = today, setDays = { daysToExpire.value = it },
                    onValid = { }
                )
            }
            // The menu renders at once while the check runs; the day count changes only when
            // evaluateLicenseOrBlock calls setDays.
            MainMenuScreen(
                { route ->
                    // Gotovinski i kartični računi dele isti ekran liste
                    when (route) {
                        "invoices_card" -> navController.navigate("list")
                        "invoices_cash" -> navController.navigate("list")
                        "corrective_invoices" -> navController.navigate("corrective_invoices")
                        else -> navController.navigate(route)
                    }
                },
                {
                    // Logout runs before navigation, and the next callback ends on operator_login
                    // the same way.
                    app.logoutOperator()
                    navController.navigate("operator_login")
                },
                {
                    app.logoutOperator()
                    navController.navigate("operator_login")
                },
                daysToExpire.value  // DAYS, NE STRING
            )
        }
