/*
 * Maps an icon name string to a Material filled icon vector. The name is trimmed and lowercased
 * before matching, so " Coffee " and "coffee" give the same icon. A null name, a blank name or an
 * unknown name gives null, and the caller decides what to show instead.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.EmojiFoodBeverage
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Icecream
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalDining
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.LocalPizza
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsBar
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A stateless singleton, so iconFor can be called from anywhere without setup.
 */
object PosIconRegistry {

    /**
     * Kotlin's lowercase() uses the invariant locale, so matching does not depend on the device
     * language. For example, "  BEER" becomes "beer" and maps to SportsBar. The keys do not mirror
     * the icon names: "coffee" gives LocalCafe while "cafe" gives Coffee.
     */
    fun iconFor(name: String?): ImageVector? =
        when (name?.trim()?.lowercase()) {
            "restaurant" -> Icons.Default.Restaurant
            "coffee" -> Icons.Default.LocalCafe
            "icecream" -> Icons.Default.Icecream
            "shopping" -> Icons.Default.ShoppingCart
            "bar" -> Icons.Default.LocalBar
            "tea" -> Icons.Default.EmojiFoodBeverage
            "beer" -> Icons.Default.SportsBar
            "bolt" -> Icons.Default.Bolt
            "cafe" -> Icons.Default.Coffee
            "cake" -> Icons.Default.Cake
            "food" -> Icons.Default.LocalDining
            "star" -> Icons.Default.Star
            "clean" -> Icons.Default.CleaningServices
            "drink" -> Icons.Default.LocalDrink
            "pizza" -> Icons.Default.LocalPizza
            "water" -> Icons.Default.WaterDrop
            "fastfood" -> Icons.Default.Fastfood
            "favorite" -> Icons.Default.Favorite
            else -> null
        }
}
