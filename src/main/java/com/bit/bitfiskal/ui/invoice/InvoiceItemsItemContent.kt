/*
 * Renders one invoice item row followed by a divider inside a lazy list, looking the item up by
 * index in the list given at construction.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.bit.bitfiskal.domain.model.InvoiceItem

class InvoiceItemsItemContent(
    private val items: List<InvoiceItem>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws here.
        val item = items[index]
        InvoiceItemRow(item)
        HorizontalDivider()
    }
}
