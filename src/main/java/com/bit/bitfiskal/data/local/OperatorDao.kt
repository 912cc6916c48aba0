/*
 * Room data access for the operators table. Flow queries re-emit whenever the tables they read
 * change, suspend lookups return one operator or null, and writes insert, replace, update,
 * deactivate or delete rows. Inserts use REPLACE, so a row that clashes on id or on the unique
 * username replaces the old row. A reporting query joins invoices to operators by username, so
 * each invoice carries its operator's full name.
 */
package com.bit.bitfiskal.data.local

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface OperatorDao {

    /**
     * Same query as observeAll, so both flows emit identical lists sorted by full name.
     */
    @Query("SELECT * FROM operators ORDER BY fullName ASC")
    fun getAllOperators(): Flow<List<OperatorEntity>>

    /**
     * Room stores Boolean as INTEGER, so 1 selects active operators.
     */
    @Query("SELECT * FROM operators WHERE isActive = 1 ORDER BY fullName ASC")
    fun getActiveOperators(): Flow<List<OperatorEntity>>

    @Query("SELECT * FROM operators ORDER BY fullName ASC")
    fun observeAll(): Flow<List<OperatorEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM operators WHERE id = :id LIMIT 1")
    suspend fun getOperatorById(id: Long): OperatorEntity?

    @Query("SELECT * FROM operators WHERE username = :username LIMIT 1")
    suspend fun getOperatorByUsername(username: String): OperatorEntity?

    @Query("SELECT * FROM operators WHERE username = :username AND isActive = 1 LIMIT 1")
    suspend fun getActiveOperatorByUsername(username: String): OperatorEntity?

    @Query("SELECT * FROM operators WHERE pinCode = :pinCode AND isActive = 1 LIMIT 1")
    suspend fun getActiveOperatorByPin(pinCode: String): OperatorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperator(operator: OperatorEntity): Long

    /**
     * REPLACE deletes any row clashing on id or username before inserting, so an entry with id 0
     * and an existing username gets a newly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(operators: List<OperatorEntity>)

    @Update
    suspend fun updateOperator(operator: OperatorEntity)

    @Delete
    suspend fun deleteOperator(operator: OperatorEntity)

    /**
     * Soft removal: the row stays, so the invoice join still resolves its full name, but the
     * active-only queries skip it.
     */
    @Query("UPDATE operators SET isActive = 0 WHERE id = :id")
    suspend fun deactivateOperator(id: Long)

    /**
     * Passing null clears the PIN; getActiveOperatorByPin then cannot match this operator, because
     * comparing with NULL in SQL is never true.
     */
    @Query("UPDATE operators SET pinCode = :pinCode WHERE id = :id")
    suspend fun updatePin(id: Long, pinCode: String?)

    /**
     * Invoices are untouched, so after this their joined operatorFullName becomes null.
     */
    @Query("DELETE FROM operators")
    suspend fun clearAll()

    /**
     * Upsert, koristi postojeći insertAll (OnConflictStrategy.REPLACE).
     */
    suspend fun upsertFromMaster(operators: List<OperatorEntity>) {
        // Delegates to insertAll, so incoming operators replace local rows with the same id or
        // username and other local rows are kept.
        insertAll(operators)
    }

    // -------- Reporting: JOIN invoices + operator --------

    data class InvoiceWithOperator(
        @ColumnInfo(name = "id")
        val id: Long,
        @ColumnInfo(name = "number")
        val number: Long,
        @ColumnInfo(name = "createdAtEpochMillis")
        val createdAtEpochMillis: Long,
        @ColumnInfo(name = "totalAmount")
        val totalAmount: Double,
        @ColumnInfo(name = "itemsJson")
        val itemsJson: String,
        @ColumnInfo(name = "status")
        val status: InvoiceStatus,
        @ColumnInfo(name = "operatorName")
        val operatorName: String?,
        @ColumnInfo(name = "ikof")
        val ikof: String?,
        @ColumnInfo(name = "jikr")
        val jikr: String?,
        @ColumnInfo(name = "fiscalizedAtEpochMillis")
        val fiscalizedAtEpochMillis: Long?,
        @ColumnInfo(name = "fiscalErrorMessage")
        val fiscalErrorMessage: String?,
        @ColumnInfo(name = "cancelledAtEpochMillis")
        val cancelledAtEpochMillis: Long?,
        @ColumnInfo(name = "cancelReason")
        val cancelReason: String?,
        @ColumnInfo(name = "isSynced")
        val isSynced: Boolean,
        @ColumnInfo(name = "operatorFullName")
        val operatorFullName: String?
    )

    @Query(
        """
        SELECT 
            i.id AS id,
            i.number AS number,
            i.createdAtEpochMillis AS createdAtEpochMillis,
            i.totalAmount AS totalAmount,
            i.itemsJson AS itemsJson,
            i.status AS status,
            i.operatorName AS operatorName,
            i.ikof AS ikof,
            i.jikr AS jikr,
            i.fiscalizedAtEpochMillis AS fiscalizedAtEpochMillis,
            i.fiscalErrorMessage AS fiscalErrorMessage,
            i.cancelledAtEpochMillis AS cancelledAtEpochMillis,
            i.cancelReason AS cancelReason,
            i.isSynced AS isSynced,
            o.fullName AS operatorFullName
        FROM invoices i
        LEFT JOIN operators o ON i.operatorName = o.username
        ORDER BY i.createdAtEpochMillis DESC, i.id DESC
        """
    )
    /**
     * Re-emits when either the invoices or the operators table changes.
     */
    fun observeInvoicesWithOperator(): Flow<List<InvoiceWithOperator>>
}
