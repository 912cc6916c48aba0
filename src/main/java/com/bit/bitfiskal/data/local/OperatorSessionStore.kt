/*
 * Keeps the logged-in operator's id, username and full name in private SharedPreferences so they
 * survive app restarts. Saving writes all three values and clearing removes all three, while the
 * getters read each back on its own.
 */
package com.bit.bitfiskal.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Jednostavno držanje “prijavljenog” operatera u SharedPreferences.
 */
class OperatorSessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("bitfiskal_operator_session", Context.MODE_PRIVATE)

    fun saveCurrentOperator(id: Long, username: String, fullName: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        prefs.edit()
            .putLong(KEY_OPERATOR_ID, id)
            .putString(KEY_OPERATOR_USERNAME, username)
            .putString(KEY_OPERATOR_FULL_NAME, fullName)
            .apply()
    }

    fun clearCurrentOperator() {
        prefs.edit()
            .remove(KEY_OPERATOR_ID)
            .remove(KEY_OPERATOR_USERNAME)
            .remove(KEY_OPERATOR_FULL_NAME)
            .apply()
    }

    fun getCurrentOperatorId(): Long? {
        // -1 stands for a missing id; any stored id of 0 or below is also reported as null.
        val value = prefs.getLong(KEY_OPERATOR_ID, -1L)
        return if (value > 0L) value else null
    }

    fun getCurrentOperatorUsername(): String? =
        prefs.getString(KEY_OPERATOR_USERNAME, null)

    fun getCurrentOperatorFullName(): String? =
        prefs.getString(KEY_OPERATOR_FULL_NAME, null)

    /**
     * Only the username decides this; a blank or missing username means no operator, even if an id
     * is stored.
     */
    fun hasCurrentOperator(): Boolean =
        !getCurrentOperatorUsername().isNullOrBlank()

    companion object {
        private const val KEY_OPERATOR_ID = "operator_id"
        private const val KEY_OPERATOR_USERNAME = "operator_username"
        private const val KEY_OPERATOR_FULL_NAME = "operator_full_name"
    }
}
