/*
 * Checks what starting the `App` leaves behind under Robolectric: the company database open at
 * schema version 32, a `BlockingFiscalService` as the fiscal service, and one enqueued periodic
 * work under each of the two unique work names.
 */
package com.bit.bitfiskal

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bit.bitfiskal.data.remote.BlockingFiscalService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startOpensTheCompanyDatabaseAndRegistersThePeriodicWork() {
        val app = ApplicationProvider.getApplicationContext<App>()

        // Asking for the writable database opens it, so the version is read after any migrations
        // have run.
        assertEquals(32, app.db.openHelper.writableDatabase.version)
        // Unprovisioned and with no operator the fiscal runtime refuses to fiscalize.
        assertTrue(app.fiscalService is BlockingFiscalService)

        val workManager = WorkManager.getInstance(app)
        val queue = workManager.getWorkInfosForUniqueWork("fiscal_queue_periodic").get()
        val remote = workManager.getWorkInfosForUniqueWork("remote_admin_periodic").get()
        // `single()` throws if there are zero or several works under the name, so a duplicate
        // registration also fails the test.
        assertEquals(WorkInfo.State.ENQUEUED, queue.single().state)
        assertEquals(WorkInfo.State.ENQUEUED, remote.single().state)
    }
}
