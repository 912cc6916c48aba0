/*
 * Forwards a group's button list to the POS repository to replace that group's buttons.
 */
package com.bit.bitfiskal.navigation

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.PosGridButtonEntity

suspend fun appNavReplaceButtons(app: App, groupId: Long, list: List<PosGridButtonEntity>) {
    app.posRepository.replaceButtonsForGroup(groupId, list)
}
