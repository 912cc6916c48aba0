/*
 * Item group record with an Int visibility flag, a sort index and an update time.
 */
package com.bit.bitfiskal.data.remote

data class ItemGroupDto(
    val id: Long,
    val name: String,
    val is_visible: Int,
    val order_index: Int,
    val updated_at_epoch_millis: Long
)
