/*
 * Shows a read-only preview of one stored fiscal invoice. It first loads the company profile, the
 * primary active business unit and the enu record for that unit on the IO dispatcher. Until that
 * finishes, a centered spinner fills the scaffold. Once loaded, the invoice, those records and the
 * app's provisioning store are mapped to a layout model, which is drawn as one scrollable item.
 * The back arrow only forwards to the caller's callback.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.ui.invoice.preview.FiscalInvoiceSharedLayout
import com.bit.bitfiskal.ui.invoice.preview.InvoiceLayoutMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FiscalInvoicePreviewScreen(
    invoice: InvoiceEntity,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // Keying produceState on invoice.id restarts the load when a different invoice is shown. Null
    // means not loaded yet: once the IO block returns, the PreviewDependencies wrapper is set even
    // if every field inside it is null.
    val dependencies by produceState<PreviewDependencies?>(initialValue = null, invoice.id) {
        value = withContext(Dispatchers.IO) {
            val companyProfile = app.companyProfileRepository.get()
            val businessUnit = app.db.provisionedBusinessUnitDao().getPrimaryActiveBusinessUnit()
            // The enu lookup needs the unit code, so with no active business unit or a null
            // unitCode, enu stays null and the second query is skipped.
            val enu = businessUnit?.unitCode?.let { unitCode ->
                app.db.provisionedEnuDao().getByBusinessUnitCode(unitCode)
            }
            PreviewDependencies(
                companyProfile = companyProfile,
                businessUnit = businessUnit,
                enu = enu
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fiskalni račun") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad")
                    }
                }
            )
        }
    ) { padding ->
        val loaded = dependencies
        // The spinner shows from the first composition until the IO block assigns a value.
        if (loaded == null) {
            Box(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Any business unit or enu that could not be found reaches the mapper as null.
            val layoutModel = InvoiceLayoutMapper.from(
                invoice = invoice,
                companyProfile = loaded.companyProfile,
                businessUnit = loaded.businessUnit,
                enu = loaded.enu,
                provisioningStore = app.provisioningStore
            )
            LazyColumn(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                contentPadding = PaddingValues(16.dp)
            ) {
                // A single item lets the whole invoice layout scroll as one block inside the
                // LazyColumn's padded area.
                item {
                    FiscalInvoiceSharedLayout(
                        model = layoutModel,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
