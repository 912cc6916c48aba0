/*
 * Server form of a POS grid button placing an item in a group, where is_visible uses 1 for
 * visible.
 */
package com.bit.bitfiskal.data.remote

data class PosGridButtonDto (
    val group_id: Long,
    val item_id: Long,
    val order_index: Int,
    val is_visible: Int,
    val color_argb: Long?,
    val icon_name: String?,
    val updated_at_epoch_millis: Long
)
