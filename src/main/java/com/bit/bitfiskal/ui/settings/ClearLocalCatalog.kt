/*
 * Deletes every row from the local item, customer, item group and unit of measure tables, then
 * reports success through shared state.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.App

internal suspend fun clearLocalCatalog(
    context: Context,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    val app = context.applicationContext as App
    val db = app.db
    db.itemDao().deleteAll()
    db.customerDao().deleteAll()
    db.itemGroupDao().clear()
    db.unitOfMeasureDao().clear()
    // The status is set only after all four deletions return; if any DAO call throws, message and
    // isError keep their old values.
    message.value = "Lokalni katalog obrisan."
    isError.value = false
}
