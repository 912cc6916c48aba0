/*
 * Groups MenuChild entries under a title, an icon string and a color.
 */
package com.bit.bitfiskal.ui.menu

import androidx.compose.ui.graphics.Color

data class MenuSection(
    val title: String,
    val icon: String,
    val color: Color,
    val children: List<MenuChild>
)
