/*
 * Keeps the login flag and username in a private SharedPreferences file named "session". login
 * sets both values and logout clears them; the writes are applied asynchronously but the getters
 * see them at once.
 */
package com.bit.bitfiskal.util

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    private companion object {
        const val KEY_LOGGED_IN = "logged_in"
        const val KEY_USERNAME = "username"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun isVatRegistered(): Boolean {
        // Nothing in this class writes this key, so an absent value reads as registered.
        return prefs.getBoolean("vat_registered", true)
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_LOGGED_IN, false)

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getOperatorName(): String? = getUsername()

    fun login(username: String) {
        prefs.edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putString(KEY_USERNAME, username)
            .apply()
    }

    fun logout() {
        prefs.edit()
            .putBoolean(KEY_LOGGED_IN, false)
            .remove(KEY_USERNAME)
            .apply()
    }
}
