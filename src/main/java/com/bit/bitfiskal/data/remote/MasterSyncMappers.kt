/*
 * Converts between the server's master-sync DTOs and the local entities, in both directions for
 * items, customers and units of measure, and inbound only for item groups, grid buttons and
 * operators. Server integer flags become booleans by comparing with 1, and booleans go back as 1
 * or 0. Items and customers keep the server id in serverId and leave the local id at 0; outbound,
 * a missing serverId is sent as 0. Nullable server numbers fall back to zero defaults.
 */
package com.bit.bitfiskal.data.remote

import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.domain.model.OperatorRole

/**
 * The tax category code comes from exact matches on the rate: 21.0 gives VAT_21, while a null rate
 * (read as 0.0) or 20.0 gives VAT_0.
 */
fun MasterItemDto.toEntity(): ItemEntity {
    val safeVatRate = vat_rate ?: 0.0
    val normalizedCode = code?.trim().orEmpty()
    // A blank barcode such as "   " is ignored, so the sku is used as the GTIN instead.
    val mappedGtin = barcode?.takeIf { it.isNotBlank() } ?: sku
    val mappedItemType = item_type ?: "GOODS"


    val mappedVatCode = when (safeVatRate) {
        21.0 -> "VAT_21"
        15.0 -> "VAT_15"
        7.0 -> "VAT_7"
        else -> "VAT_0"
    }

    // The GTIN value is stored as the sku; the group is linked by groupName.
    return ItemEntity(
        id = 0L,
        serverId = id,
        code = normalizedCode,
        sku = mappedGtin,
        name = name,
        groupId = null,
        groupName = group_name,
        unit = unit,
        itemType = mappedItemType,
        unitPrice = unit_price,
        vatRate = safeVatRate,
        taxCategoryCode = mappedVatCode,
        isActive = is_active == 1,
        updatedAtEpochMillis = updated_at_epoch_millis
    )
}

/**
 * The sku is sent as both sku and barcode, so an item mapped back through toEntity keeps the same
 * GTIN. A local item with no serverId goes out with id 0.
 */
fun ItemEntity.toMasterDto(): MasterItemDto =
    MasterItemDto(
        id = serverId ?: 0L,
        code = code,
        sku = sku,
        barcode = sku,
        name = name,
        group_name = groupName,
        unit = unit,
        item_type = itemType,
        unit_price = unitPrice,
        vat_rate = vatRate,
        is_active = if (isActive) 1 else 0,
        updated_at_epoch_millis = updatedAtEpochMillis
    )

/**
 * A null discount or due-days value is sent as 0 rather than null.
 */
fun CustomerEntity.toMasterDto(): MasterCustomerDto =
    MasterCustomerDto(
        id = serverId ?: 0L,
        name = name,
        pib = pib,
        address = address,
        city = city,
        country = country,
        email = email,
        phone = phone,
        discount_percent = discountPercent ?: 0.0,
        payment_due_days = paymentDueDays ?: 0,
        is_active = if (isActive) 1 else 0,
        updated_at_epoch_millis = updatedAtEpochMillis
    )

/**
 * Any is_visible other than 1, such as 0 or 2, maps to hidden.
 */
fun ItemGroupDto.toEntity(): ItemGroupEntity =
    ItemGroupEntity(
        id = 0L,
        name = name,
        isVisible = is_visible == 1,
        orderIndex = order_index,
        updatedAtEpochMillis = updated_at_epoch_millis
    )

/**
 * The group and item ids are copied as given, and a null colour or icon stays null.
 */
fun PosGridButtonDto.toEntity(): PosGridButtonEntity =
    PosGridButtonEntity(
        groupId = group_id,
        itemId = item_id,
        orderIndex = order_index,
        isVisible = is_visible == 1,
        colorArgb = color_argb,
        iconName = icon_name,
        updatedAtEpochMillis = updated_at_epoch_millis
    )

/**
 * Unlike items, units keep the server id as their own id, with null becoming 0. The code and name
 * are trimmed.
 */
fun UnitOfMeasureDto.toEntity(): UnitOfMeasureEntity =
    UnitOfMeasureEntity(
        id = id ?: 0L,
        code = code.trim(),
        name = name.trim(),
        orderIndex = order_index,
        isActive = is_active == 1,
        updatedAtEpochMillis = updated_at_epoch_millis
    )

fun UnitOfMeasureEntity.toDto(): UnitOfMeasureDto =
    UnitOfMeasureDto(
        id = id,
        code = code,
        name = name,
        order_index = orderIndex,
        is_active = if (isActive) 1 else 0,
        updated_at_epoch_millis = updatedAtEpochMillis
    )

/**
 * is_active of 1 means active and any other value means inactive. A null discount or due-days
 * value becomes 0.
 */
fun MasterCustomerDto.toEntity(): CustomerEntity =
    CustomerEntity(
        id = 0L,
        serverId = id,
        name = name,
        pib = pib,
        address = address,
        city = city,
        country = country,
        email = email,
        phone = phone,
        discountPercent = discount_percent ?: 0.0,
        paymentDueDays = payment_due_days ?: 0,
        isActive = is_active == 1,
        updatedAtEpochMillis = updated_at_epoch_millis
    )

/**
 * The id is copied directly. A null full name falls back to the username. The role is always USER,
 * whatever the server sends.
 */
fun MasterOperatorDto.toEntity(): OperatorEntity =
    OperatorEntity(
        id = id,
        username = username,
        fullName = full_name ?: username,
        pinCode = pin_code,
        role = OperatorRole.USER, // Користимо енум
        isActive = is_active == 1
    )
