/*
 * Returns a per-install device identifier. On the first call it creates a random UUID and stores
 * it in private shared preferences, so later calls return the same value. A blank stored value
 * counts as missing and is replaced.
 */
package com.bit.bitfiskal.data.device

import android.content.Context
import java.util.UUID

object DeviceIdProvider {
    private const val PREFS_NAME = "bitfiskal_device_prefs"
    private const val KEY_DEVICE_ID = "device_uuid"

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
