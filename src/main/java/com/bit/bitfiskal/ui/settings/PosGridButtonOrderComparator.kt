/*
 * Sorts POS grid buttons ascending by orderIndex in the same way as the item group comparator,
 * with ties comparing equal.
 */
package com.bit.bitfiskal.ui.settings

import com.bit.bitfiskal.data.local.PosGridButtonEntity

internal class PosGridButtonOrderComparator : Comparator<PosGridButtonEntity> {
    override fun compare(a: PosGridButtonEntity, b: PosGridButtonEntity): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
