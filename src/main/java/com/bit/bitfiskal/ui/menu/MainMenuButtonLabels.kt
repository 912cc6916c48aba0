/*
 * Supplies stateless button labels for the main menu, each a @Composable RowScope.() -> Unit
 * lambda that a Row-based slot such as a Button's content invokes inside its row. Two show only a
 * symbol, one shows only text, and two show an icon, a spacer and text.
 */
package com.bit.bitfiskal.ui.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Escaped surrogate pairs keep the source ASCII, and 26.sp makes this the largest label size here.
 */
internal val montenegrinLanguageLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "\uD83C\uDDF2\uD83C\uDDEA",
        fontSize = 26.sp
    )
}

/**
 * Same four-char, two-pair form and 26.sp size as montenegrinLanguageLabel, so both symbols match.
 */
internal val englishLanguageLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "\uD83C\uDDEC\uD83C\uDDE7",
        fontSize = 26.sp
    )
}

internal val newInvoiceLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Novi ra\u010Dun",
        fontWeight = FontWeight.Light,
        fontSize = 18.sp
    )
}

/**
 * A null contentDescription leaves the text to describe the button, and the explicit size and
 * weight override bodyLarge's.
 */
internal val switchOperatorLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.SwapHoriz, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(
        text = "Promijeni",
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Light,
        fontSize = 13.sp
    )
}

/**
 * Mirrors switchOperatorLabel except for its icon and text, so both buttons look alike.
 */
internal val operatorLogoutLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Logout, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(
        text = "Odjava",
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Light,
        fontSize = 13.sp
    )
}
