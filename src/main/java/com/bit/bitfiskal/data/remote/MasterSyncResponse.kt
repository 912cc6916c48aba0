/*
 * Server reply to a master sync, with a status, an optional message and one list per master type.
 * Missing lists are null, except units of measure, which default to empty.
 */
package com.bit.bitfiskal.data.remote

data class MasterSyncResponse(
    val status:String,
    val message:String?=null,
    val items: List<MasterItemDto>?=null,
    val customers: List<MasterCustomerDto>?=null,

    val operators: List<MasterOperatorDto>?=null,

    val item_groups:List<ItemGroupDto>?=null,
    val units_of_measure: List<UnitOfMeasureDto>? = emptyList(),
    val pos_grid_buttons:List<PosGridButtonDto>?=null,
    )
