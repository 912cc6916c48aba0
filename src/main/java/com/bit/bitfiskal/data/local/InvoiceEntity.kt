/*
 * Defines the Room table "invoices", where each invoice is one row holding its line items as a
 * JSON string, with customer, operator, fiscal, cancellation and corrective-invoice columns that
 * stay null until set.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.bit.bitfiskal.domain.model.InvoiceStatus

import java.util.UUID

/**
 * Room generates id on insert when it is left at 0. invoiceUuid gets a new random UUID each time
 * the constructor runs without one, but copy() keeps the existing value. Rows default to a CASH
 * payment, a SALE type and isSynced false.
 */
@Entity(tableName = "invoices")
data class InvoiceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val invoiceUuid: String = UUID.randomUUID().toString(),
    val number: Long,
    val createdAtEpochMillis: Long,
    val status: InvoiceStatus,
    val totalAmount: Double,
    val itemsJson: String,
    val paymentMethod: String = "CASH",
    val customerId: Long? = null,
    val customerName: String? = null,
    val customerPib: String? = null,
    val customerAddress: String? = null,
    val customerCity: String? = null,
    val customerCountry: String? = null,
    val operatorName: String? = null,
    val operatorCode: String? = null,
    val ikof: String? = null,
    val jikr: String? = null,
    val fiscalizedAtEpochMillis: Long? = null,
    val fiscalIssueDateTime: String? = null,
    val fiscalErrorMessage: String? = null,
    val cancelledAtEpochMillis: Long? = null,
    val cancelReason: String? = null,
    val invoiceType: String = "SALE",
    val correctiveMode: String? = null,
    val parentInvoiceId: Long? = null,
    val parentInvoiceIkof: String? = null,
    val parentInvoiceIssueDateTime: String? = null,
    val correctiveReason: String? = null,
    val correctedByInvoiceId: Long? = null,
    val isSynced: Boolean = false
)
