/*
 * Keeps a most-recent-first list of customer ids in private SharedPreferences as one
 * comma-separated string, capped at eight. addRecentCustomerId reads the current list through
 * getRecentCustomerIds, moves the id to the front and writes the list back. resolveRecentCustomers
 * maps the stored ids onto a given customer list.
 */
package com.bit.bitfiskal.util

import android.content.Context
import androidx.core.content.edit
import com.bit.bitfiskal.data.local.CustomerEntity

object CustomerRecentStore {

    private const val PREFS_NAME = "bitfiskal_recent_customers"
    private const val KEY_RECENT_IDS = "recent_customer_ids"
    private const val MAX_RECENT = 8

    fun addRecentCustomerId(context: Context, customerId: Long) {
        // Zero and negative ids are never stored.
        if (customerId <= 0L) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ids = getRecentCustomerIds(context).toMutableList()

        // Removing before inserting moves an existing id to the front instead of duplicating it,
        // so stored "5,3,9" plus 3 becomes "3,5,9".
        ids.remove(customerId)
        ids.add(0, customerId)

        val limitedIds = ids.take(MAX_RECENT)

        prefs.edit {
            putString(KEY_RECENT_IDS, limitedIds.joinToString(","))
        }
    }

    fun getRecentCustomerIds(context: Context): List<Long> {
        val raw = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_RECENT_IDS, null)
            .orEmpty()

        // A missing key yields one empty token, which toLongOrNull drops, so the result is an
        // empty list. Malformed tokens and repeated ids are skipped too.
        return raw
            .split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .distinct()
            .take(MAX_RECENT)
    }

    fun resolveRecentCustomers(
        context: Context,
        customers: List<CustomerEntity>
    ): List<CustomerEntity> {
        val customerById = customers.associateBy { it.id }

        // The result follows the recent order, and ids with no matching customer are dropped.
        return getRecentCustomerIds(context).mapNotNull { id ->
            customerById[id]
        }
    }
}
