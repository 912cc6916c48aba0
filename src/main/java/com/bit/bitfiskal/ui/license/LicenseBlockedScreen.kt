/*
 * Full-screen Compose view for a license-blocked app. It maps the given
 * LicenseManager.LicenseState to a Serbian title and explanation, then centers them above two
 * full-width buttons. The screen holds no state and acts on nothing itself: the admin and exit
 * buttons only invoke the callbacks the caller passes in.
 */
package com.bit.bitfiskal.ui.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bit.bitfiskal.license.LicenseManager

/**
 * Output depends only on the parameters, so the caller decides when this screen appears and what
 * each callback does.
 */
@Composable
fun LicenseBlockedScreen(
    state: LicenseManager.LicenseState,
    onOpenAdmin: () -> Unit,
    onExitApp: () -> Unit
) {
    // Both when blocks are used as values, so they must cover every LicenseState; a new enum value
    // stops compilation here until it has a title and a description.
    val title = when (state) {
        LicenseManager.LicenseState.EXPIRED -> "Licenca je istekla"
        LicenseManager.LicenseState.NOT_ACTIVATED -> "Licenca nije aktivirana"
        // VALID still gets text, saying support has temporarily disabled the app, so the screen
        // can be shown even while the license itself is valid.
        LicenseManager.LicenseState.VALID -> "Aplikacija je privremeno onemogućena"
    }

    val description = when (state) {
        LicenseManager.LicenseState.EXPIRED ->
            "Vaša BitFiskal licenca je istekla.\n" +
                    "Kontaktirajte administratora ili podršku da produžite licencu, " +
                    "zatim unesite novi licencni ključ u administratorskim podešavanjima."
        LicenseManager.LicenseState.NOT_ACTIVATED ->
            "Vaša BitFiskal licenca nije aktivirana.\n" +
                    "Aplikacija ne može da radi dok ne unesete važeći licencni ključ u administratorskim podešavanjima."
        LicenseManager.LicenseState.VALID ->
            "Aplikacija je privremeno onemogućena od strane tehničke podrške.\n" +
                    "Kontaktirajte administratora ili podršku za ponovno omogućavanje rada."
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Center arrangement with CenterHorizontally puts the whole block mid-screen, and the 24dp
        // padding keeps the full-width buttons off the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(32.dp))
            // Filled primary button, because the expired and not-activated texts send the user to
            // admin settings to enter a license key.
            Button(
                onClick = onOpenAdmin,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Admin podešavanja", fontSize = 16.sp)
            }
            Spacer(Modifier.height(12.dp))
            // The outlined style marks exiting as the secondary action, and closing is left
            // entirely to onExitApp.
            OutlinedButton(
                onClick = onExitApp,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Zatvori aplikaciju", fontSize = 16.sp)
            }
        }
    }
}
