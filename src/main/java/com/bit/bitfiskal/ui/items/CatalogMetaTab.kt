/*
 * Internal two-value enum naming the catalog metadata tabs, groups and units.
 */
package com.bit.bitfiskal.ui.items

internal enum class CatalogMetaTab { GROUPS, UNITS }
