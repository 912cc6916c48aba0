/*
 * Renders one lazy-list row per provisioned business unit; an instance is itself the composable
 * item content, taking a row index and building headline and supporting text from that entity.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity

class ProvisionedUnitItem(
    private val items: List<ProvisionedBusinessUnitEntity>,
    private val viewModel: FiscalSettingsViewModel
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items[index]
        ListItem(
            headlineContent = { ProvisionedUnitHeadline(entity) },
            supportingContent = { ProvisionedUnitSupporting(entity, viewModel) }
        )
        // Follows the ListItem, so a divider ends every row, the last included.
        Divider()
    }
}
