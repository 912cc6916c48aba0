package com.bit.bitfiskal.sync

import android.util.Log
import com.bit.bitfiskal.util.AppLogger

/**
 * Where FiscalQueueProcessor reports what it does: debug, warning and error lines with a tag.
 */
interface FiscalQueueLogger {
    fun d(tag: String, message: String)
    fun w(tag: String, message: String)
    fun e(tag: String, message: String)
}

/**
 * Discards every call, for when no output is wanted.
 */
object NoOpFiscalQueueLogger : FiscalQueueLogger {
    override fun d(tag: String, message: String) = Unit
    override fun w(tag: String, message: String) = Unit
    override fun e(tag: String, message: String) = Unit
}

/**
 * Writes to Logcat and, for warnings and errors, to the app log as well.
 */
object AndroidFiscalQueueLogger : FiscalQueueLogger {
    override fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * Debug lines go to Logcat only. The tag is not passed on to the app log.
     */
    override fun w(tag: String, message: String) {
        Log.w(tag, message)
        AppLogger.queue("WARN", message)
    }

    override fun e(tag: String, message: String) {
        Log.e(tag, message)
        AppLogger.queue("ERROR", message)
    }
}
