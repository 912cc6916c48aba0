package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.bit.bitfiskal.data.local.PosGridButtonEntity

internal class ButtonsEditorPaneGridSpan(
    private val span: (LazyGridItemSpanScope, PosGridButtonEntity) -> GridItemSpan,
    private val items: List<PosGridButtonEntity>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items; an index past the end throws. Items must match the list
     * the grid is showing.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
