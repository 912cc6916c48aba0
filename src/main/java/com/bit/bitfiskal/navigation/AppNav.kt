/*
 * Sets up the app's Compose navigation graph after first loading the license state, and shows a
 * centered spinner until that state is known. Once it is known, the license state and the stored
 * login session pick the first screen, and every route is then registered on one NavController.
 * The license state and the day count are kept as remembered MutableStates and handed to the menu,
 * admin settings and blocked routes, so those screens read and can replace the same values. A
 * helper turns an expiry timestamp into whole days remaining, and three simple Scaffold screens
 * serve as fallback, placeholder and about pages.
 */
package com.bit.bitfiskal.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.bit.bitfiskal.App
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.util.SessionManager
import kotlin.math.ceil

@Composable
fun AppNav(app: App) {
    val nav = rememberNavController()

    val context = LocalContext.current
    // A safe cast, so activity is null when the composition's context is not an Activity; the
    // blocked route receives it as a nullable value.
    val activity = context as? Activity
    // Remembered so recompositions reuse one SessionManager rather than building a new one each
    // time; it is only read once here, to choose the start route.
    val sessionManager = remember { SessionManager(context) }
    // The scope is tied to this composition, so coroutines launched with it are cancelled when
    // AppNav leaves composition; only the admin settings route receives it.
    val scope = rememberCoroutineScope()
    
    // License check
    val licenseState = remember { mutableStateOf<LicenseManager.LicenseState?>(null) }
    // Stays null when no license info or no expiry timestamp exists, as well as before the check
    // finishes.
    val daysUntilExpiry = remember { mutableStateOf<Int?>(null) }
    
    // Keyed on Unit, so the check runs once when AppNav enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        licenseState.value = LicenseManager.getLicenseState(context)
        val licenseInfo = LicenseManager.getLicenseInfo(context)
        // If the info is missing, or its expiry is absent or not positive, the day count stays
        // null.
        daysUntilExpiry.value = licenseInfo?.expiresAtEpochMillis?.let { 
            calculateDaysUntilExpiry(it) 
        }
    }
    
    // Show loading while checking license
    if (licenseState.value == null) {
        // The loading gate only watches licenseState, so setting that value is what lets the graph
        // below be built.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        // The early return means NavHost is never created with an unknown state; setting
        // licenseState triggers a recomposition that gets past this point.
        return
    }
    
    // Example: VALID with a stored session gives "menu", VALID without one gives "login", and any
    // other state, including an expired one, gives "license_blocked".
    val startDestination = when {
        licenseState.value == LicenseManager.LicenseState.VALID -> {
            if (sessionManager.isLoggedIn()) "menu" else "login"
        }
        else -> "license_blocked"
    }

    NavHost(
        navController = nav,
        startDestination = startDestination
    ) {
        composable("login") {
            // Routes are called in several ways: some take the AnimatedContentScope receiver
            // (this) and the NavBackStackEntry (it) as arguments, while others return a value that
            // is then invoked with them.
            LoginRoute(app, nav, this, it)
        }
        composable("operator_login") {
            OperatorLoginComposable(app, nav)(this, it)
        }
        composable("menu") {
            // The menu gets both MutableStates itself, not their current values, so it sees later
            // updates to the license state and day count.
            AppNavMainMenuContent(context, nav, app, licenseState, daysUntilExpiry, it)
        }
        composable("deposit") {
            with(DepositRoute(app, nav)) { invoke(it) }
        }
        composable("shift") {
            with(ShiftRoute(app, nav)) { invoke(it) }
        }
        composable("license_blocked") {
            // The blocked route receives the shared license state as well as the nullable
            // activity.
            with(LicenseBlockedRoute(nav, activity, licenseState)) { invoke(it) }
        }
        composable("list") {
            InvoiceListRoute(app, nav)(this, it)
        }
        composable("corrective_invoices") {
            CorrectiveInvoiceListRoute(app, nav)(this, it)
        }
        composable("new") {
            NewInvoiceRoute(app, nav)
        }
        // The {invoiceUuid} placeholder is declared as a string argument, which the screen can
        // read from the back stack entry passed as it.
        composable(
            route = "edit_invoice/{invoiceUuid}",
            arguments = listOf(
                navArgument("invoiceUuid") { type = NavType.StringType }
            )
        ) {
            EditInvoiceRoute(app, nav, this, it)
        }

        composable(
            route = "details/{invoiceUuid}",
            arguments = listOf(
                navArgument("invoiceUuid") { type = NavType.StringType }
            )
        ) {
            InvoiceDetailsRoute(app = app, navController = nav)(this, it)
        }
        composable(
            route = "fiscal_preview/{invoiceUuid}",
            arguments = listOf(
                navArgument("invoiceUuid") { type = NavType.StringType }
            )
        ) {
            FiscalPreviewRoute(app = app, navController = nav)(this, it)
        }
        composable("items_new") {
            ItemNewComposable(app, nav)(this, it)
        }
        composable("items_list") {
            ItemListComposable(app, nav)(this, it)
        }
        // itemId is declared as LongType, so the path segment is parsed as a Long before the edit
        // screen receives it; customers_edit declares its id the same way.
        composable(
            route = "items_edit/{itemId}",
            arguments = listOf(
                navArgument("itemId") { type = NavType.LongType }
            )
        ) {
            ItemEditComposable(app, nav)(this, it)
        }
        composable("catalog_meta") {
            CatalogMetaComposable(navController = nav, app = app)(this, it)
        }
        composable("customers_new") {
            CustomerNewScreenContent(nav, app, it)
        }
        composable("customers_list") {
            CustomerListScreenContent(nav, app, it)
        }
        composable(
            route = "customers_edit/{customerId}",
            arguments = listOf(
                navArgument("customerId") { type = NavType.LongType }
            )
        ) {
            CustomerEditScreenContent(nav, app, it)
        }
        composable("reports_basic") {
            BasicReportsScreenContent(app, context, it, nav)
        }
        composable("reports_turnover") {
            SalesPlaceholderScreenContent(nav, it)
        }
        composable("settings_admin") {
            // Apart from the menu and blocked routes, this is the only route given the shared
            // license state, along with the composition scope and context.
            SettingsAdminEntry(nav, scope, context, licenseState)(this, it)
        }
        composable("settings_user") {
            SettingsUserEntry(app, nav)(this, it)
        }
        composable("settings_fiscal") {
            SettingsFiscalEntry(app, nav)(this, it)
        }
        composable("settings_invoice") {
            AppNavInvoicePlaceholderContent(nav, it)
        }
        composable("settings_print_logo") {
            AppNavPrintLogoContent(app, nav, it)
        }
        composable("settings_about") {
            // Back simply pops the back stack, with no arguments passed in either direction.
            AboutScreen(onBack = { nav.popBackStack() })
        }
        composable("pos_settings") {
            with(PosSettingsRoute(app, nav)) { invoke(it) }
        }
    }
}

/**
 * Calculates the number of days until expiry from an expiry timestamp.
 * Returns null if expiresAtMillis is 0 or negative.
 * Returns 0 if the license has expired.
 */
internal fun calculateDaysUntilExpiry(expiresAtMillis: Long): Int? {
    if (expiresAtMillis <= 0L) return null
    // Uses the device wall clock, so changing the system time changes the result.
    val currentTime = System.currentTimeMillis()
    val millisUntilExpiry = expiresAtMillis - currentTime
    
    if (millisUntilExpiry <= 0L) return 0
    
    // This is 86,400,000 milliseconds per day.
    val millisPerDay = 24L * 60L * 60L * 1000L
    // Rounding up counts any partial day as a whole one: 36 hours left gives 1.5, which becomes 2,
    // while exactly 24 hours gives 1 and a single millisecond also gives 1.
    val daysUntilExpiry = ceil(millisUntilExpiry.toDouble() / millisPerDay.toDouble()).toInt()
    return daysUntilExpiry
}

/**
 * A fallback page with a back arrow and a fixed "Invoice not found" message; the caller decides
 * what back does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InvoiceDetailsNotFoundScreen(onBackClick: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Invoice") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            Text("Invoice not found")
        }
    }
}

/**
 * The caller supplies the title and back action, while the body always shows "Coming soon"
 * centered inside the Scaffold padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlaceholderScreen(title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            Text("Coming soon")
        }
    }
}

/**
 * A static page whose text sits inside the Scaffold padding plus an extra 16 dp inset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AboutScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("About") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
        ) {
            Text("About this application")
        }
    }
}
