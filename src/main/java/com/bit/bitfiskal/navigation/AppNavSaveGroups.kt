/*
 * Forwards item groups to the POS repository's saveGroups in one call.
 */
package com.bit.bitfiskal.navigation

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.ItemGroupEntity

suspend fun appNavSaveGroups(app: App, list: List<ItemGroupEntity>) {
    app.posRepository.saveGroups(list)
}
