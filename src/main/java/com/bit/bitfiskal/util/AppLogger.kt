/*
 * Central logger that formats each entry as "[AREA][EVENT] id=N message", writes it to Logcat by
 * level and, once init has set a repository, also stores it on an IO coroutine. Area helpers fix
 * level and area; only offline uses WARN and only error carries a throwable. Messages are masked
 * and capped before both outputs, and entries logged before init reach Logcat only.
 */
package com.bit.bitfiskal.util

import android.util.Log
import com.bit.bitfiskal.data.repository.AppLogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppLogger {
    private const val TAG = "BITFISKAL"
    /**
     * SupervisorJob keeps one failed insert or cleanup from cancelling the scope for later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var repository: AppLogRepository? = null

    fun init(repository: AppLogRepository) {
        this.repository = repository
        // Logged after the repository is set, so this first entry is also stored.
        app("LOGGER_INIT", "AppLogger initialized")

        // Cleanup runs in the background with failures swallowed, so init returns at once.
        scope.launch {
            runCatching {
                repository.cleanup()
            }
        }
    }

    fun app(event: String, message: String) {
        write("INFO", "APP", event, message)
    }

    fun invoice(event: String, message: String, invoiceId: Long? = null) {
        write("INFO", "INVOICE", event, message, invoiceId)
    }

    fun fiscal(event: String, message: String, invoiceId: Long? = null) {
        write("INFO", "FISCAL", event, message, invoiceId)
    }

    fun print(event: String, message: String, invoiceId: Long? = null) {
        write("INFO", "PRINT", event, message, invoiceId)
    }

    fun offline(event: String, message: String, invoiceId: Long? = null) {
        write("WARN", "OFFLINE", event, message, invoiceId)
    }

    fun queue(event: String, message: String, invoiceId: Long? = null) {
        write("INFO", "QUEUE", event, message, invoiceId)
    }

    fun remote(event: String, message: String) {
        write("INFO", "REMOTE", event, message)
    }

    fun sync(event: String, message: String) {
        write("INFO", "SYNC", event, message)
    }

    fun error(event: String, message: String, throwable: Throwable? = null, area: String = "ERROR", invoiceId: Long? = null) {
        write(
            "ERROR",
            area,
            event,
            if (throwable == null || throwable.message.isNullOrBlank()) message else "$message | exception=${throwable.message}",
            invoiceId,
            throwable
        )
    }

    private fun write(
        level: String,
        area: String,
        event: String,
        message: String,
        invoiceId: Long? = null,
        throwable: Throwable? = null
    ) {
        val cleanArea = area.trim().uppercase()
        val cleanEvent = event.trim().uppercase()
        val cleanMessage = sanitize(message)
        val line = buildMessage(cleanArea, cleanEvent, invoiceId, cleanMessage)

        // Any other level, including INFO, goes to Log.d.
        when (level.uppercase()) {
            "ERROR" -> Log.e(TAG, line, throwable)
            "WARN" -> Log.w(TAG, line)
            else -> Log.d(TAG, line)
        }

        val repo = repository ?: return
        scope.launch {
            runCatching {
                repo.insert(
                    level = level,
                    area = cleanArea,
                    event = cleanEvent,
                    message = cleanMessage,
                    invoiceId = invoiceId
                )
            }
        }
    }

    private fun buildMessage(area: String, event: String, id: Long?, message: String): String {
        // Area FISCAL, event SEND, id 42, message ok gives "[FISCAL][SEND] id=42 ok"; a null id
        // drops the id part.
        val invoicePart = id?.let { " id=$it" } ?: ""
        return "[$area][$event]$invoicePart $message"
    }

    // Masks passwords and key material and caps the length before anything is logged or stored.
    private fun sanitize(value: String): String {
        // \S+ masks up to the next whitespace, so "password=abc def" becomes "password=*** def";
        // take(2000) cuts after masking.
        return value
            .replace(Regex("(?i)(password|lozinka|certPassword|certificatePassword)=\\S+"), "$1=***")
            .replace(Regex("(?i)(pfx|p12|privateKey)=\\S+"), "$1=***")
            .take(2000)
    }
}
