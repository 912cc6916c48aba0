package com.bit.bitfiskal.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * A destination body as a class: the composable it shows for a back stack entry, run in the
 * NavHost's content scope S.
 */
interface ComposableFun<S> {
    /**
     * An extension on S, so the body can call members of the scope, such as AnimatedContentScope
     * in the routes.
     */
    @Composable
    operator fun S.invoke(it: NavBackStackEntry)
}
