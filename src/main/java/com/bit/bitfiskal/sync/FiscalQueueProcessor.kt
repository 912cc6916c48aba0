/*
 * Drains a persistent fiscalization queue in batches. Each run first returns entries stuck in
 * processing to the queue, then picks due entries. For each entry it claims the row, loads the
 * invoice, sends it to the fiscal service and records the outcome in both the invoice store and
 * the queue. Failed entries get a retry time from FiscalQueueBackoff until their attempt count
 * reaches maxAttempts, and after that they are marked terminally failed. All timestamps come from
 * nowProvider.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.domain.model.InvoiceStatus

class FiscalQueueProcessor(
	private val queueStore: FiscalQueueStore,
	private val invoiceStore: FiscalInvoiceStore,
	private val fiscalService: FiscalService,
	private val prepareInvoiceForFiscalization: suspend (InvoiceEntity) -> InvoiceEntity = { it },
	private val nowProvider: () -> Long = { System.currentTimeMillis() },
	private val logger: FiscalQueueLogger = NoOpFiscalQueueLogger,
	private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS
) {

	suspend fun processBatch(
		batchLimit: Int = DEFAULT_BATCH_LIMIT,
		stuckMs: Long = DEFAULT_STUCK_MS
	): FiscalQueueProcessResult {
		val startedAt = nowProvider()
		// Rows marked processing before startedAt - stuckMs are released first. With the default
		// five minutes, a run at 1,000,000 ms releases rows claimed before 700,000 ms.
		val recoveredCount = queueStore.resetStuckProcessing(
			stuckBefore = startedAt - stuckMs,
			now = startedAt
		)
		if (recoveredCount > 0) {
			logger.d(TAG, "resetStuckProcessing=$recoveredCount")
		}

		val picked = queueStore.pickBatch(now = startedAt, limit = batchLimit)
		if (picked.isEmpty()) {
			return FiscalQueueProcessResult(processedCount = 0, hasMoreDue = false)
		}

		var processedCount = 0
		for (entry in picked) {
			val handled = processSingleEntry(entry)
			if (handled) {
				processedCount++
			}
		}

		// Probe for a single further due entry to tell the caller whether to run again.
		val nextRun = nowProvider()
		val hasMore = queueStore.pickBatch(now = nextRun, limit = 1).isNotEmpty()
		return FiscalQueueProcessResult(processedCount = processedCount, hasMoreDue = hasMore)
	}

	suspend fun processSingleEntry(entry: FiscalQueueEntity): Boolean {
		val markAt = nowProvider()
		// Exactly one updated row means this call owns the entry. Any other count means the entry
		// was already taken, so it is skipped and not counted.
		val marked = queueStore.markProcessing(id = entry.id, now = markAt)
		if (marked != 1) {
			logger.d(TAG, "Skip entry=${entry.id}, already taken")
			return false
		}

		val invoice = invoiceStore.getById(entry.invoiceId)
		// A queue row whose invoice no longer exists is deleted and still counts as handled.
		if (invoice == null) {
			logger.w(TAG, "Invoice missing for queue entry=${entry.id}, deleting row")
			queueStore.deleteById(entry.id)
			return true
		}

		try {
			handleInvoiceSendSuccessOrFailure(entry, invoice)
		} catch (error: Exception) {
			handleFailure(
				entry = entry,
				invoice = invoice,
				errorMessage = error.message ?: "Exception",
				offline = false
			)
			logger.e(TAG, "Exception for invoice=${invoice.id}: ${error.message}")
		}
		return true
	}

	private suspend fun handleInvoiceSendSuccessOrFailure(
		entry: FiscalQueueEntity,
		invoice: InvoiceEntity
	) {
		val preparedInvoice = prepareInvoiceForFiscalization(invoice)
		val result = fiscalService.sendInvoice(preparedInvoice)
		// A success result without a JIKR is still treated as a failure, which is what lets the
		// non-null assertion below hold.
		if (!result.success || result.jikr.isNullOrBlank()) {
			handleFailure(
				entry = entry,
				invoice = invoice,
				errorMessage = result.message,
				offline = result.isOffline
			)
			return
		}

		// The invoice is updated before the queue row is marked done.
		invoiceStore.markSuccess(
			id = invoice.id,
			status = InvoiceStatus.FISCALIZED,
			ikof = result.ikof ?: "IKOF-MISSING",
			jikr = result.jikr!!,
			fiscalizedAtEpochMillis = nowProvider(),
			fiscalIssueDateTime = result.issueDateTime
		)
		queueStore.markDone(entry.id, nowProvider())
		logger.d(TAG, "Invoice ${invoice.id} DONE")
	}

	private suspend fun handleFailure(
		entry: FiscalQueueEntity,
		invoice: InvoiceEntity,
		errorMessage: String?,
		offline: Boolean
	) {
		val nextAttempts = entry.attempts + 1
		// With maxAttempts 10, an entry at 8 attempts fails to 9 and is retried, while one at 9
		// reaches 10 and is terminal. An offline failure keeps the invoice PENDING_FISCAL only
		// while retries remain.
		val isTerminal = nextAttempts >= maxAttempts
		val failureStatus = if (offline && !isTerminal) {
			InvoiceStatus.PENDING_FISCAL
		} else {
			InvoiceStatus.FISCAL_FAILED
		}
		invoiceStore.markFailure(
			id = invoice.id,
			status = failureStatus,
			errorMessage = errorMessage.orEmpty()
		)

		if (!isTerminal) {
			// The backoff is computed from the incremented attempt count.
			val nextAttemptAt = FiscalQueueBackoff.computeNextAttempt(
				now = nowProvider(),
				attempts = nextAttempts
			)
			queueStore.markFailed(
				id = entry.id,
				attempts = nextAttempts,
				nextAttempt = nextAttemptAt,
				now = nowProvider(),
				error = errorMessage
			)
			logger.d(
				TAG,
				"Invoice ${invoice.id} FAILED, attempts=$nextAttempts, next=$nextAttemptAt, offline=$offline"
			)
			return
		}

		queueStore.markTerminalFailed(
			id = entry.id,
			attempts = nextAttempts,
			now = nowProvider(),
			error = errorMessage
		)
		logger.w(
			TAG,
			"Invoice ${invoice.id} TERMINAL_FAILED after attempts=$nextAttempts, error=$errorMessage"
		)
	}

	companion object {
		private const val TAG = "FISCAL_QUEUE"
		const val DEFAULT_BATCH_LIMIT = 10
		const val DEFAULT_STUCK_MS = 5 * 60_000L
		const val DEFAULT_MAX_ATTEMPTS = 10
	}
}
