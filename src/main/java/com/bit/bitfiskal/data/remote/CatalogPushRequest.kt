/*
 * Catalog payload for one device and company, holding items, customers, item groups and units of
 * measure.
 */
package com.bit.bitfiskal.data.remote

data class CatalogPushRequest(
    val device_uuid: String,
    val company_id: Long,
    val items: List<MasterItemDto>,
    val customers: List<MasterCustomerDto>,
    val item_groups: List<ItemGroupDto>,
    val units_of_measure: List<UnitOfMeasureDto>,
)
