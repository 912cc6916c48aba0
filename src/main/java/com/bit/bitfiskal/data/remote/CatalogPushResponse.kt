/*
 * Carries a catalog push result: a required status, an optional message, and nullable
 * inserted/updated counts for items, customers, groups and units.
 */
package com.bit.bitfiskal.data.remote

data class CatalogPushResponse(
    val status: String,
    val inserted_items: Int? = null,
    val updated_items: Int? = null,
    val inserted_customers: Int? = null,
    val updated_customers: Int? = null,
    val inserted_groups: Int? = null,
    val updated_groups: Int? = null,
    val inserted_units: Int? = null,
    val updated_units: Int? = null,
    val message: String? = null
)
