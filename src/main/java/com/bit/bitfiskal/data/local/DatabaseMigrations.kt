/*
 * Declares the Room schema migrations that take the local database from version 10 to 32, one
 * version per step, each a Migration whose migrate runs raw SQL on the open database. Most steps
 * add columns, tables or indexes. The items, customers and item_groups steps rebuild a table
 * instead: they rename it, create the new shape, copy the rows across and drop the old copy. Later
 * steps assume the tables and column names that earlier ones leave, so the steps only work in
 * version order, and ALL hands them to Room as one chain.
 */
package com.bit.bitfiskal.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseMigrations {

    /**
     * Rebuilds items with code, serverId, group, itemType and tax category columns. SQLite cannot
     * change a column's constraints in place, so the table is renamed, recreated, refilled and
     * dropped, in that order, because the CREATE reuses the name items.
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Moving the old table aside frees the name items for the CREATE below, while the old
            // rows stay readable as items_old until the copy has run.
            db.execSQL("ALTER TABLE items RENAME TO items_old")

            // id keeps AUTOINCREMENT, so rows added after the copy get ids above every copied id.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS items (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    serverId INTEGER,
                    code TEXT NOT NULL,
                    sku TEXT,
                    name TEXT NOT NULL,
                    groupId INTEGER,
                    groupName TEXT,
                    unit TEXT NOT NULL,
                    itemType TEXT NOT NULL,
                    unitPrice REAL NOT NULL,
                    vatRate REAL NOT NULL,
                    taxCategoryCode TEXT,
                    isActive INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL
                )
                """.trimIndent()
            )

            // Copies every old row and fills the new columns. serverId takes the local id. code
            // takes the sku, or 'ITEM-' plus the id when sku is NULL, so id 5 with no sku becomes
            // 'ITEM-5'. Groups start NULL, itemType is 'GOODS' for all rows, and a NULL vatRate
            // becomes 0. taxCategoryCode is chosen from the rate: 7 gives 'VAT_7', while a rate
            // outside 0, 7, 15 and 21, say 10, falls to 'VAT_0' even though vatRate keeps 10.
            db.execSQL(
                """
                INSERT INTO items (
                    id,
                    serverId,
                    code,
                    sku,
                    name,
                    groupId,
                    groupName,
                    unit,
                    itemType,
                    unitPrice,
                    vatRate,
                    taxCategoryCode,
                    isActive,
                    updatedAtEpochMillis
                )
                SELECT
                    id,
                    id AS serverId,
                    COALESCE(sku, 'ITEM-' || id),
                    sku,
                    name,
                    NULL,
                    NULL,
                    unit,
                    'GOODS',
                    unitPrice,
                    COALESCE(vatRate, 0),
                    CASE
                        WHEN COALESCE(vatRate, 0) = 0 THEN 'VAT_0'
                        WHEN COALESCE(vatRate, 0) = 7 THEN 'VAT_7'
                        WHEN COALESCE(vatRate, 0) = 15 THEN 'VAT_15'
                        WHEN COALESCE(vatRate, 0) = 21 THEN 'VAT_21'
                        ELSE 'VAT_0'
                    END,
                    isActive,
                    updatedAtEpochMillis
                FROM items_old
                """.trimIndent()
            )

            // Dropping items_old after the copy also drops any indexes it carried, which frees
            // their names for the statements below.
            db.execSQL("DROP TABLE items_old")

            // code must be unique, so two old rows with the same sku produce the same code, and
            // this statement and the whole migration then fail.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_items_code ON items(code)")
            // SQLite lets a unique index hold any number of NULLs, so items without an sku never
            // clash here.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_items_sku ON items(sku)")
            // name and groupId get plain indexes that allow duplicate values.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_items_name ON items(name)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_items_groupId ON items(groupId)")
        }
    }

    /**
     * Creates company_profile keyed by an id the caller supplies, with no AUTOINCREMENT; all bank
     * accounts share the single text column bankAccountsJson.
     */
    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS company_profile (
                    id INTEGER NOT NULL,
                    name TEXT NOT NULL,
                    pib TEXT NOT NULL,
                    pdvNumber TEXT NOT NULL,
                    address TEXT NOT NULL,
                    municipality TEXT NOT NULL,
                    phone1 TEXT,
                    phone2 TEXT,
                    email TEXT,
                    website TEXT,
                    bankAccountsJson TEXT NOT NULL,
                    isVatRegistered INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(id)
                )
                """.trimIndent()
            )
        }
    }

    /**
     * SQLite adds a NOT NULL column only with a non-null default, so every existing
     * company_profile row gets pibLocked = 0.
     */
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE company_profile
                ADD COLUMN pibLocked INTEGER NOT NULL DEFAULT 0
                """.trimIndent()
            )
        }
    }

    /**
     * pinCode is nullable, so every existing operator starts with NULL there.
     */
    val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE operators
                ADD COLUMN pinCode TEXT
                """.trimIndent()
            )
        }
    }

    /**
     * Creates the three provisioned_* tables, each keyed by a caller-supplied id; IF NOT EXISTS
     * leaves an existing table and its definition untouched.
     */
    val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS provisioned_business_units (
                    id INTEGER NOT NULL,
                    unitName TEXT NOT NULL,
                    unitCode TEXT NOT NULL,
                    address TEXT,
                    city TEXT,
                    isActive INTEGER NOT NULL,
                    isPrimary INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(id)
                )
                """.trimIndent()
            )

            // businessUnitCode is plain text with no foreign key, so the database accepts a code
            // that has no row in provisioned_business_units.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS provisioned_enu (
                    id INTEGER NOT NULL,
                    businessUnitCode TEXT NOT NULL,
                    internalEnuCode TEXT NOT NULL,
                    validFrom TEXT,
                    tcrCode TEXT NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(id)
                )
                """.trimIndent()
            )

            // Every column except id and updatedAtEpochMillis is nullable, so a row can be stored
            // with only those two set.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS provisioned_certificate (
                    id INTEGER NOT NULL,
                    fileName TEXT,
                    expiresAtText TEXT,
                    status TEXT,
                    localPath TEXT,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(id)
                )
                """.trimIndent()
            )
        }
    }

    /**
     * ADD COLUMN with NOT NULL needs a default, so every invoice already stored gets paymentMethod
     * 'CASH'.
     */
    val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                "ALTER TABLE invoices ADD COLUMN paymentMethod TEXT NOT NULL DEFAULT 'CASH'"
            )
        }
    }

    /**
     * SQLite's ADD COLUMN takes one column per statement, hence two ALTERs; both columns are
     * nullable and hold NULL on older invoices.
     */
    val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
        ALTER TABLE invoices
        ADD COLUMN customerId INTEGER
        """.trimIndent()
            )

            db.execSQL(
                """
        ALTER TABLE invoices
        ADD COLUMN customerName TEXT
        """.trimIndent()
            )
        }
    }

    /**
     * Rebuilds items with the same column list that 10→11 created, copying each column straight
     * across and recomputing only vatRate and taxCategoryCode.
     */
    val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE items RENAME TO items_old")

            db.execSQL(
                """
            CREATE TABLE IF NOT EXISTS items (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                serverId INTEGER,
                code TEXT NOT NULL,
                sku TEXT,
                name TEXT NOT NULL,
                groupId INTEGER,
                groupName TEXT,
                unit TEXT NOT NULL,
                itemType TEXT NOT NULL,
                unitPrice REAL NOT NULL,
                vatRate REAL NOT NULL,
                taxCategoryCode TEXT,
                isActive INTEGER NOT NULL,
                updatedAtEpochMillis INTEGER NOT NULL
            )
            """.trimIndent()
            )

            // Unlike 10→11, serverId, code, groups and itemType come over as stored. A NULL
            // vatRate is copied as 0, and taxCategoryCode is overwritten from the rate with the
            // same mapping as before. A row with rate 15 therefore ends with 'VAT_15' whatever
            // code it had, and a rate of 10 ends with 'VAT_0'.
            db.execSQL(
                """
            INSERT INTO items (
                id,
                serverId,
                code,
                sku,
                name,
                groupId,
                groupName,
                unit,
                itemType,
                unitPrice,
                vatRate,
                taxCategoryCode,
                isActive,
                updatedAtEpochMillis
            )
            SELECT
                id,
                serverId,
                code,
                sku,
                name,
                groupId,
                groupName,
                unit,
                itemType,
                unitPrice,
                COALESCE(vatRate, 0),
                CASE
                    WHEN COALESCE(vatRate, 0) = 0 THEN 'VAT_0'
                    WHEN COALESCE(vatRate, 0) = 7 THEN 'VAT_7'
                    WHEN COALESCE(vatRate, 0) = 15 THEN 'VAT_15'
                    WHEN COALESCE(vatRate, 0) = 21 THEN 'VAT_21'
                    ELSE 'VAT_0'
                END,
                isActive,
                updatedAtEpochMillis
            FROM items_old
            """.trimIndent()
            )

            // items_old still carries the indexes named by 10→11, and the DROP removes them with
            // it. Without this step, the IF NOT EXISTS checks below would find those names and
            // skip building indexes on the new items.
            db.execSQL("DROP TABLE items_old")

            // Recreates the four indexes of 10→11 on the new table; the sku index stays unique
            // until 26→27.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_items_code ON items(code)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_items_sku ON items(sku)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_items_name ON items(name)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_items_groupId ON items(groupId)")
        }
    }

    /**
     * Adds four nullable customer fields to invoices, one ALTER each, so older invoices hold NULL
     * in all four.
     */
    val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE invoices
                ADD COLUMN customerPib TEXT
                """.trimIndent()
            )

            db.execSQL(
                """
                ALTER TABLE invoices
                ADD COLUMN customerAddress TEXT
                """.trimIndent()
            )

            db.execSQL(
                """
                ALTER TABLE invoices
                ADD COLUMN customerCity TEXT
                """.trimIndent()
            )

            db.execSQL(
                """
                ALTER TABLE invoices
                ADD COLUMN customerCountry TEXT
                """.trimIndent()
            )
        }
    }

    /**
     * Both new customer columns are nullable, so existing customers have no discount or due-day
     * value until one is written.
     */
    val MIGRATION_19_20 = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE customers
                ADD COLUMN discountPercent REAL
                """.trimIndent()
            )

            db.execSQL(
                """
                ALTER TABLE customers
                ADD COLUMN paymentDueDays INTEGER
                """.trimIndent()
            )
        }
    }

    /**
     * Creates units_of_measure and seeds five rows with fixed ids 1 to 5, whose orderIndex runs
     * from 0 to 4 in the listed order.
     */
    val MIGRATION_20_21 = object : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS units_of_measure (
                    id INTEGER NOT NULL,
                    code TEXT NOT NULL,
                    name TEXT NOT NULL,
                    orderIndex INTEGER NOT NULL,
                    isActive INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(id)
                )
                """.trimIndent()
            )

            // strftime('%s','now') gives whole seconds since the epoch, and multiplying by 1000
            // turns that into milliseconds, so all five timestamps end in 000. A plain INSERT
            // stops on a duplicate primary key, so a row already holding one of ids 1 to 5 makes
            // the upgrade fail here.
            db.execSQL(
                """
                INSERT INTO units_of_measure (id, code, name, orderIndex, isActive, updatedAtEpochMillis)
                VALUES
                (1, 'kom', 'Komad', 0, 1, strftime('%s','now') * 1000),
                (2, 'kg', 'Kilogram', 1, 1, strftime('%s','now') * 1000),
                (3, 'l', 'Litar', 2, 1, strftime('%s','now') * 1000),
                (4, 'm', 'Metar', 3, 1, strftime('%s','now') * 1000),
                (5, 'usluga', 'Usluga', 4, 1, strftime('%s','now') * 1000)
                """.trimIndent()
            )
        }
    }

    /**
     * fiscalIssueDateTime is stored as nullable TEXT and is NULL for every invoice already
     * present.
     */
    val MIGRATION_21_22 = object : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {

            db.execSQL(
                """
            ALTER TABLE invoices
            ADD COLUMN fiscalIssueDateTime TEXT
            """.trimIndent()
            )
        }
    }

    /**
     * operatorCode is nullable, so existing invoices hold NULL.
     */
    val MIGRATION_22_23 = object : Migration(22, 23) {

        override fun migrate(db: SupportSQLiteDatabase) {

            db.execSQL("ALTER TABLE invoices ADD COLUMN operatorCode TEXT")
        }
    }

    /**
     * Only the opening columns, operatorUsername and status are NOT NULL, so a row can be stored
     * with closedAtEpochMillis, closingCash, expectedCash and differenceCash all still NULL.
     */
    val MIGRATION_23_24 = object : Migration(23, 24) {

        override fun migrate(db: SupportSQLiteDatabase) {

            db.execSQL(
                """
    CREATE TABLE IF NOT EXISTS shifts (
        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
        openedAtEpochMillis INTEGER NOT NULL,
        closedAtEpochMillis INTEGER,
        operatorUsername TEXT NOT NULL,
        operatorFullName TEXT,
        openingCash REAL NOT NULL,
        closingCash REAL,
        expectedCash REAL,
        differenceCash REAL,
        note TEXT,
        status TEXT NOT NULL
    )
    """.trimIndent()
            )

            // None of the three shift indexes is unique, so many rows may share a status, an
            // opening time or an operator.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_status ON shifts(status)")

            db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_openedAtEpochMillis ON shifts(openedAtEpochMillis)")

            db.execSQL("CREATE INDEX IF NOT EXISTS index_shifts_operatorUsername ON shifts(operatorUsername)")
        }
    }

    /**
     * Creates app_logs with a nullable invoiceId, so an entry need not point at an invoice, and
     * indexes every column except id and message.
     */
    val MIGRATION_24_25 = object : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS app_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    createdAtEpochMillis INTEGER NOT NULL,
                    level TEXT NOT NULL,
                    area TEXT NOT NULL,
                    event TEXT NOT NULL,
                    invoiceId INTEGER,
                    message TEXT NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_app_logs_createdAtEpochMillis ON app_logs(createdAtEpochMillis)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_app_logs_level ON app_logs(level)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_app_logs_area ON app_logs(area)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_app_logs_event ON app_logs(event)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_app_logs_invoiceId ON app_logs(invoiceId)")
        }
    }

    /**
     * Rebuilds customers, then item_groups, with the same rename, create, copy and drop sequence
     * used for items; each table is finished, down to its DROP, before the next starts.
     */
    val MIGRATION_25_26 = object : Migration(25, 26) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE customers RENAME TO customers_old")

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS customers (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    serverId INTEGER,
                    name TEXT NOT NULL,
                    pib TEXT,
                    address TEXT,
                    city TEXT,
                    country TEXT,
                    email TEXT,
                    phone TEXT,
                    discountPercent REAL,
                    paymentDueDays INTEGER,
                    updatedAtEpochMillis INTEGER NOT NULL
                )
                """.trimIndent()
            )

            // Rows keep their ids and every column the old table had after 19→20, and serverId is
            // set to NULL on every row. The SELECT names each old column, so the statement fails
            // if customers_old lacks any of them, such as discountPercent or paymentDueDays.
            db.execSQL(
                """
                INSERT INTO customers (
                    id,
                    serverId,
                    name,
                    pib,
                    address,
                    city,
                    country,
                    email,
                    phone,
                    discountPercent,
                    paymentDueDays,
                    updatedAtEpochMillis
                )
                SELECT
                    id,
                    NULL,
                    name,
                    pib,
                    address,
                    city,
                    country,
                    email,
                    phone,
                    discountPercent,
                    paymentDueDays,
                    updatedAtEpochMillis
                FROM customers_old
                """.trimIndent()
            )

            db.execSQL("DROP TABLE customers_old")

            // item_groups is copied column for column into a table created exactly as the CREATE
            // below declares it.
            db.execSQL("ALTER TABLE item_groups RENAME TO item_groups_old")

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS item_groups (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    name TEXT NOT NULL,
                    isVisible INTEGER NOT NULL,
                    orderIndex INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL
                )
                """.trimIndent()
            )

            db.execSQL(
                """
                INSERT INTO item_groups (
                    id,
                    name,
                    isVisible,
                    orderIndex,
                    updatedAtEpochMillis
                )
                SELECT
                    id,
                    name,
                    isVisible,
                    orderIndex,
                    updatedAtEpochMillis
                FROM item_groups_old
                """.trimIndent()
            )

            db.execSQL("DROP TABLE item_groups_old")
        }
    }

    /**
     * SQLite cannot alter an index, so the unique sku index is dropped and recreated as a plain
     * one under the same name, and IF EXISTS lets the drop pass when no such index exists.
     * Afterwards several items may share an sku, while code stays unique.
     */
    val MIGRATION_26_27 = object : Migration(26, 27) {
        override fun migrate(db: SupportSQLiteDatabase) {

            db.execSQL("DROP INDEX IF EXISTS index_items_sku")

            db.execSQL("CREATE INDEX IF NOT EXISTS index_items_sku ON items(sku)")
        }
    }

    /**
     * The customers table built by 25→26 has no isActive column; the default of 1 marks every
     * existing customer active, and NOT NULL requires that default.
     */
    val MIGRATION_27_28 = object : Migration(27, 28) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE customers
                ADD COLUMN isActive INTEGER NOT NULL DEFAULT 1
                """.trimIndent()
            )
        }
    }

    val MIGRATION_28_29 = object : Migration(28, 29) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Only invoiceType is NOT NULL, so it needs a default and every existing invoice
            // becomes 'SALE'; the six columns below stay NULL on old rows.
            db.execSQL("ALTER TABLE invoices ADD COLUMN invoiceType TEXT NOT NULL DEFAULT 'SALE'")
            db.execSQL("ALTER TABLE invoices ADD COLUMN correctiveMode TEXT")
            db.execSQL("ALTER TABLE invoices ADD COLUMN parentInvoiceId INTEGER")
            db.execSQL("ALTER TABLE invoices ADD COLUMN parentInvoiceIkof TEXT")
            db.execSQL("ALTER TABLE invoices ADD COLUMN parentInvoiceIssueDateTime TEXT")
            db.execSQL("ALTER TABLE invoices ADD COLUMN correctiveReason TEXT")
            db.execSQL("ALTER TABLE invoices ADD COLUMN correctedByInvoiceId INTEGER")
        }
    }

    /**
     * Gives every invoice an invoiceUuid in two statements. ADD COLUMN requires a default for a
     * NOT NULL column. The UPDATE then sets each existing row to 'local-' plus its id, so invoice
     * 42 gets 'local-42', and each value is distinct because ids are.
     */
    val MIGRATION_29_30 = object : Migration(29, 30) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                ALTER TABLE invoices
                ADD COLUMN invoiceUuid TEXT NOT NULL DEFAULT ''
                """.trimIndent()
            )
            db.execSQL(
                """
                UPDATE invoices
                SET invoiceUuid = 'local-' || id
                WHERE invoiceUuid = ''
                """.trimIndent()
            )
        }
    }

    val MIGRATION_30_31 = object : Migration(30, 31) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rewrites each invoiceUuid still in the 'local-<id>' form of 29→30 as 32 lowercase
            // hex characters from 16 random bytes. randomblob is evaluated per row, so each
            // invoice gets its own value, and uuids in any other form are left alone.
            db.execSQL(
                """
                UPDATE invoices
                SET invoiceUuid = lower(hex(randomblob(16)))
                WHERE invoiceUuid LIKE 'local-%'
                """.trimIndent()
            )
        }
    }

    /**
     * Brings a migrated database to the schema the entities declare: the snake_case columns of
     * company_profile and units_of_measure, customers under local_customers, the indexes the
     * entities add, and the tables no earlier step created (fiscal_queue, pos_grid_buttons,
     * cash_movements).
     */
    val MIGRATION_31_32 = object : Migration(31, 32) {
        // RENAME COLUMN fails when the old name is absent, so this step needs company_profile to
        // still have the camelCase names that 11→12 and 12→13 created.
        override fun migrate(db: SupportSQLiteDatabase) {
            listOf(
                "pdvNumber" to "pdv_number",
                "bankAccountsJson" to "bank_accounts_json",
                "isVatRegistered" to "is_vat_registered",
                "updatedAtEpochMillis" to "updated_at_epoch_millis",
                "pibLocked" to "pib_locked"
            ).forEach { (old, new) -> db.execSQL("ALTER TABLE company_profile RENAME COLUMN $old TO $new") }
            // Here updatedAtEpochMillis becomes updated_at rather than updated_at_epoch_millis as
            // in company_profile, so the two tables end with different timestamp column names.
            listOf(
                "orderIndex" to "order_index",
                "isActive" to "is_active",
                "updatedAtEpochMillis" to "updated_at"
            ).forEach { (old, new) -> db.execSQL("ALTER TABLE units_of_measure RENAME COLUMN $old TO $new") }
            // Each unique index fails to build if two unit rows share a code or a name; the five
            // rows seeded by 20→21 are all distinct.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_units_of_measure_code ON units_of_measure(code)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_units_of_measure_name ON units_of_measure(name)")

            // Renaming the table keeps its rows and ids. Only isActive switches to snake_case, and
            // every other customer column keeps its camelCase name.
            db.execSQL("ALTER TABLE customers RENAME TO local_customers")
            db.execSQL("ALTER TABLE local_customers RENAME COLUMN isActive TO is_active")

            // serverId becomes unique on items. NULLs never clash, but two rows with the same
            // non-null serverId stop the migration.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_items_serverId ON items(serverId)")

            // invoiceId has no unique index, so several queue rows may point at one invoice;
            // FiscalQueueDao moves status among QUEUED, PROCESSING, FAILED, TERMINAL_FAILED and
            // DONE.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS fiscal_queue (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    invoiceId INTEGER NOT NULL,
                    createdAtEpochMillis INTEGER NOT NULL,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    status TEXT NOT NULL,
                    retryCount INTEGER NOT NULL,
                    nextAttemptAtEpochMillis INTEGER NOT NULL,
                    lastError TEXT,
                    lastAttemptAtEpochMillis INTEGER
                )
                """.trimIndent()
            )
            // These three indexes cover the columns the FiscalQueueDao queries filter on:
            // invoiceId for lookups and deletes, and status with nextAttemptAtEpochMillis for
            // pickBatch and requeueDueFailed.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_fiscal_queue_invoiceId ON fiscal_queue(invoiceId)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_fiscal_queue_status ON fiscal_queue(status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_fiscal_queue_nextAttemptAtEpochMillis ON fiscal_queue(nextAttemptAtEpochMillis)")

            // The composite key (groupId, itemId) lets an item have one button per group, in any
            // number of groups.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS pos_grid_buttons (
                    groupId INTEGER NOT NULL,
                    itemId INTEGER NOT NULL,
                    orderIndex INTEGER NOT NULL,
                    isVisible INTEGER NOT NULL,
                    colorArgb INTEGER,
                    iconName TEXT,
                    updatedAtEpochMillis INTEGER NOT NULL,
                    PRIMARY KEY(groupId, itemId)
                )
                """.trimIndent()
            )

            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS cash_movements (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    movementUuid TEXT NOT NULL,
                    createdAtEpochMillis INTEGER NOT NULL,
                    amount REAL NOT NULL,
                    type TEXT NOT NULL,
                    status TEXT NOT NULL,
                    jikr TEXT,
                    fiscalErrorMessage TEXT,
                    isSynced INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // A second cash_movements row with an existing movementUuid is rejected by this unique
            // index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_cash_movements_movementUuid ON cash_movements(movementUuid)")
        }
    }

    /**
     * Each step must start where the previous one ends, from 10 up to 32. A gap, for example a
     * missing 20→21, leaves Room with no path from an older version, and the upgrade fails.
     */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16,
        MIGRATION_16_17,
        MIGRATION_17_18,
        MIGRATION_18_19,
        MIGRATION_19_20,
        MIGRATION_20_21,
        MIGRATION_21_22,
        MIGRATION_22_23,
        MIGRATION_23_24,
        MIGRATION_24_25,
        MIGRATION_25_26,
        MIGRATION_26_27,
        MIGRATION_27_28,
        MIGRATION_28_29,
        MIGRATION_29_30,
        MIGRATION_30_31,
        MIGRATION_31_32
    )
}
