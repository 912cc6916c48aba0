package com.bit.bitfiskal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric with the stand-in servers, as a user runs the app
 * here. It waits until the screen is idle, writes target/start.png and prints the screen's text.
 * With no licence it shows the licence-blocked screen, and an activation tried from there ends
 * in the licence server's refusal.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * The init block runs before the rule property is created, so the backend exists before
     * MainActivity starts.
     */
    init {
        StubServers.backend
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLicenceBlockedScreenAndActivationIsRefused() {
        rule.waitForText("Licenca nije aktivirana")
        rule.waitForIdle()
        screenshot("start.png")
        println(rule.onRoot().printToString())

        rule.onNodeWithText("Admin podešavanja").performClick()
        // This key is expected to be refused by the licence server.
        rule.onNodeWithText("Licencni ključ").performTextInput("BF-TEST-KEY")
        rule.onNodeWithText("Sačuvaj licencu").performClick()
        // On timeout the node tree is printed before rethrowing, so the failure shows what was on
        // screen.
        runCatching { rule.waitForText("Licencni server je odbio zahtjev.", substring = true) }
            .onFailure { println(rule.onRoot().printToString()); throw it }
    }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        // Taken after waitForIdle, so the decor view has been laid out. A zero width or height
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory the tests run in.
        File("target").mkdirs()
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
