/*
 * Carries one item record from the remote master data, optionally with its item groups and POS
 * grid buttons nested.
 */
package com.bit.bitfiskal.data.remote

/**
 * When not supplied, item_type defaults to "GOODS" and both nested lists to null.
 */
data class MasterItemDto(
    val id: Long,
    val code: String?,
    val sku: String?,
    val barcode: String?,
    val name: String,
    val group_name: String?,
    val unit: String,
    val item_type: String? = "GOODS",
    val unit_price: Double,
    val vat_rate: Double?,
    val is_active: Int,
    val item_groups: List<ItemGroupDto>? = null,
    val pos_grid_buttons: List<PosGridButtonDto>? = null,
    val updated_at_epoch_millis: Long
)
