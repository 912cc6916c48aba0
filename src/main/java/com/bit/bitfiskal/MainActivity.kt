/*
 * Hosts the Compose UI and keeps remote commands polled while the activity is in the foreground.
 * On create it shows a blocked screen if the remote-admin local state marks the app as disabled,
 * and the navigation graph otherwise. onResume kicks the scheduler once and starts a
 * self-reposting runnable on the main looper. onPause removes that runnable, so polling runs only
 * between resume and pause.
 */
package com.bit.bitfiskal

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.navigation.AppNav
import com.bit.bitfiskal.remote.RemoteAdminLocalState
import com.bit.bitfiskal.remote.RemoteCommandScheduler
import com.bit.bitfiskal.ui.license.LicenseBlockedScreen
import com.bit.bitfiskal.ui.theme.BitFiskalTheme

class MainActivity : ComponentActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run kicks the scheduler and then reposts itself 60 000 ms later, which makes a
     * one-minute loop that lasts until onPause removes it.
     */
    private val remotePollRunnable = object : Runnable {
        override fun run() {
            RemoteCommandScheduler.kick(applicationContext, "foreground_poll")
            handler.postDelayed(this, 60_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BitFiskalTheme {
                val app = application as App
                if (RemoteAdminLocalState.isAppDisabled(this)) {
                    // When disabled, the blocked screen gets the VALID state and an empty admin
                    // callback, so the only action left is exiting, which finishes this activity.
                    LicenseBlockedScreen(
                        state = LicenseManager.LicenseState.VALID,
                        onOpenAdmin = {},
                        onExitApp = { finish() }
                    )
                } else {
                    AppNav(app = app)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        RemoteCommandScheduler.kick(applicationContext, "activity_resume")
        // post, not postDelayed, makes the loop's first run happen on the next main-loop pass
        // instead of a minute later.
        handler.post(remotePollRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Without this removal the runnable would keep rescheduling itself every minute while the
        // activity is in the background.
        handler.removeCallbacks(remotePollRunnable)
    }
}
