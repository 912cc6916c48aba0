/*
 * Runs a catalog push through SyncManager and turns its result into three pieces of UI state: a
 * running flag, an error flag and a message. The running flag is set before the push and cleared
 * in finally, so it resets even when the push throws. Exceptions are not caught here and reach the
 * caller.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.remote.RemoteAdminLocalState
import com.bit.bitfiskal.sync.CatalogPushResult
import com.bit.bitfiskal.sync.SyncManager
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

suspend fun pushCatalog(
    context: Context,
    isCatalogPushRunning: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    messageState: MutableState<String>
) {
    isCatalogPushRunning.value = true

    try {
        val result = SyncManager.pushCatalogData(context)

        when (result) {
            is CatalogPushResult.Success -> {
                isError.value = false

                // Only a successful push records the push time, as an ISO-8601 UTC instant string
                // ending in Z.
                RemoteAdminLocalState.setLastPushSyncAt(
                    context = context,
                    iso = DateTimeFormatter.ISO_INSTANT.format(
                        Instant.now().atOffset(ZoneOffset.UTC)
                    )
                )

                messageState.value = buildString {
                    append("Katalog poslat: ")
                    append("${result.insertedItems} novih artikala, ")
                    append("${result.updatedItems} ažuriranih artikala, ")
                    append("${result.insertedCustomers} novih kupaca, ")
                    append("${result.updatedCustomers} ažuriranih kupaca.")
                }
            }

            is CatalogPushResult.Empty -> {
                isError.value = false
                messageState.value = "Nema artikala ni kupaca za slanje."
            }

            is CatalogPushResult.Error -> {
                isError.value = true
                // A null message leaves the text ending in a colon and space, while the code is
                // still shown.
                messageState.value = "CATALOG_PUSH_ERROR ${result.code}: ${result.message ?: ""}"
            }
        }
    } finally {
        isCatalogPushRunning.value = false
    }
}
