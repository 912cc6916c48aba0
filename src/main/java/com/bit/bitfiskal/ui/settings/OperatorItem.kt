/*
 * Renders one operator row in a lazy list: an instance is itself the composable item content,
 * called with a row index to pick an operator from items. The row shows name, username and active
 * status, then a PIN field and, for admins only, a reset button. Both controls are wired to
 * viewModel through helper callbacks and are disabled while the screen state read from uiState
 * reports busy.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.OperatorEntity

class OperatorItem(
    private val items: List<OperatorEntity>,
    private val isAdmin: Boolean,
    private val viewModel: FiscalSettingsViewModel,
    private val uiState: State<FiscalSettingsUiState>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size or this throws, so the count given to the lazy
        // list must equal items.size.
        val operator = items[index]
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = operator.fullName)
            Text(text = "Korisničko ime: ${operator.username}")
            Text(text = "Status: ${if (operator.isActive) "Aktivan" else "Neaktivan"}")

            // A null PIN is shown as an empty field.
            val pin = operator.pinCode ?: ""
            // Editable only when isAdmin is true and the screen is not busy, so a non-admin always
            // sees the PIN read-only.
            OutlinedTextField(
                value = pin,
                onValueChange = rememberOperatorPinChanged(isAdmin, viewModel, operator),
                label = rememberPinLabel(),
                enabled = isAdmin && !settingsFiscalScreenState(uiState).isBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )

            if (isAdmin) {
                Button(
                    onClick = rememberResetPinAction(viewModel, operator),
                    enabled = !settingsFiscalScreenState(uiState).isBusy,
                    modifier = Modifier.padding(top = 8.dp),
                    content = rememberResetPinContent()
                )
            }
        }
        // Placed outside the Column, so every row, the last one included, ends with a divider.
        Divider()
    }
}
