/*
 * Lists CustomerViewModel's customers as cards in a lazy column. Tapping a card passes that
 * customer's id to onEditCustomer. The top bar's add icon calls onAddNew and its back arrow calls
 * onBack. The screen keeps no state of its own besides the collected customers list, so all
 * changes come from the view model's flow.
 */
package com.bit.bitfiskal.ui.customers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.presentation.CustomerViewModel

/**
 * The customers, each opening its edit form; the add action opens an empty one.
 */
@Composable
fun CustomerListScreen(
    model: CustomerViewModel,
    onBack: () -> Unit,
    onAddNew: () -> Unit,
    onEditCustomer: (Long) -> Unit
) {
    // Recomposes on every emission of the customers flow, so the cards always show the latest
    // list.
    val customers by model.customers.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kupci") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") } },
                actions = { IconButton(onClick = onAddNew) { Icon(Icons.Filled.Add, contentDescription = "Dodaj kupca") } }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are keyed by customer id, so a card keeps its composition state when the
            // list's order or contents change.
            items(customers, key = { it.id }) { customer ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onEditCustomer(customer.id) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(customer.name, style = MaterialTheme.typography.titleSmall)
                        // The subtitle joins whichever of PIB, city and country are non-null with
                        // a middle dot. For example, PIB 123, no city and country X give "PIB 123
                        // · X". All three null give an empty line, and blank but non-null values
                        // are still joined in.
                        Text(
                            listOfNotNull(customer.pib?.let { "PIB $it" }, customer.city, customer.country).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
