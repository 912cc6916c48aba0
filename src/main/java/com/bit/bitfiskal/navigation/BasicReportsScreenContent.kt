/*
 * Shows the basic report screen. Its back and close actions pop the navigation stack, and its PDF
 * action builds a file from the current report and hands it to the share helper. The view model
 * comes from viewModel() with the app's factory, so the current ViewModelStoreOwner keeps it
 * across recompositions.
 */
package com.bit.bitfiskal.navigation

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.BasicReportsViewModel
import com.bit.bitfiskal.ui.reports.ReportScreen
import com.bit.bitfiskal.util.BasicReportPdfGenerator
import com.bit.bitfiskal.util.PdfShare

@Composable
fun AnimatedContentScope.BasicReportsScreenContent(
    app: App,
    context: Context,
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    val basicReportsViewModel = viewModel<BasicReportsViewModel>(
        factory = app.basicReportsViewModelFactory
    )
    // Back and "Zatvori" leave the report screen as the other screens' back does.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // The lambda reads uiState at click time, not when it is remembered, so it uses the latest
    // loaded report. While no report is loaded, a click does nothing.
    val onPdfClick: () -> Unit = remember(basicReportsViewModel, context) {
        {
            val report = basicReportsViewModel.uiState.value.report
            if (report != null) {
                val file = BasicReportPdfGenerator.generate(context, report)
                PdfShare.share(context, file)
            }
        }
    }
    ReportScreen(viewModel = basicReportsViewModel, onBack = onBack, onClose = onBack, onPdfClick = onPdfClick)
}
