/*
 * Declares the Room database over fifteen entity tables at schema version 32, with sixteen DAO
 * accessors whose implementations Room generates. Converters supplies the type conversions for
 * entity fields Room cannot store directly.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        ShiftEntity::class,
        InvoiceEntity::class,
        AppLogEntity::class,
        FiscalQueueEntity::class,
        ItemEntity::class,
        ItemGroupEntity::class,
        CustomerEntity::class,
        PosGridButtonEntity::class,
        CompanyProfileEntity::class,
        ProvisionedBusinessUnitEntity::class,
        ProvisionedEnuEntity::class,
        ProvisionedCertificateEntity::class,
        UnitOfMeasureEntity::class,
        OperatorEntity::class,
        CashMovementEntity::class
    ],
    version = 32,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun shiftDao(): ShiftDao
    abstract fun invoiceDao(): InvoiceDao
    /**
     * reportDao has no entity of its own in the list, so its queries read the tables declared
     * above.
     */
    abstract fun reportDao(): ReportDao
    abstract fun appLogDao(): AppLogDao
    abstract fun fiscalQueueDao(): FiscalQueueDao
    abstract fun itemDao(): ItemDao
    abstract fun itemGroupDao(): ItemGroupDao
    abstract fun customerDao(): CustomerDao
    abstract fun posGridButtonDao(): PosGridButtonDao
    abstract fun companyProfileDao(): CompanyProfileDao
    abstract fun provisionedBusinessUnitDao(): ProvisionedBusinessUnitDao
    abstract fun provisionedEnuDao(): ProvisionedEnuDao
    abstract fun provisionedCertificateDao(): ProvisionedCertificateDao
    abstract fun unitOfMeasureDao(): UnitOfMeasureDao
    abstract fun operatorDao(): OperatorDao
    abstract fun cashMovementDao(): CashMovementDao
}
