/*
 * Holds one menu entry's title with its route, and equality compares both values.
 */
package com.bit.bitfiskal.ui.menu

data class MenuChild(val title: String, val route: String)
