/*
 * Sorts item groups ascending by orderIndex, and ties compare equal, so a stable sort keeps their
 * earlier order.
 */
package com.bit.bitfiskal.ui.settings

import com.bit.bitfiskal.data.local.ItemGroupEntity

internal class ItemGroupOrderComparator : Comparator<ItemGroupEntity> {
    override fun compare(a: ItemGroupEntity, b: ItemGroupEntity): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
