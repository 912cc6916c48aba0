/*
 * Builds the main menu of the cash register app as a single Compose screen. The layout is one
 * vertical column: a header with the logo and two language buttons, a full-width new-invoice
 * button, an optional licence-expiry warning, a scrolling accordion of menu sections, and a footer
 * for the logged-in operator. Navigation is left to the caller: every route string and both
 * operator actions are passed out through the callbacks. Only two pieces of local state drive the
 * UI, the title of the open section and the list scroll position, and these are tied together so
 * that opening a section scrolls it into view.
 */
package com.bit.bitfiskal.ui.menu

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.R
import kotlinx.coroutines.launch

/**
 * Stateless toward navigation: each tap only calls onNavigate with a fixed route string, or one of
 * the two operator callbacks. licenseDaysLeft defaults to null, which hides the expiry banner.
 */
@Composable
fun MainMenuScreen(
    onNavigate: (String) -> Unit,
    onOperatorLogout: () -> Unit,
    onSwitchOperator: () -> Unit,
    licenseDaysLeft: Int? = null
) {
    val context = LocalContext.current
    // The cast requires the application class to be App; with any other Application subclass it
    // throws ClassCastException.
    val app = context.applicationContext as App
    // The name is read from the session store once, on first composition, and the state is never
    // written afterwards. A change in the store is therefore not shown until this screen leaves
    // composition and is composed again.
    val currentOperatorName by remember {
        mutableStateOf(app.operatorSessionStore.getCurrentOperatorFullName())
    }

    // Built once per composition. A section's title also serves as its expansion key, so section
    // titles must stay unique. Two sections sharing a title would open and close together. Child
    // titles are not keys, so the child "Račun" under Podešavanja does not clash with the section
    // of the same name.
    val sections = remember {
        listOf(
            MenuSection(
                title = "Račun",
                icon = "🧾",
                color = Color(0xFF1976D2),
                children = listOf(
                    MenuChild("Depozit", "deposit"),
                    MenuChild("Pregled računa", "invoices_cash"),
                    MenuChild("Korektivni računi", "corrective_invoices")
                )
            ),
            MenuSection(
                title = "Šifarnik",
                icon = "📦",
                color = Color(0xFFF57C00),
                children = listOf(
                    MenuChild("Unos artikla ili usluge", "items_new"),
                    MenuChild("Pregled artikala ili usluga", "items_list"),
                    MenuChild("Grupe i jedinice mjere", "catalog_meta")
                )
            ),
            MenuSection(
                title = "Kupci",
                icon = "👥",
                color = Color(0xFF388E3C),
                children = listOf(
                    MenuChild("Unos kupca", "customers_new"),
                    MenuChild("Pregled kupaca", "customers_list")
                )
            ),
            MenuSection(
                title = "Izvještaji",
                icon = "📊",
                color = Color(0xFF7B1FA2),
                children = listOf(
                    MenuChild("Osnovni izvještaji", "reports_basic"),
                    MenuChild("Promet i prodaja", "reports_turnover")
                )
            ),
            MenuSection(
                title = "Smjena",
                icon = "💰",
                color = Color(0xFF00897B),
                children = listOf(
                    MenuChild("Otvori / zatvori smjenu", "shift")
                )
            ),
            MenuSection(
                title = "Podešavanja",
                icon = "⚙️",
                color = Color(0xFF546E7A),
                children = listOf(
                    MenuChild("Korisnik", "settings_user"),
                    MenuChild("Fiskal", "settings_fiscal"),
                    MenuChild("Račun", "settings_invoice"),
                    MenuChild("Štampa i logo", "settings_print_logo"),
                    MenuChild("POS grid", "pos_settings"),
                    MenuChild("Admin", "settings_admin"),
                    MenuChild("O programu", "settings_about")
                )
            )
        )
    }

    // Holds the title of the one open section, or null when every section is collapsed, so at most
    // one section is ever expanded.
    var expandedSection by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Card clicks need this scope because animateScrollToItem is a suspend function and cannot run
    // directly inside an onClick lambda.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.bit_fiskal),
                contentDescription = "Logo",
                modifier = Modifier.size(52.dp)
            )

            // The weighted spacer takes all free width, pushing both language buttons to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))

            // Neither language button changes any setting. Each only shows a short toast.
            TextButton(
                onClick = {
                    Toast.makeText(
                        context,
                        "Crnogorski jezik je trenutno aktivan.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            ) { montenegrinLanguageLabel() }

            TextButton(
                onClick = {
                    Toast.makeText(
                        context,
                        "English version coming soon.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            ) { englishLanguageLabel() }
        }

        Button(
            onClick = { onNavigate("new") },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 12.dp),
            shape = MaterialTheme.shapes.large
        ) { newInvoiceLabel() }

        // The banner appears only for 0 through 7 days left. Null, negative values and anything
        // above 7 show nothing. The null check also lets the compiler smart-cast the value to Int
        // for the when below.
        if (licenseDaysLeft != null && licenseDaysLeft in 0..7) {
            // The singular wording is used only for exactly 1 day. For example, 5 falls to the
            // else branch and gives "Licenca ističe za 5 dana.", while 0 gives the "today" text.
            val msg = when (licenseDaysLeft) {
                0 -> "Licenca ističe danas."
                1 -> "Licenca ističe za 1 dan."
                else -> "Licenca ističe za $licenseDaysLeft dana."
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.errorContainer,
                tonalElevation = 2.dp
            ) {
                Text(
                    text = msg,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // weight(1f) gives the list all height left over after the header, button and banner. This
        // keeps the operator footer pinned at the bottom while only the list scrolls.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Each section is emitted as exactly one item, and nothing else goes into this
            // LazyColumn. That keeps the loop index equal to the item's position, which
            // animateScrollToItem relies on. Adding any item before the sections would shift every
            // scroll target.
            sections.forEachIndexed { index, section ->
                item {
                    // A tap toggles the section: tapping the open one sets the state to null, and
                    // tapping any other replaces it. For example, with "Račun" open, tapping
                    // "Kupci" (index 2) closes Račun, opens Kupci and scrolls item 2 to the top.
                    // Tapping Kupci again collapses it without scrolling.
                    ElevatedCard(
                        onClick = {
                            expandedSection =
                                if (expandedSection == section.title) null else section.title
                            if (expandedSection == section.title) {
                                // The check reads the value just assigned, so scrolling happens
                                // only when the tap opened a section, never when it closed one.
                                scope.launch {
                                    listState.animateScrollToItem(index)
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        shape = MaterialTheme.shapes.large
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = section.icon,
                                    fontSize = 40.sp
                                )

                                Spacer(modifier = Modifier.width(16.dp))

                                Text(
                                    text = section.title,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Light,
                                    modifier = Modifier.weight(1f)
                                )

                                // The arrow is tinted with the section's colour and points up
                                // while the section is open.
                                Text(
                                    text = if (expandedSection == section.title) "▴" else "▾",
                                    color = section.color,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // Child buttons are composed only for the open section, so collapsed
                            // sections add no buttons to the layout.
                            if (expandedSection == section.title) {
                                Spacer(modifier = Modifier.height(10.dp))

                                // Each child button passes its own route unchanged to onNavigate.
                                // Its outline reuses the section colour at 45% alpha, tying the
                                // buttons visually to their section.
                                section.children.forEach { child ->
                                    OutlinedButton(
                                        onClick = {
                                            onNavigate(child.route)
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 3.dp),
                                        shape = MaterialTheme.shapes.medium,
                                        border = BorderStroke(
                                            1.dp,
                                            section.color.copy(alpha = 0.45f)
                                        )
                                    ) {
                                        Text(
                                            text = child.title,
                                            modifier = Modifier.fillMaxWidth(),
                                            fontSize = 15.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The footer, including the switch and logout buttons, is hidden when the stored name is
        // null, empty or only whitespace. Without a name, those two actions are not reachable from
        // this screen.
        if (!currentOperatorName.isNullOrBlank()) {
            // The bottom padding equals the navigation bar inset, which keeps the footer buttons
            // clear of the system navigation bar.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                tonalElevation = 3.dp,
                shadowElevation = 3.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "👤",
                            fontSize = 22.sp
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        Text(
                            text = "Operater: $currentOperatorName",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Light,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // Both buttons get equal weight, so each takes half of the row width less the
                    // 8 dp gap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The callbacks are passed through as they are. Whatever switching or
                        // logging out involves happens in the caller, not here.
                        OutlinedButton(
                            onClick = onSwitchOperator,
                            modifier = Modifier.weight(1f)
                        ) { switchOperatorLabel() }

                        OutlinedButton(
                            onClick = onOperatorLogout,
                            modifier = Modifier.weight(1f)
                        ) { operatorLogoutLabel() }
                    }
                }
            }
        }
    }
}
