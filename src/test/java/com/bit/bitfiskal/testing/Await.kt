package com.bit.bitfiskal.testing

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where view models and Room callbacks resume) until [condition] holds,
 * for at most [timeoutMillis].
 */
fun awaitMain(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, because the waiting covers real background threads.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Robolectric's main looper runs queued tasks only when it is idled, so without this the
        // view-model work would never finish.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once the deadline has passed; the condition is always
        // checked at least once first.
        check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMillis ms" }
        // Gives background threads such as Room's executor time to progress between checks.
        Thread.sleep(20)
    }
}

/** Waits until a node showing [text] is composed, for at most [timeoutMillis]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the main menu, then opens its [section] and the [child] route under it. */
fun ComposeTestRule.openFromMenu(section: String, child: String, timeoutMillis: Long = 10_000) {
    // The menu must be composed before its entries can be found.
    waitForText("Novi račun", timeoutMillis = timeoutMillis)
    // Entries below the visible area have to be scrolled into view before a click reaches them.
    onNodeWithText(section).performScrollTo().performClick()
    onNodeWithText(child).performScrollTo().performClick()
}
