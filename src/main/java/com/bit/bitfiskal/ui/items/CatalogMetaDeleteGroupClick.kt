/*
 * Forwards a group delete click to the view model, passing only the group's id.
 */
package com.bit.bitfiskal.ui.items

import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.presentation.CatalogMetaViewModel

internal fun CatalogMetaDeleteGroupClick(viewModel: CatalogMetaViewModel, group: ItemGroupEntity) {
    viewModel.deleteGroup(group.id)
}
