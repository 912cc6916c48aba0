/*
 * Renders the fiscal settings destination: it builds a FiscalSettingsViewModel from the App's
 * database DAOs, provisioning repository, provisioning store and application context, then shows
 * SettingsFiscalScreen with it, where back pops the navigation stack.
 */
package com.bit.bitfiskal.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.CompanyProfileViewModel
import com.bit.bitfiskal.ui.settings.FiscalSettingsViewModel
import com.bit.bitfiskal.ui.settings.SettingsFiscalScreen

/**
 * Pantalla de ajustes fiscales con un FiscalSettingsViewModel recordado.
 */
internal class SettingsFiscalEntry(
    private val app: App,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keeps a single instance across recompositions, but unlike viewModel() it is not
        // held in a ViewModelStore, so a new one is built whenever this destination leaves and
        // re-enters composition.
        val fiscalVm: FiscalSettingsViewModel = remember {
                    val dao = app.db.provisionedBusinessUnitDao()
                    val opDao = app.db.operatorDao()
                    val enuDao = app.db.provisionedEnuDao()
                    val certDao = app.db.provisionedCertificateDao()
                    val repo = app.provisioningRepository
                    val store = app.provisioningStore
                    val ctx = app.applicationContext
                    FiscalSettingsViewModel(dao, opDao, enuDao, certDao, repo, store, ctx)
                    }
        val companyVm: CompanyProfileViewModel = viewModel(factory = app.companyProfileViewModelFactory)
        // isAdminOrDesktop is passed as true every time this destination is shown.
        SettingsFiscalScreen(
            viewModel = fiscalVm,
            onBack = { navController.popBackStack() },
            isAdminOrDesktop = true
        )
    }
}
