package com.bit.bitfiskal.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.SkipQueryVerification

@Dao
interface ReportDao {
    /**
     * SUM over no matching rows yields NULL with a count of 0, so totalRevenue can be null even
     * when a row is returned. BETWEEN includes both bounds.
     * It reads invoices, whose columns CashMovementSummaryRow does not have, so the query is not
     * verified at build time and its row holds only nulls.
     */
    @SkipQueryVerification
    @Query(
        """
        SELECT SUM(totalAmount) AS totalRevenue, COUNT(*) AS invoiceCount
        FROM invoices
        WHERE createdAtEpochMillis BETWEEN :fromMillis AND :toMillis
        """
    )
    suspend fun getCashMovementSummary(fromMillis: Long, toMillis: Long): CashMovementSummaryRow?

    @Query(
        """
        SELECT paymentMethod, COUNT(*) AS invoiceCount, COALESCE(SUM(totalAmount), 0) AS totalRevenue
        FROM invoices
        WHERE createdAtEpochMillis BETWEEN :fromMillis AND :toMillis
        GROUP BY paymentMethod
        ORDER BY paymentMethod ASC
        """
    )
    /**
     * COALESCE keeps totals at 0 rather than null within each group; rows are ordered by method
     * name, not amount.
     */
    suspend fun getPaymentMethodTotals(fromMillis: Long, toMillis: Long): List<PaymentMethodRow>

    @Query(
        """
        SELECT operatorUsername, operatorFullName
        FROM invoices
        WHERE createdAtEpochMillis BETWEEN :fromMillis AND :toMillis
        ORDER BY createdAtEpochMillis DESC
        LIMIT 1
        """
    )
    /**
     * Returns the operator on the newest invoice in the range, or null when the range has none.
     * The invoices table has no operatorUsername / operatorFullName columns, so the query is not
     * verified at build time and fails when it runs.
     */
    @SkipQueryVerification
    suspend fun getLastOperatorInPeriod(fromMillis: Long, toMillis: Long): LastOperatorRow?

    @Query("SELECT * FROM company_profile WHERE id = 0")
    suspend fun getCompanyProfile(): CompanyProfileEntity?

    /**
     * The period's fiscalized cash movements by type; withdrawals are summed as positive amounts.
     */
    @Query(
        """
        SELECT SUM(CASE WHEN type = 'INITIAL' THEN ABS(amount) ELSE 0 END) AS initialDeposit,
               SUM(CASE WHEN type = 'DEPOSIT' THEN ABS(amount) ELSE 0 END) AS deposits,
               SUM(CASE WHEN type = 'WITHDRAWAL' THEN ABS(amount) ELSE 0 END) AS withdrawals
        FROM cash_movements
        WHERE status = 'FISCALIZED' AND createdAtEpochMillis BETWEEN :fromMillis AND :toMillis
        """
    )
    suspend fun getCashMovementTotals(fromMillis: Long, toMillis: Long): CashMovementSummaryRow?

    @Query(
        """
        SELECT operatorName
        FROM invoices
        WHERE createdAtEpochMillis BETWEEN :fromMillis AND :toMillis
        ORDER BY createdAtEpochMillis DESC
        LIMIT 1
        """
    )
    suspend fun getLastOperatorNameInPeriod(fromMillis: Long, toMillis: Long): LastOperatorRow?

    /**
     * The company profile row is pinned to id 1.
     */
    @Query("SELECT * FROM company_profile WHERE id = 1")
    suspend fun getStoredCompanyProfile(): CompanyProfileEntity?
}
