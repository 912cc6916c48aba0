/*
 * Exercises the remote-admin worker from start to finish: each test provisions the app, queues
 * commands on the backend from StubServers, runs one RemoteCommandWorker pass directly, and then
 * checks the reports the backend received and the local state the commands changed. The first test
 * checks that the app is disabled and enabled again, that the disable shows up on the next screen,
 * and how an unknown command is reported. The second test checks that a retry command puts a stuck
 * queue row back into the pending state and that the diagnostics command returns a result.
 */
package com.bit.bitfiskal.remote

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.bit.bitfiskal.App
import com.bit.bitfiskal.MainActivity
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The remote-admin worker as App schedules it: heartbeat, commands pulled from the backend
 * stand-in, run, and reported as started and finished.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteAdminTest {
    /**
     * An empty compose rule attaches to no activity of its own, so the later ActivityScenario
     * launch of MainActivity is what gives waitForText a screen to search.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val backend = StubServers.backend

    /**
     * Builds the worker with TestListenableWorkerBuilder and awaits doWork on this thread, so each
     * call is exactly one pass without WorkManager scheduling, constraints or delays.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<RemoteCommandWorker>(app).build().doWork() }

    /**
     * Picks the latest finish report for the given command id; Kotlin's last with a predicate
     * throws NoSuchElementException when no such report exists, which fails the test outright.
     */
    private fun finishOf(id: Long) = backend.commandReports.last {
        it.get("endpoint").asString == "remote_command_finish" && it.get("command_id").asLong == id
    }

    @Test
    fun commandsRunAndAreReported() {
        Provisioned.setUp(app)
        val disable = backend.queueCommand("DISABLE_APP")
        val unknown = backend.queueCommand("FORMAT_DISK")
        // Taken before the run so the assertion below proves that this pass sent at least one
        // heartbeat, whatever earlier tests left behind.
        val heartbeatsBefore = backend.heartbeats.size

        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertTrue(backend.heartbeats.size > heartbeatsBefore)
        assertEquals("DONE", finishOf(disable).get("status").asString)
        // A command the worker does not know still gets a finish report instead of failing the
        // whole pass, and the pass still returns Success.
        assertEquals("UNKNOWN_COMMAND", finishOf(unknown).get("result_code").asString)
        assertTrue(backend.commandReports.any { it.get("endpoint").asString == "remote_command_start" && it.get("command_id").asLong == disable })
        assertTrue(RemoteAdminLocalState.isAppDisabled(app))

        // The next start shows the disabled screen.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Aplikacija je privremeno onemogućena")
        scenario.close()

        // The queued enable is picked up by a fresh worker pass, which clears the disabled flag
        // that the first pass set.
        backend.queueCommand("ENABLE_APP")
        runWorker()
        assertFalse(RemoteAdminLocalState.isAppDisabled(app))
    }

    @Test
    fun retryQueueAndDiagnostics() {
        Provisioned.setUp(app)
        runBlocking {
            // A FAILED row whose next attempt is Long.MAX_VALUE would never come due on its own,
            // so only the retry command can bring it back to PENDING.
            app.db.fiscalQueueDao().upsert(
                FiscalQueueEntity(invoiceId = 9, createdAtEpochMillis = 1, updatedAtEpochMillis = 1, status = FiscalQueueEntity.FAILED, attempts = 3, nextAttemptAtEpochMillis = Long.MAX_VALUE)
            )
        }
        backend.queueCommand("RETRY_FISCAL_QUEUE")
        val diagnostics = backend.queueCommand("PULL_DIAGNOSTICS")
        runWorker()
        assertEquals(FiscalQueueEntity.PENDING, runBlocking { app.db.fiscalQueueDao().getByInvoiceId(9) }?.status)
        // Only checks that the diagnostics result object has at least one field, not what those
        // fields are.
        assertTrue(finishOf(diagnostics).getAsJsonObject("result_json").size() > 0)
    }
}
