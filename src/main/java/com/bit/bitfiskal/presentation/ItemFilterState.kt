/*
 * Immutable item list filters: text query, active flag, optional group and type.
 */
package com.bit.bitfiskal.presentation

data class ItemFilterState(
    val query: String,
    val onlyActive: Boolean,
    val groupId: Long?,
    val itemType: String?,
)
