/*
 * Builds per-company database file names and keeps the selected name in private shared
 * preferences. When no name is stored, it falls back to a default name.
 */
package com.bit.bitfiskal.license

import android.content.Context

object CompanyDbManager {

    private const val PREFS_NAME = "bitfiskal_company_prefs"
    private const val KEY_DB_NAME = "db_name"

    private const val DEFAULT_DB_NAME = "bitfiskal_default.db"

    /**
     * Napravi ime DB fajla na osnovu company code-a.
     * Npr. "Prod klub" -> "bitfiskal_prod_klub.db"
     */
    fun buildDbName(companyCode: String): String {
        // For example, "  Prod  Klub " is trimmed, each whitespace run becomes "_", and the result
        // is lowercased to "prod_klub". All other characters are kept.
        val sanitized = companyCode
            .trim()
            .replace("\\s+".toRegex(), "_")
            .lowercase()

        // A code that is empty or only whitespace maps to the default name.
        return if (sanitized.isEmpty()) {
            DEFAULT_DB_NAME
        } else {
            "bitfiskal_$sanitized.db"
        }
    }

    fun getCurrentDbName(context: Context): String {
        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        return prefs.getString(KEY_DB_NAME, DEFAULT_DB_NAME)
            ?: DEFAULT_DB_NAME
    }

    fun setCurrentDbName(context: Context, dbName: String) {
        val prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
        // apply() writes to disk asynchronously.
        prefs.edit()
            .putString(KEY_DB_NAME, dbName)
            .apply()
    }
}
