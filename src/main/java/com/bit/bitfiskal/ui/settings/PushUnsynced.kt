/*
 * Sends locally unsynced records through SyncManager.pushUnsynced and turns the result into an
 * error flag and a status message. The sync-running flag is set before the call and cleared in a
 * finally block, whatever the outcome. The three result kinds each produce their own message.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.sync.SyncManager
import com.bit.bitfiskal.sync.SyncResult

internal suspend fun pushUnsynced(
    context: Context,
    isSyncRunningState: MutableState<Boolean>,
    isErrorState: MutableState<Boolean>,
    messageState: MutableState<String>
) {
                        setIsSyncRunning(isSyncRunningState,true)
                        try {
                            when (val res = SyncManager.pushUnsynced(context)) {
                                is SyncResult.NothingToSync -> {
                                    setIsError(isErrorState,false)
                                    setMessage(messageState,"Nema ništa za slanje.")
                                }
                                is SyncResult.Success -> {
                                    setIsError(isErrorState,false)
                                    setMessage(
                                        messageState,
                                        "Sync OK: računi +${res.insertedInvoices}/${res.updatedInvoices}, " +
                                                "gotovina +${res.insertedMovements}/${res.updatedMovements}"
                                    )
                                }
                                is SyncResult.Error -> {
                                    setIsError(isErrorState,true)
                                    // A null message leaves a trailing colon and space after the
                                    // code rather than any fallback text.
                                    setMessage(messageState,"SYNC_ERROR ${res.code}: ${res.message ?: ""}")
                                }
                            }
                        } finally {
                            // Runs even if pushUnsynced throws, so the sync indicator is always
                            // cleared. The exception itself still propagates to the caller.
                            setIsSyncRunning(isSyncRunningState,false)
                        }
                    }
