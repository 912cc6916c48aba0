/*
 * Asks SyncManager to pull catalog data from the server and reports the outcome through three
 * MutableState holders the caller owns. A successful pull also stores the current time as the last
 * master sync. The running flag is raised before the call and cleared in finally, so it resets
 * even when the pull throws.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.remote.RemoteAdminLocalState
import com.bit.bitfiskal.sync.MasterSyncResult
import com.bit.bitfiskal.sync.SyncManager
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal suspend fun pullCatalog(
    context: Context,
    isCatalogPullRunning: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    message: MutableState<String>
) {
    isCatalogPullRunning.value = true
    try {
        when (val result = SyncManager.pullCatalogData(context)) {
            is MasterSyncResult.Success -> {
                isError.value = false
                // Only Success records a sync time, as an ISO-8601 UTC instant string; Empty and
                // Error leave the stored value as it was.
                RemoteAdminLocalState.setLastMasterSyncAt(
                    context,
                    DateTimeFormatter.ISO_INSTANT.format(Instant.now().atOffset(ZoneOffset.UTC))
                )
                message.value =
                    "Katalog povučen: ${result.itemsCount} artikala, ${result.groupsCount} grupa, " +
                        "${result.customersCount} kupaca."
            }

            is MasterSyncResult.Empty -> {
                isError.value = false
                message.value = "Na serveru nema kataloških podataka za povlačenje."
            }

            is MasterSyncResult.Error -> {
                isError.value = true
                // orEmpty keeps a null message from appearing as "null"; the error code is always
                // shown.
                message.value = "CATALOG_PULL_ERROR ${result.code}: ${result.message.orEmpty()}"
            }
        }
    } finally {
        isCatalogPullRunning.value = false
    }
}
