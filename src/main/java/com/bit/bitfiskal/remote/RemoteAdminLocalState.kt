/*
 * Keeps remote-admin state in private SharedPreferences: whether the app is disabled, the reason,
 * and ISO timestamps of the last master and push syncs. Each call reopens the named preferences
 * from the given context. Writes go through the core-ktx edit block, which applies them without
 * waiting for the disk write.
 */
package com.bit.bitfiskal.remote

import android.content.Context
import androidx.core.content.edit

object RemoteAdminLocalState {

    private const val PREFS = "bitfiskal_remote_admin_prefs"
    private const val KEY_APP_DISABLED = "app_disabled"
    private const val KEY_DISABLED_REASON = "disabled_reason"
    private const val KEY_LAST_MASTER_SYNC_AT = "last_master_sync_at"
    private const val KEY_LAST_PUSH_SYNC_AT = "last_push_sync_at"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAppDisabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_APP_DISABLED, false)

    /**
     * Disabling with a null or blank reason keeps any earlier stored reason. Re-enabling removes
     * the reason, so getDisabledReason then returns null.
     */
    fun setAppDisabled(context: Context, disabled: Boolean, reason: String? = null) {
        prefs(context).edit {
            putBoolean(KEY_APP_DISABLED, disabled)

            if (disabled && !reason.isNullOrBlank()) {
                putString(KEY_DISABLED_REASON, reason)
            }

            if (!disabled) {
                remove(KEY_DISABLED_REASON)
            }
        }
    }

    fun getDisabledReason(context: Context): String? =
        prefs(context).getString(KEY_DISABLED_REASON, null)

    /**
     * Passing null removes the stored timestamp, so the matching getter then returns null.
     */
    fun setLastMasterSyncAt(context: Context, iso: String?) {
        prefs(context).edit { putString(KEY_LAST_MASTER_SYNC_AT, iso) }
    }

    fun getLastMasterSyncAt(context: Context): String? =
        prefs(context).getString(KEY_LAST_MASTER_SYNC_AT, null)

    fun setLastPushSyncAt(context: Context, iso: String?) {
        prefs(context).edit { putString(KEY_LAST_PUSH_SYNC_AT, iso) }
    }

    fun getLastPushSyncAt(context: Context): String? =
        prefs(context).getString(KEY_LAST_PUSH_SYNC_AT, null)
}
