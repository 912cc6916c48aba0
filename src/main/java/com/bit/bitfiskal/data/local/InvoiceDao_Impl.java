/*
 * Keeps invoices in the SQLite table invoices through Room and converts each 31-column row to an
 * InvoiceEntity and back. Writes go through a reusable insertion adapter or through prepared
 * update and delete statements, and each write runs in its own transaction on Room's coroutine
 * executor. Reads bind arguments to pooled queries and then map cursor columns, by name for SELECT
 * * and by position for the queries with explicit column lists. The isSynced column connects the
 * methods: most updates set it to 0, markInvoicesSynced sets it to 1 for given ids,
 * getUnsyncedInvoices returns the rows holding 0, and deleteOnlySyncedInvoices removes only rows
 * holding 1. Status is written and read as text through one Converters instance, and two methods
 * return Flows that re-run their query whenever the invoices table changes.
 */
package com.bit.bitfiskal.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bit.bitfiskal.domain.model.InvoiceStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements InvoiceDao for a given RoomDatabase. The constructor builds every write statement
 * once, and each method then borrows, binds and returns the statement it needs. Query methods that
 * suspend take a Continuation and return Object, because they hand their Callable to
 * CoroutinesRoom, which suspends the caller until the Callable finishes on a background executor.
 */
public final class InvoiceDao_Impl implements InvoiceDao {
  /**
   * The database that owns every statement and query in this class. It is also the object whose
   * beginTransaction, setTransactionSuccessful and endTransaction calls bracket each write, so all
   * statements here must belong to this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Turns an InvoiceEntity into one INSERT OR REPLACE row. It is shared by insert and by both
   * insertInvoices overloads, so any change to its column list or bind order affects all three.
   */
  private final EntityInsertionAdapter<InvoiceEntity> __insertionAdapterOfInvoiceEntity;

  /**
   * Shared converter between InvoiceStatus and the text stored in the status column. Every status
   * bind uses fromStatus and every row read uses toStatus, so both directions must stay inverse to
   * each other or rows will not read back with the status they were written with.
   */
  private final Converters __converters = new Converters();

  /**
   * Prepared statement for updateStatus, which changes the status column alone.
   */
  private final SharedSQLiteStatement __updateStatusStatement;

  /**
   * Prepared statement used by both updateFailure and markInvoiceOffline. The two methods bind the
   * same three values in the same order, so a change to this SQL changes both methods at once.
   */
  private final SharedSQLiteStatement __updateFailureStatement;

  /**
   * Prepared statement for updateEditableInvoice. Its WHERE clause also checks status, so it can
   * match no row even when the id exists.
   */
  private final SharedSQLiteStatement __updateEditableInvoiceStatement;

  /**
   * Prepared statement for updateSuccess. It records the fiscal codes and times and clears any
   * earlier error text in one statement.
   */
  private final SharedSQLiteStatement __updateSuccessStatement;

  private final SharedSQLiteStatement __cancelInvoiceStatement;

  /**
   * Prepared statement for updateNumber. It rewrites the invoice number and resets the sync flag.
   */
  private final SharedSQLiteStatement __updateNumberStatement;

  /**
   * Prepared statement for markCorrected. It links an original invoice to the invoice that
   * corrects it.
   */
  private final SharedSQLiteStatement __markCorrectedStatement;

  private final SharedSQLiteStatement __deleteAllInvoicesStatement;

  /**
   * Prepared statement for deleteOnlySyncedInvoices. Rows still waiting to be synced survive it.
   */
  private final SharedSQLiteStatement __deleteOnlySyncedInvoicesStatement;

  /**
   * Stores the database and builds the insertion adapter and every shared update and delete
   * statement as anonymous subclasses. The subclasses only supply SQL text through createQuery,
   * and the SQL is compiled when a statement is first acquired, not in this constructor. No query
   * runs here.
   */
  public InvoiceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter's bind method fills exactly the 31 placeholders of createQuery, in the same
    // column order. Adding a column means changing both the column list and the bind indexes
    // together.
    this.__insertionAdapterOfInvoiceEntity = new EntityInsertionAdapter<InvoiceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is bound through nullif(?, 0), so an entity whose id is 0 is stored with a NULL
        // id, and for an integer primary key the database then picks a new key. A nonzero id such
        // as 42 goes in unchanged. With OR REPLACE, a row that already holds id 42 is deleted and
        // replaced by this row, so calling insert on an existing entity overwrites every column,
        // including isSynced.
        return "INSERT OR REPLACE INTO `invoices` (`id`,`invoiceUuid`,`number`,`createdAtEpochMillis`,`status`,`totalAmount`,`itemsJson`,`paymentMethod`,`customerId`,`customerName`,`customerPib`,`customerAddress`,`customerCity`,`customerCountry`,`operatorName`,`operatorCode`,`ikof`,`jikr`,`fiscalizedAtEpochMillis`,`fiscalIssueDateTime`,`fiscalErrorMessage`,`cancelledAtEpochMillis`,`cancelReason`,`invoiceType`,`correctiveMode`,`parentInvoiceId`,`parentInvoiceIkof`,`parentInvoiceIssueDateTime`,`correctiveReason`,`correctedByInvoiceId`,`isSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InvoiceEntity entity) {
        // Index 1 receives the raw id. A value of 0 is turned into NULL by the nullif in the SQL,
        // not here.
        statement.bindLong(1, entity.getId());
        // The uuid, number, timestamp, total, items JSON and payment method are bound with no null
        // check. These columns take whatever the entity returns and have no null branch here.
        statement.bindString(2, entity.getInvoiceUuid());
        statement.bindLong(3, entity.getNumber());
        statement.bindLong(4, entity.getCreatedAtEpochMillis());
        // Status is stored as the converter's text, and not as an ordinal. The text literal
        // checked in updateEditableInvoice has to match what fromStatus produces.
        statement.bindString(5, __converters.fromStatus(entity.getStatus()));
        // The total is bound as a double and read back with getDouble, so amounts keep
        // floating-point precision, not a fixed number of decimals.
        statement.bindDouble(6, entity.getTotalAmount());
        statement.bindString(7, entity.getItemsJson());
        statement.bindString(8, entity.getPaymentMethod());
        // Each nullable column gets an explicit bindNull when the entity value is null. This keeps
        // the placeholder from holding a stale value, because the compiled insert statement is
        // reused for every entity.
        if (entity.getCustomerId() == null) {
          statement.bindNull(9);
        } else {
          // customerId is a boxed Long here, so it is unboxed only after the null check above.
          statement.bindLong(9, entity.getCustomerId());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCustomerName());
        }
        if (entity.getCustomerPib() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCustomerPib());
        }
        if (entity.getCustomerAddress() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCustomerAddress());
        }
        if (entity.getCustomerCity() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCustomerCity());
        }
        if (entity.getCustomerCountry() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCustomerCountry());
        }
        if (entity.getOperatorName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getOperatorName());
        }
        if (entity.getOperatorCode() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getOperatorCode());
        }
        // ikof and jikr stay NULL until a successful fiscalization writes them through
        // updateSuccess, so a new entity usually arrives here with both null.
        if (entity.getIkof() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getIkof());
        }
        if (entity.getJikr() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getJikr());
        }
        // The fiscalization time is a nullable Long, and the same null check keeps a missing time
        // as NULL instead of 0.
        if (entity.getFiscalizedAtEpochMillis() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getFiscalizedAtEpochMillis());
        }
        if (entity.getFiscalIssueDateTime() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getFiscalIssueDateTime());
        }
        if (entity.getFiscalErrorMessage() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getFiscalErrorMessage());
        }
        // The cancellation time and reason come as a pair from cancelInvoice. On insert, each is
        // bound on its own null check.
        if (entity.getCancelledAtEpochMillis() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getCancelledAtEpochMillis());
        }
        if (entity.getCancelReason() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getCancelReason());
        }
        // invoiceType is bound without a null check. observeCorrectiveInvoices and
        // getLastInvoiceNumberByType filter on this column, so the text stored here decides which
        // of those queries see the row.
        statement.bindString(24, entity.getInvoiceType());
        // The corrective fields at indexes 25 to 29 are optional, and each is bound as NULL when
        // absent.
        if (entity.getCorrectiveMode() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getCorrectiveMode());
        }
        if (entity.getParentInvoiceId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getParentInvoiceId());
        }
        if (entity.getParentInvoiceIkof() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getParentInvoiceIkof());
        }
        if (entity.getParentInvoiceIssueDateTime() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getParentInvoiceIssueDateTime());
        }
        if (entity.getCorrectiveReason() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getCorrectiveReason());
        }
        // correctedByInvoiceId at index 30 is normally filled later by markCorrected on the
        // original invoice, not when the row is first inserted.
        if (entity.getCorrectedByInvoiceId() == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, entity.getCorrectedByInvoiceId());
        }
        // The boolean is stored as 1 for true and 0 for false. The reads turn any nonzero value
        // back into true, and markInvoicesSynced and getUnsyncedInvoices compare against 1 and 0
        // directly.
        final int _tmp = entity.isSynced() ? 1 : 0;
        statement.bindLong(31, _tmp);
      }
    };
    this.__updateStatusStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the status changes here. Unlike the other update statements in this class, isSynced
        // keeps whatever value it had.
        final String _query = "UPDATE invoices SET status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__updateFailureStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes a caller-chosen status and error message and sets isSynced to 0, so the row is
        // returned by getUnsyncedInvoices and is kept by deleteOnlySyncedInvoices until
        // markInvoicesSynced is called for it.
        final String _query = "\n"
                + "        UPDATE invoices\n"
                + "        SET status = ?,\n"
                + "            fiscalErrorMessage = ?,\n"
                + "            isSynced = 0\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__updateEditableInvoiceStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces the editable columns, clears fiscalErrorMessage and resets isSynced, but only
        // while the stored status text differs from FISCALIZED. The number, uuid, creation time,
        // operator and fiscal codes are left unchanged. For a row whose status is already
        // FISCALIZED, the WHERE clause matches nothing and the whole update is skipped.
        final String _query = "\n"
                + "    UPDATE invoices\n"
                + "    SET itemsJson = ?,\n"
                + "        totalAmount = ?,\n"
                + "        paymentMethod = ?,\n"
                + "        customerId = ?,\n"
                + "        customerName = ?,\n"
                + "        customerPib = ?,\n"
                + "        customerAddress = ?,\n"
                + "        customerCity = ?,\n"
                + "        customerCountry = ?,\n"
                + "        status = ?,\n"
                + "        fiscalErrorMessage = NULL,\n"
                + "        isSynced = 0\n"
                + "    WHERE id = ?\n"
                + "      AND status != 'FISCALIZED'\n"
                + "";
        return _query;
      }
    };
    this.__updateSuccessStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Records the fiscal outcome in one statement: the status, both codes, the fiscalization
        // time and the issue date-time are set, any earlier error text is cleared, and the row is
        // marked unsynced so the result is sent on the next sync.
        final String _query = "\n"
                + "    UPDATE invoices\n"
                + "    SET status = ?,\n"
                + "        ikof = ?,\n"
                + "        jikr = ?,\n"
                + "        fiscalizedAtEpochMillis = ?,\n"
                + "        fiscalIssueDateTime = ?,\n"
                + "        fiscalErrorMessage = NULL,\n"
                + "        isSynced = 0\n"
                + "    WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__cancelInvoiceStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Like the other status updates, cancelling marks the row unsynced so the cancellation is
        // sent again before deleteOnlySyncedInvoices can remove it.
        final String _query = "\n"
                + "        UPDATE invoices\n"
                + "        SET status = ?,\n"
                + "            cancelledAtEpochMillis = ?,\n"
                + "            cancelReason = ?,\n"
                + "            isSynced = 0\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__updateNumberStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the number is replaced, and isSynced drops to 0. Nothing here checks that the new
        // number is unique among invoices.
        final String _query = "\n"
                + "    UPDATE invoices\n"
                + "    SET number = ?,\n"
                + "        isSynced = 0\n"
                + "    WHERE id = ?\n"
                + "";
        return _query;
      }
    };
    this.__markCorrectedStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Runs against the original invoice's row. It sets that row's status and stores the
        // corrective invoice's id in correctedByInvoiceId, so the link points from the original to
        // its correction.
        final String _query = "\n"
                + "    UPDATE invoices\n"
                + "    SET status = ?,\n"
                + "        correctedByInvoiceId = ?,\n"
                + "        isSynced = 0\n"
                + "    WHERE id = ?\n"
                + "";
        return _query;
      }
    };
    this.__deleteAllInvoicesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row, synced or not, with no WHERE clause.
        final String _query = "DELETE FROM invoices";
        return _query;
      }
    };
    this.__deleteOnlySyncedInvoicesStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps every row whose isSynced is 0. Running it right after markInvoicesSynced removes
        // exactly the rows that call marked, together with any rows already marked earlier.
        final String _query = "DELETE FROM invoices WHERE isSynced = 1";
        return _query;
      }
    };
  }

  /**
   * Runs the adapter inside a transaction on Room's write path and returns the new row id. The id
   * is boxed into the Long the Continuation expects.
   */
  @Override
  public Object insert(final InvoiceEntity entity, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction wraps the single insert so that setTransactionSuccessful
        // decides whether it commits. If insertAndReturnId throws, endTransaction in the finally
        // block rolls the insert back.
        __db.beginTransaction();
        try {
          // Returns the rowid of the inserted row. When the entity id was 0, this is the key the
          // database chose, which is how callers learn the id of a new invoice.
          final Long _result = __insertionAdapterOfInvoiceEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts the whole list in one transaction, so either every row is stored or, if one fails,
   * none are. An empty list commits without writing anything.
   */
  @Override
  public Object insertInvoices(final List<InvoiceEntity> invoices,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter reuses one compiled statement and rebinds it for each element, in the
          // list's order. Where two entities share an id, the later one replaces the earlier
          // because of OR REPLACE.
          __insertionAdapterOfInvoiceEntity.insert(invoices);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Array form of insertInvoices with the same single-transaction, all-or-nothing behaviour and
   * the same order of inserts.
   */
  @Override
  public Object insertInvoices(final InvoiceEntity[] invoices, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInvoiceEntity.insert(invoices);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Sets a new status for one id and leaves every other column, including isSynced, untouched. An
   * id that matches no row changes nothing and raises no error.
   */
  @Override
  public Object updateStatus(final long id, final InvoiceStatus status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrows the shared compiled statement. Its two parameters are bound before the
        // transaction starts, because binding does not touch the database.
        final SupportSQLiteStatement _stmt = __updateStatusStatement.acquire();
        int _argIndex = 1;
        // Index 1 is the status text and index 2 is the id, matching the order of the placeholders
        // in the SET and WHERE clauses.
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // The outer try makes sure the statement is released even if beginTransaction or the
        // update throws. The inner try ends the transaction in every case, committing only when
        // setTransactionSuccessful was reached.
        try {
          __db.beginTransaction();
          try {
            // The number of affected rows is returned by executeUpdateDelete but discarded, so
            // callers cannot tell a missing id from a successful update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement for reuse by later calls. Skipping this would leave it marked in
          // use, and later calls would have to compile their own copy.
          __updateStatusStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Stores a failure status and message for one invoice and resets isSynced to 0. It uses the same
   * statement and binding order as markInvoiceOffline.
   */
  @Override
  public Object updateFailure(final long id, final InvoiceStatus status,
      final String errorMessage, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __updateFailureStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        // A null message is stored as NULL, which removes any earlier error text, while a non-null
        // message replaces it.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateFailureStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Saves user edits to an invoice that has not been fiscalized. Eleven values are bound in the
   * order the SET clause lists its columns, with the id last for the WHERE clause.
   */
  @Override
  public Object updateEditableInvoice(final long id, final String itemsJson, final double totalAmount,
      final String paymentMethod, final Long customerId, final String customerName,
      final String customerPib, final String customerAddress, final String customerCity,
      final String customerCountry, final InvoiceStatus status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __updateEditableInvoiceStatement.acquire();
        int _argIndex = 1;
        // itemsJson and paymentMethod are bound without a null check, so callers must always pass
        // text for them. The five customer fields that follow may each be null.
        _stmt.bindString(_argIndex, itemsJson);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, totalAmount);
        _argIndex = 3;
        _stmt.bindString(_argIndex, paymentMethod);
        _argIndex = 4;
        // A null customerId clears the customer link. The same pattern clears each of the other
        // customer fields, so editing an invoice to have no customer is done by passing nulls
        // here.
        if (customerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, customerId);
        }
        _argIndex = 5;
        if (customerName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, customerName);
        }
        _argIndex = 6;
        if (customerPib == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, customerPib);
        }
        _argIndex = 7;
        if (customerAddress == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, customerAddress);
        }
        _argIndex = 8;
        if (customerCity == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, customerCity);
        }
        _argIndex = 9;
        if (customerCountry == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, customerCountry);
        }
        _argIndex = 10;
        // The status at index 10 is the new status being saved. The FISCALIZED check in the WHERE
        // clause looks at the status already stored in the row, not at this value.
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 11;
        // The id goes to index 11, the last placeholder, because it belongs to the WHERE clause
        // after all the SET values.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // When the stored status is FISCALIZED, this update affects zero rows and the method
            // still returns normally, so the edit is dropped without any sign to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateEditableInvoiceStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Records a successful fiscalization: the status, the two codes, the time in epoch milliseconds
   * and an optional issue date-time. It also clears the error message and sets isSynced to 0.
   */
  @Override
  public Object updateSuccess(final long id, final InvoiceStatus status, final String ikof,
      final String jikr, final long fiscalizedAtEpochMillis, final String fiscalIssueDateTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __updateSuccessStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        // ikof and jikr are bound with bindString and no null branch, so this method expects both
        // codes to be present. Only fiscalIssueDateTime may be null among the string values.
        _stmt.bindString(_argIndex, ikof);
        _argIndex = 3;
        _stmt.bindString(_argIndex, jikr);
        _argIndex = 4;
        // The fiscalization time is a primitive long here, so a value is always written. Only rows
        // that never reach this method keep that column NULL.
        _stmt.bindLong(_argIndex, fiscalizedAtEpochMillis);
        _argIndex = 5;
        if (fiscalIssueDateTime == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fiscalIssueDateTime);
        }
        _argIndex = 6;
        // The id is bound last, at index 6, to match the single placeholder in the WHERE clause.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateSuccessStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Stores a cancellation for one invoice: the caller's status, the time and an optional reason.
   * The SQL also resets isSynced.
   */
  @Override
  public Object cancelInvoice(final long id, final InvoiceStatus status,
      final long cancelledAt, final String reason,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __cancelInvoiceStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        // cancelledAt is a primitive long, so the column always receives a value here, even though
        // it can be NULL on rows that were never cancelled.
        _stmt.bindLong(_argIndex, cancelledAt);
        _argIndex = 3;
        // A null reason is written as NULL and replaces any reason stored by an earlier
        // cancellation of the same row.
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reason);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __cancelInvoiceStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Gives an existing row a new number and marks it unsynced. The number goes to index 1 and the
   * id to index 2.
   */
  @Override
  public Object updateNumber(final long id, final long number,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __updateNumberStatement.acquire();
        int _argIndex = 1;
        // getMaxInvoiceNumber and getLastInvoiceNumber read MAX(number), so a number set here can
        // change what those methods return.
        _stmt.bindLong(_argIndex, number);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateNumberStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Links an original invoice to its correction. The first parameter picks the row to change and
   * the third is the id stored in it, so the two ids are easy to swap by mistake.
   */
  @Override
  public Object markCorrected(final long originalInvoiceId, final InvoiceStatus status,
      final long correctiveInvoiceId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __markCorrectedStatement.acquire();
        int _argIndex = 1;
        // The status written to the original row is chosen by the caller.
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        // The corrective invoice's id is bound at index 2 for the SET clause, while the original
        // id goes to index 3 for the WHERE clause, even though the parameters arrive in the
        // opposite order.
        _stmt.bindLong(_argIndex, correctiveInvoiceId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, originalInvoiceId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __markCorrectedStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Uses the failure statement to store a status and a message when an invoice is kept offline.
   * Apart from its name, it writes exactly what updateFailure writes, including isSynced = 0.
   */
  @Override
  public Object markInvoiceOffline(final long id, final InvoiceStatus status,
      final String errorMessage, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This borrows the same shared statement as updateFailure, so the two methods use the same
        // compiled SQL and must each release it when done.
        final SupportSQLiteStatement _stmt = __updateFailureStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __converters.fromStatus(status));
        _argIndex = 2;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateFailureStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the table inside a transaction. Active Flows from observeAll and
   * observeCorrectiveInvoices then emit empty lists, because they watch the invoices table.
   */
  @Override
  public Object deleteAllInvoices(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __deleteAllInvoicesStatement.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __deleteAllInvoicesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes the rows already marked as synced and keeps the ones that still need sending. An empty
   * table or a table with only unsynced rows makes this a no-op.
   */
  @Override
  public Object deleteOnlySyncedInvoices(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __deleteOnlySyncedInvoicesStatement.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __deleteOnlySyncedInvoicesStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the highest invoice number across all invoice types, or null when the table has no
   * rows. For stored numbers 3, 8 and 5 it returns 8.
   */
  @Override
  public Object getMaxInvoiceNumber(final Continuation<? super Long> $completion) {
    // MAX over an empty table still yields one row whose single column is NULL. The null check
    // below turns that into a null result instead of 0.
    final String _sql = "SELECT MAX(number) FROM invoices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets CoroutinesRoom cancel the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument means the read is not wrapped in a transaction. The query object is
    // acquired and bound before the Callable runs and is released inside it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Long _result;
          // The false branch would give null when the cursor has no row at all. With an aggregate
          // query, the NULL check on column 0 is the path an empty table takes.
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is returned. Both happen in the finally
          // block so they also run when reading fails or the query is cancelled.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Looks up one invoice by its uuid and returns null when no row matches.
   */
  @Override
  public Object findByInvoiceUuid(final String invoiceUuid,
      final Continuation<? super InvoiceEntity> $completion) {
    // LIMIT 1 caps the result at one row, so if several rows shared a uuid, only the first one
    // SQLite returns would come back.
    final String _sql = "\n"
            + "    SELECT * FROM invoices\n"
            + "    WHERE invoiceUuid = ?\n"
            + "    LIMIT 1\n"
            + "";
    // Borrows a pooled query object sized for one argument, and the uuid is bound into it before
    // execution.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, invoiceUuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InvoiceEntity>() {
      @Override
      @Nullable
      public InvoiceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Columns are found by name because SELECT * follows the table's own column order. Any
          // column missing from the table makes getColumnIndexOrThrow throw before a single row is
          // read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceUuid");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPib = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPib");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customerAddress");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCity");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCountry");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorCode");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfJikr = CursorUtil.getColumnIndexOrThrow(_cursor, "jikr");
          final int _cursorIndexOfFiscalizedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalizedAtEpochMillis");
          final int _cursorIndexOfFiscalIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalIssueDateTime");
          final int _cursorIndexOfFiscalErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalErrorMessage");
          final int _cursorIndexOfCancelledAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelledAtEpochMillis");
          final int _cursorIndexOfCancelReason = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReason");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceType");
          final int _cursorIndexOfCorrectiveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveMode");
          final int _cursorIndexOfParentInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceId");
          final int _cursorIndexOfParentInvoiceIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIkof");
          final int _cursorIndexOfParentInvoiceIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIssueDateTime");
          final int _cursorIndexOfCorrectiveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveReason");
          final int _cursorIndexOfCorrectedByInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedByInvoiceId");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
          final InvoiceEntity _result;
          // Only the first row is read, and an empty cursor leaves the result null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // Columns without a null branch are read directly, so a stored NULL there would come
            // back as 0 or null by the cursor's own rules, not through an explicit check.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(_cursorIndexOfInvoiceUuid);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            // The stored status text is turned back into an InvoiceStatus by the shared converter,
            // and this reverses the fromStatus call made when the row was written.
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(_cursorIndexOfTotalAmount);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final Long _tmpCustomerId;
            // Each nullable number is checked with isNull first, because getLong on a NULL column
            // yields 0, which could not be told apart from a real 0.
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(_cursorIndexOfCustomerPib)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(_cursorIndexOfCustomerPib);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(_cursorIndexOfOperatorCode)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            }
            final String _tmpIkof;
            if (_cursor.isNull(_cursorIndexOfIkof)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            }
            final String _tmpJikr;
            if (_cursor.isNull(_cursorIndexOfJikr)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(_cursorIndexOfJikr);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfFiscalizedAtEpochMillis)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(_cursorIndexOfFiscalizedAtEpochMillis);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfFiscalIssueDateTime)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(_cursorIndexOfFiscalIssueDateTime);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(_cursorIndexOfFiscalErrorMessage)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(_cursorIndexOfFiscalErrorMessage);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfCancelledAtEpochMillis)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(_cursorIndexOfCancelledAtEpochMillis);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(_cursorIndexOfCancelReason)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(_cursorIndexOfCancelReason);
            }
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(_cursorIndexOfCorrectiveMode)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(_cursorIndexOfCorrectiveMode);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceId)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(_cursorIndexOfParentInvoiceId);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIkof)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(_cursorIndexOfParentInvoiceIkof);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIssueDateTime)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(_cursorIndexOfParentInvoiceIssueDateTime);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(_cursorIndexOfCorrectiveReason)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(_cursorIndexOfCorrectiveReason);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(_cursorIndexOfCorrectedByInvoiceId)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(_cursorIndexOfCorrectedByInvoiceId);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            // Any nonzero integer reads as true, matching the 1 or 0 the insert adapter writes.
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
            _tmpIsSynced = _tmp_1 != 0;
            // The constructor arguments follow the same 31-column order used by the insert
            // adapter, so reordering the entity's constructor parameters means changing every read
            // site in this class.
            _result = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
          } else {
            // No matching uuid gives null, not an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Loads one invoice by primary key, or returns null when no row has that id.
   */
  @Override
  public Object getById(final long id, final Continuation<? super InvoiceEntity> $completion) {
    // The id is the table's key, so LIMIT 1 does not change the result here, and the row mapping
    // below is the same as in findByInvoiceUuid.
    final String _sql = "SELECT * FROM invoices WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before execution, and the query object stays acquired until the finally
    // block in the Callable.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InvoiceEntity>() {
      @Override
      @Nullable
      public InvoiceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceUuid");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPib = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPib");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customerAddress");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCity");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCountry");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorCode");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfJikr = CursorUtil.getColumnIndexOrThrow(_cursor, "jikr");
          final int _cursorIndexOfFiscalizedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalizedAtEpochMillis");
          final int _cursorIndexOfFiscalIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalIssueDateTime");
          final int _cursorIndexOfFiscalErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalErrorMessage");
          final int _cursorIndexOfCancelledAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelledAtEpochMillis");
          final int _cursorIndexOfCancelReason = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReason");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceType");
          final int _cursorIndexOfCorrectiveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveMode");
          final int _cursorIndexOfParentInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceId");
          final int _cursorIndexOfParentInvoiceIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIkof");
          final int _cursorIndexOfParentInvoiceIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIssueDateTime");
          final int _cursorIndexOfCorrectiveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveReason");
          final int _cursorIndexOfCorrectedByInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedByInvoiceId");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
          final InvoiceEntity _result;
          // A missing id leaves moveToFirst false, and the method then returns null through the
          // else branch.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(_cursorIndexOfInvoiceUuid);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(_cursorIndexOfTotalAmount);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final Long _tmpCustomerId;
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(_cursorIndexOfCustomerPib)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(_cursorIndexOfCustomerPib);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(_cursorIndexOfOperatorCode)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            }
            final String _tmpIkof;
            if (_cursor.isNull(_cursorIndexOfIkof)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            }
            final String _tmpJikr;
            if (_cursor.isNull(_cursorIndexOfJikr)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(_cursorIndexOfJikr);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfFiscalizedAtEpochMillis)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(_cursorIndexOfFiscalizedAtEpochMillis);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfFiscalIssueDateTime)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(_cursorIndexOfFiscalIssueDateTime);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(_cursorIndexOfFiscalErrorMessage)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(_cursorIndexOfFiscalErrorMessage);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfCancelledAtEpochMillis)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(_cursorIndexOfCancelledAtEpochMillis);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(_cursorIndexOfCancelReason)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(_cursorIndexOfCancelReason);
            }
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(_cursorIndexOfCorrectiveMode)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(_cursorIndexOfCorrectiveMode);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceId)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(_cursorIndexOfParentInvoiceId);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIkof)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(_cursorIndexOfParentInvoiceIkof);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIssueDateTime)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(_cursorIndexOfParentInvoiceIssueDateTime);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(_cursorIndexOfCorrectiveReason)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(_cursorIndexOfCorrectiveReason);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(_cursorIndexOfCorrectedByInvoiceId)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(_cursorIndexOfCorrectedByInvoiceId);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
            _tmpIsSynced = _tmp_1 != 0;
            _result = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs the same SQL as getMaxInvoiceNumber and returns the same value: the highest number over
   * every invoice type, or null when the table is empty.
   */
  @Override
  public Object getLastInvoiceNumber(final Continuation<? super Long> $completion) {
    // Invoice type is not filtered here, and getLastInvoiceNumberByType covers that case.
    final String _sql = "SELECT MAX(number) FROM invoices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every invoice created inside a time window, oldest first. An empty window, or
   * fromMillis greater than toMillis, gives an empty list, never null.
   */
  @Override
  public Object getInvoicesForReport(final long fromMillis, final long toMillis,
      final Continuation<? super List<InvoiceEntity>> $completion) {
    // BETWEEN includes both ends. With from 1000 and to 2000, rows created at 1000, 1500 and 2000
    // are returned and a row at 2001 is not, so callers building day ranges must pick the end
    // value themselves.
    final String _sql = "\n"
            + "    SELECT * FROM invoices\n"
            + "    WHERE createdAtEpochMillis BETWEEN ? AND ?\n"
            + "    ORDER BY createdAtEpochMillis ASC\n"
            + "    ";
    // Two arguments are bound: fromMillis at index 1 and toMillis at index 2, matching the order
    // in the BETWEEN clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceUuid");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPib = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPib");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customerAddress");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCity");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCountry");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorCode");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfJikr = CursorUtil.getColumnIndexOrThrow(_cursor, "jikr");
          final int _cursorIndexOfFiscalizedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalizedAtEpochMillis");
          final int _cursorIndexOfFiscalIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalIssueDateTime");
          final int _cursorIndexOfFiscalErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalErrorMessage");
          final int _cursorIndexOfCancelledAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelledAtEpochMillis");
          final int _cursorIndexOfCancelReason = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReason");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceType");
          final int _cursorIndexOfCorrectiveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveMode");
          final int _cursorIndexOfParentInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceId");
          final int _cursorIndexOfParentInvoiceIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIkof");
          final int _cursorIndexOfParentInvoiceIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIssueDateTime");
          final int _cursorIndexOfCorrectiveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveReason");
          final int _cursorIndexOfCorrectedByInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedByInvoiceId");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
          // The list is sized to the cursor's row count up front, and each row is then appended in
          // the cursor's ascending creation-time order.
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so an empty cursor skips the loop and the
          // empty list is returned.
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(_cursorIndexOfInvoiceUuid);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(_cursorIndexOfTotalAmount);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final Long _tmpCustomerId;
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(_cursorIndexOfCustomerPib)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(_cursorIndexOfCustomerPib);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(_cursorIndexOfOperatorCode)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            }
            final String _tmpIkof;
            if (_cursor.isNull(_cursorIndexOfIkof)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            }
            final String _tmpJikr;
            if (_cursor.isNull(_cursorIndexOfJikr)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(_cursorIndexOfJikr);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfFiscalizedAtEpochMillis)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(_cursorIndexOfFiscalizedAtEpochMillis);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfFiscalIssueDateTime)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(_cursorIndexOfFiscalIssueDateTime);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(_cursorIndexOfFiscalErrorMessage)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(_cursorIndexOfFiscalErrorMessage);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfCancelledAtEpochMillis)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(_cursorIndexOfCancelledAtEpochMillis);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(_cursorIndexOfCancelReason)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(_cursorIndexOfCancelReason);
            }
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(_cursorIndexOfCorrectiveMode)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(_cursorIndexOfCorrectiveMode);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceId)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(_cursorIndexOfParentInvoiceId);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIkof)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(_cursorIndexOfParentInvoiceIkof);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIssueDateTime)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(_cursorIndexOfParentInvoiceIssueDateTime);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(_cursorIndexOfCorrectiveReason)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(_cursorIndexOfCorrectiveReason);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(_cursorIndexOfCorrectedByInvoiceId)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(_cursorIndexOfCorrectedByInvoiceId);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
            _tmpIsSynced = _tmp_1 != 0;
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Same time window and ordering as getInvoicesForReport, limited to a single status.
   */
  @Override
  public Object getInvoicesForReportByStatus(final InvoiceStatus status, final long fromMillis,
      final long toMillis, final Continuation<? super List<InvoiceEntity>> $completion) {
    // The status filter is an exact text comparison against the stored value, so it relies on the
    // same converter text used when the rows were written.
    final String _sql = "\n"
            + "    SELECT * FROM invoices\n"
            + "    WHERE status = ?\n"
            + "      AND createdAtEpochMillis BETWEEN ? AND ?\n"
            + "    ORDER BY createdAtEpochMillis ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The status goes through fromStatus before binding, at index 1. The window bounds follow at
    // indexes 2 and 3.
    _statement.bindString(_argIndex, __converters.fromStatus(status));
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceUuid");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtEpochMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTotalAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalAmount");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerPib = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPib");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customerAddress");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCity");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customerCountry");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorCode");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfJikr = CursorUtil.getColumnIndexOrThrow(_cursor, "jikr");
          final int _cursorIndexOfFiscalizedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalizedAtEpochMillis");
          final int _cursorIndexOfFiscalIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalIssueDateTime");
          final int _cursorIndexOfFiscalErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscalErrorMessage");
          final int _cursorIndexOfCancelledAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelledAtEpochMillis");
          final int _cursorIndexOfCancelReason = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelReason");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceType");
          final int _cursorIndexOfCorrectiveMode = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveMode");
          final int _cursorIndexOfParentInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceId");
          final int _cursorIndexOfParentInvoiceIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIkof");
          final int _cursorIndexOfParentInvoiceIssueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "parentInvoiceIssueDateTime");
          final int _cursorIndexOfCorrectiveReason = CursorUtil.getColumnIndexOrThrow(_cursor, "correctiveReason");
          final int _cursorIndexOfCorrectedByInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedByInvoiceId");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(_cursorIndexOfInvoiceUuid);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(_cursorIndexOfNumber);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(_cursorIndexOfTotalAmount);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final Long _tmpCustomerId;
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(_cursorIndexOfCustomerPib)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(_cursorIndexOfCustomerPib);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(_cursorIndexOfOperatorCode)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            }
            final String _tmpIkof;
            if (_cursor.isNull(_cursorIndexOfIkof)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            }
            final String _tmpJikr;
            if (_cursor.isNull(_cursorIndexOfJikr)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(_cursorIndexOfJikr);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfFiscalizedAtEpochMillis)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(_cursorIndexOfFiscalizedAtEpochMillis);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfFiscalIssueDateTime)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(_cursorIndexOfFiscalIssueDateTime);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(_cursorIndexOfFiscalErrorMessage)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(_cursorIndexOfFiscalErrorMessage);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(_cursorIndexOfCancelledAtEpochMillis)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(_cursorIndexOfCancelledAtEpochMillis);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(_cursorIndexOfCancelReason)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(_cursorIndexOfCancelReason);
            }
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(_cursorIndexOfCorrectiveMode)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(_cursorIndexOfCorrectiveMode);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceId)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(_cursorIndexOfParentInvoiceId);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIkof)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(_cursorIndexOfParentInvoiceIkof);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(_cursorIndexOfParentInvoiceIssueDateTime)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(_cursorIndexOfParentInvoiceIssueDateTime);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(_cursorIndexOfCorrectiveReason)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(_cursorIndexOfCorrectiveReason);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(_cursorIndexOfCorrectedByInvoiceId)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(_cursorIndexOfCorrectedByInvoiceId);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
            _tmpIsSynced = _tmp_1 != 0;
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Sets isSynced to 1 for every listed id in one statement and one transaction. Ids with no
   * matching row are ignored.
   */
  @Override
  public Object markInvoicesSynced(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL is built on each call because the number of placeholders depends on the list
        // size, so this method cannot use a shared prepared statement.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE invoices SET isSynced = 1 WHERE id IN (");
        final int _inputSize = ids.size();
        // Appends one placeholder per id, separated by commas. For ids [4, 9] the SQL ends in IN
        // (?,?), and with an empty list no placeholders and no values are bound.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled inside the Callable, on the database executor, after the SQL
        // text is complete.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed into a primitive long, so a null element in ids would throw a
        // NullPointerException here. The ids are bound from index 1 upward in list order: for [4,
        // 9], 4 goes to index 1 and 9 to index 2.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The update runs in its own transaction, so either every listed row is flagged or, on
        // failure, none is.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns a Flow of all invoices, newest first. It emits a new full list after each change to
   * the invoices table, so writes from any method in this class lead to a fresh query.
   */
  @Override
  public Flow<List<InvoiceEntity>> observeAll() {
    // The explicit column list fixes each column's position. The mapping below reads by index 0 to
    // 30 instead of by name, so reordering this SELECT without changing those indexes would put
    // values in the wrong fields.
    final String _sql = "SELECT `invoices`.`id` AS `id`, `invoices`.`invoiceUuid` AS `invoiceUuid`, `invoices`.`number` AS `number`, `invoices`.`createdAtEpochMillis` AS `createdAtEpochMillis`, `invoices`.`status` AS `status`, `invoices`.`totalAmount` AS `totalAmount`, `invoices`.`itemsJson` AS `itemsJson`, `invoices`.`paymentMethod` AS `paymentMethod`, `invoices`.`customerId` AS `customerId`, `invoices`.`customerName` AS `customerName`, `invoices`.`customerPib` AS `customerPib`, `invoices`.`customerAddress` AS `customerAddress`, `invoices`.`customerCity` AS `customerCity`, `invoices`.`customerCountry` AS `customerCountry`, `invoices`.`operatorName` AS `operatorName`, `invoices`.`operatorCode` AS `operatorCode`, `invoices`.`ikof` AS `ikof`, `invoices`.`jikr` AS `jikr`, `invoices`.`fiscalizedAtEpochMillis` AS `fiscalizedAtEpochMillis`, `invoices`.`fiscalIssueDateTime` AS `fiscalIssueDateTime`, `invoices`.`fiscalErrorMessage` AS `fiscalErrorMessage`, `invoices`.`cancelledAtEpochMillis` AS `cancelledAtEpochMillis`, `invoices`.`cancelReason` AS `cancelReason`, `invoices`.`invoiceType` AS `invoiceType`, `invoices`.`correctiveMode` AS `correctiveMode`, `invoices`.`parentInvoiceId` AS `parentInvoiceId`, `invoices`.`parentInvoiceIkof` AS `parentInvoiceIkof`, `invoices`.`parentInvoiceIssueDateTime` AS `parentInvoiceIssueDateTime`, `invoices`.`correctiveReason` AS `correctiveReason`, `invoices`.`correctedByInvoiceId` AS `correctedByInvoiceId`, `invoices`.`isSynced` AS `isSynced` FROM invoices ORDER BY createdAtEpochMillis DESC";
    // One query object is acquired for the Flow's whole life and reused on each emission, so it is
    // not released after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array names what the Flow watches. Any change to invoices triggers the Callable
    // again, and a change to no listed table does not.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"invoices"}, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        // No cancellation signal is passed, because the Flow's own collection is what gets
        // cancelled. The cursor is still closed after every run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final long _tmpId;
            // Position 0 is id, position 4 is the status text and position 30 is isSynced,
            // following the alias order in the SELECT above.
            _tmpId = _cursor.getLong(0);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(1);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(2);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(3);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(4);
            // Status goes through the same converter as in the single-row reads, so all query
            // paths return the same InvoiceStatus for the same stored text.
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(5);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(6);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(7);
            final Long _tmpCustomerId;
            if (_cursor.isNull(8)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(8);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(9)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(9);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(10)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(10);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(11)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(11);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(12)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(12);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(13)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(13);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(14)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(14);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(15)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(15);
            }
            final String _tmpIkof;
            if (_cursor.isNull(16)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(16);
            }
            final String _tmpJikr;
            if (_cursor.isNull(17)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(17);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(18)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(18);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(19)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(19);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(20)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(20);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(21)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(21);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(22)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(22);
            }
            final String _tmpInvoiceType;
            // invoiceType at position 23 is read without a null check, the same as on every other
            // read path.
            _tmpInvoiceType = _cursor.getString(23);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(24)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(24);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(25)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(25);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(26)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(26);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(27)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(27);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(28)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(28);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(29)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(29);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(30);
            _tmpIsSynced = _tmp_1 != 0;
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
            _result.add(_item);
          }
          // The list is built from scratch on each emission, so collectors get a new list and
          // never one filled in place.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query object goes back only when this Callable is finalized, since every
      // emission of the Flow uses the same bound query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same mapping and ordering as observeAll, restricted to rows whose invoiceType is the text
   * CORRECTIVE.
   */
  @Override
  public Flow<List<InvoiceEntity>> observeCorrectiveInvoices() {
    // The filter compares against a fixed literal, so only rows whose stored invoiceType is
    // exactly CORRECTIVE are included. A change to invoices rows of any type still triggers a
    // re-run, because the Flow watches the whole table.
    final String _sql = "\n"
            + "    SELECT `invoices`.`id` AS `id`, `invoices`.`invoiceUuid` AS `invoiceUuid`, `invoices`.`number` AS `number`, `invoices`.`createdAtEpochMillis` AS `createdAtEpochMillis`, `invoices`.`status` AS `status`, `invoices`.`totalAmount` AS `totalAmount`, `invoices`.`itemsJson` AS `itemsJson`, `invoices`.`paymentMethod` AS `paymentMethod`, `invoices`.`customerId` AS `customerId`, `invoices`.`customerName` AS `customerName`, `invoices`.`customerPib` AS `customerPib`, `invoices`.`customerAddress` AS `customerAddress`, `invoices`.`customerCity` AS `customerCity`, `invoices`.`customerCountry` AS `customerCountry`, `invoices`.`operatorName` AS `operatorName`, `invoices`.`operatorCode` AS `operatorCode`, `invoices`.`ikof` AS `ikof`, `invoices`.`jikr` AS `jikr`, `invoices`.`fiscalizedAtEpochMillis` AS `fiscalizedAtEpochMillis`, `invoices`.`fiscalIssueDateTime` AS `fiscalIssueDateTime`, `invoices`.`fiscalErrorMessage` AS `fiscalErrorMessage`, `invoices`.`cancelledAtEpochMillis` AS `cancelledAtEpochMillis`, `invoices`.`cancelReason` AS `cancelReason`, `invoices`.`invoiceType` AS `invoiceType`, `invoices`.`correctiveMode` AS `correctiveMode`, `invoices`.`parentInvoiceId` AS `parentInvoiceId`, `invoices`.`parentInvoiceIkof` AS `parentInvoiceIkof`, `invoices`.`parentInvoiceIssueDateTime` AS `parentInvoiceIssueDateTime`, `invoices`.`correctiveReason` AS `correctiveReason`, `invoices`.`correctedByInvoiceId` AS `correctedByInvoiceId`, `invoices`.`isSynced` AS `isSynced` FROM invoices\n"
            + "    WHERE invoiceType = 'CORRECTIVE'\n"
            + "    ORDER BY createdAtEpochMillis DESC\n"
            + "";
    // No arguments are bound because the filter value is part of the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"invoices"}, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        // As in observeAll, no cancellation signal is passed, and the cursor is closed after each
        // emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpInvoiceUuid;
            _tmpInvoiceUuid = _cursor.getString(1);
            final long _tmpNumber;
            _tmpNumber = _cursor.getLong(2);
            final long _tmpCreatedAtEpochMillis;
            _tmpCreatedAtEpochMillis = _cursor.getLong(3);
            final InvoiceStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(4);
            _tmpStatus = __converters.toStatus(_tmp);
            final double _tmpTotalAmount;
            _tmpTotalAmount = _cursor.getDouble(5);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(6);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(7);
            final Long _tmpCustomerId;
            if (_cursor.isNull(8)) {
              _tmpCustomerId = null;
            } else {
              _tmpCustomerId = _cursor.getLong(8);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(9)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(9);
            }
            final String _tmpCustomerPib;
            if (_cursor.isNull(10)) {
              _tmpCustomerPib = null;
            } else {
              _tmpCustomerPib = _cursor.getString(10);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(11)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(11);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(12)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(12);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(13)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(13);
            }
            final String _tmpOperatorName;
            if (_cursor.isNull(14)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(14);
            }
            final String _tmpOperatorCode;
            if (_cursor.isNull(15)) {
              _tmpOperatorCode = null;
            } else {
              _tmpOperatorCode = _cursor.getString(15);
            }
            final String _tmpIkof;
            if (_cursor.isNull(16)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(16);
            }
            final String _tmpJikr;
            if (_cursor.isNull(17)) {
              _tmpJikr = null;
            } else {
              _tmpJikr = _cursor.getString(17);
            }
            final Long _tmpFiscalizedAtEpochMillis;
            if (_cursor.isNull(18)) {
              _tmpFiscalizedAtEpochMillis = null;
            } else {
              _tmpFiscalizedAtEpochMillis = _cursor.getLong(18);
            }
            final String _tmpFiscalIssueDateTime;
            if (_cursor.isNull(19)) {
              _tmpFiscalIssueDateTime = null;
            } else {
              _tmpFiscalIssueDateTime = _cursor.getString(19);
            }
            final String _tmpFiscalErrorMessage;
            if (_cursor.isNull(20)) {
              _tmpFiscalErrorMessage = null;
            } else {
              _tmpFiscalErrorMessage = _cursor.getString(20);
            }
            final Long _tmpCancelledAtEpochMillis;
            if (_cursor.isNull(21)) {
              _tmpCancelledAtEpochMillis = null;
            } else {
              _tmpCancelledAtEpochMillis = _cursor.getLong(21);
            }
            final String _tmpCancelReason;
            if (_cursor.isNull(22)) {
              _tmpCancelReason = null;
            } else {
              _tmpCancelReason = _cursor.getString(22);
            }
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(23);
            final String _tmpCorrectiveMode;
            if (_cursor.isNull(24)) {
              _tmpCorrectiveMode = null;
            } else {
              _tmpCorrectiveMode = _cursor.getString(24);
            }
            final Long _tmpParentInvoiceId;
            if (_cursor.isNull(25)) {
              _tmpParentInvoiceId = null;
            } else {
              _tmpParentInvoiceId = _cursor.getLong(25);
            }
            final String _tmpParentInvoiceIkof;
            if (_cursor.isNull(26)) {
              _tmpParentInvoiceIkof = null;
            } else {
              _tmpParentInvoiceIkof = _cursor.getString(26);
            }
            final String _tmpParentInvoiceIssueDateTime;
            if (_cursor.isNull(27)) {
              _tmpParentInvoiceIssueDateTime = null;
            } else {
              _tmpParentInvoiceIssueDateTime = _cursor.getString(27);
            }
            final String _tmpCorrectiveReason;
            if (_cursor.isNull(28)) {
              _tmpCorrectiveReason = null;
            } else {
              _tmpCorrectiveReason = _cursor.getString(28);
            }
            final Long _tmpCorrectedByInvoiceId;
            if (_cursor.isNull(29)) {
              _tmpCorrectedByInvoiceId = null;
            } else {
              _tmpCorrectedByInvoiceId = _cursor.getLong(29);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(30);
            _tmpIsSynced = _tmp_1 != 0;
            // Each row becomes one entity, with its positional values in the same order as the
            // constructor calls in the other read paths.
            _item = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object stays acquired until this Callable is collected, for the same reason as
      // in observeAll.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every row whose isSynced is 0, in no stated order, since the SQL has no ORDER BY. With
   * no unsynced rows it returns an empty list.
   */
  @Override
  public Object getUnsyncedInvoices(final Continuation<? super List<InvoiceEntity>> $completion) {
    // The explicit column list lets the mapping below read by position 0 to 30, as in the Flow
    // queries.
    final String _sql = "SELECT `invoices`.`id` AS `id`, `invoices`.`invoiceUuid` AS `invoiceUuid`, `invoices`.`number` AS `number`, `invoices`.`createdAtEpochMillis` AS `createdAtEpochMillis`, `invoices`.`status` AS `status`, `invoices`.`totalAmount` AS `totalAmount`, `invoices`.`itemsJson` AS `itemsJson`, `invoices`.`paymentMethod` AS `paymentMethod`, `invoices`.`customerId` AS `customerId`, `invoices`.`customerName` AS `customerName`, `invoices`.`customerPib` AS `customerPib`, `invoices`.`customerAddress` AS `customerAddress`, `invoices`.`customerCity` AS `customerCity`, `invoices`.`customerCountry` AS `customerCountry`, `invoices`.`operatorName` AS `operatorName`, `invoices`.`operatorCode` AS `operatorCode`, `invoices`.`ikof` AS `ikof`, `invoices`.`jikr` AS `jikr`, `invoices`.`fiscalizedAtEpochMillis` AS `fiscalizedAtEpochMillis`, `invoices`.`fiscalIssueDateTime` AS `fiscalIssueDateTime`, `invoices`.`fiscalErrorMessage` AS `fiscalErrorMessage`, `invoices`.`cancelledAtEpochMillis` AS `cancelledAtEpochMillis`, `invoices`.`cancelReason` AS `cancelReason`, `invoices`.`invoiceType` AS `invoiceType`, `invoices`.`correctiveMode` AS `correctiveMode`, `invoices`.`parentInvoiceId` AS `parentInvoiceId`, `invoices`.`parentInvoiceIkof` AS `parentInvoiceIkof`, `invoices`.`parentInvoiceIssueDateTime` AS `parentInvoiceIssueDateTime`, `invoices`.`correctiveReason` AS `correctiveReason`, `invoices`.`correctedByInvoiceId` AS `correctedByInvoiceId`, `invoices`.`isSynced` AS `isSynced` FROM invoices WHERE isSynced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The true argument runs this read on the transaction path, and the Callable also opens its
    // own transaction around the query.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<InvoiceEntity>>() {
      @Override
      @NonNull
      public List<InvoiceEntity> call() throws Exception {
        // The cursor and the pooled query are closed and released in the inner finally, and the
        // outer finally always ends the transaction, even when mapping a row throws.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
          try {
            final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final InvoiceEntity _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(0);
              final String _tmpInvoiceUuid;
              _tmpInvoiceUuid = _cursor.getString(1);
              final long _tmpNumber;
              _tmpNumber = _cursor.getLong(2);
              final long _tmpCreatedAtEpochMillis;
              _tmpCreatedAtEpochMillis = _cursor.getLong(3);
              final InvoiceStatus _tmpStatus;
              final String _tmp;
              _tmp = _cursor.getString(4);
              _tmpStatus = __converters.toStatus(_tmp);
              final double _tmpTotalAmount;
              _tmpTotalAmount = _cursor.getDouble(5);
              final String _tmpItemsJson;
              _tmpItemsJson = _cursor.getString(6);
              final String _tmpPaymentMethod;
              _tmpPaymentMethod = _cursor.getString(7);
              final Long _tmpCustomerId;
              if (_cursor.isNull(8)) {
                _tmpCustomerId = null;
              } else {
                _tmpCustomerId = _cursor.getLong(8);
              }
              final String _tmpCustomerName;
              if (_cursor.isNull(9)) {
                _tmpCustomerName = null;
              } else {
                _tmpCustomerName = _cursor.getString(9);
              }
              final String _tmpCustomerPib;
              if (_cursor.isNull(10)) {
                _tmpCustomerPib = null;
              } else {
                _tmpCustomerPib = _cursor.getString(10);
              }
              final String _tmpCustomerAddress;
              if (_cursor.isNull(11)) {
                _tmpCustomerAddress = null;
              } else {
                _tmpCustomerAddress = _cursor.getString(11);
              }
              final String _tmpCustomerCity;
              if (_cursor.isNull(12)) {
                _tmpCustomerCity = null;
              } else {
                _tmpCustomerCity = _cursor.getString(12);
              }
              final String _tmpCustomerCountry;
              if (_cursor.isNull(13)) {
                _tmpCustomerCountry = null;
              } else {
                _tmpCustomerCountry = _cursor.getString(13);
              }
              final String _tmpOperatorName;
              if (_cursor.isNull(14)) {
                _tmpOperatorName = null;
              } else {
                _tmpOperatorName = _cursor.getString(14);
              }
              final String _tmpOperatorCode;
              if (_cursor.isNull(15)) {
                _tmpOperatorCode = null;
              } else {
                _tmpOperatorCode = _cursor.getString(15);
              }
              final String _tmpIkof;
              if (_cursor.isNull(16)) {
                _tmpIkof = null;
              } else {
                _tmpIkof = _cursor.getString(16);
              }
              final String _tmpJikr;
              if (_cursor.isNull(17)) {
                _tmpJikr = null;
              } else {
                _tmpJikr = _cursor.getString(17);
              }
              final Long _tmpFiscalizedAtEpochMillis;
              if (_cursor.isNull(18)) {
                _tmpFiscalizedAtEpochMillis = null;
              } else {
                _tmpFiscalizedAtEpochMillis = _cursor.getLong(18);
              }
              final String _tmpFiscalIssueDateTime;
              if (_cursor.isNull(19)) {
                _tmpFiscalIssueDateTime = null;
              } else {
                _tmpFiscalIssueDateTime = _cursor.getString(19);
              }
              final String _tmpFiscalErrorMessage;
              if (_cursor.isNull(20)) {
                _tmpFiscalErrorMessage = null;
              } else {
                _tmpFiscalErrorMessage = _cursor.getString(20);
              }
              final Long _tmpCancelledAtEpochMillis;
              if (_cursor.isNull(21)) {
                _tmpCancelledAtEpochMillis = null;
              } else {
                _tmpCancelledAtEpochMillis = _cursor.getLong(21);
              }
              final String _tmpCancelReason;
              if (_cursor.isNull(22)) {
                _tmpCancelReason = null;
              } else {
                _tmpCancelReason = _cursor.getString(22);
              }
              final String _tmpInvoiceType;
              _tmpInvoiceType = _cursor.getString(23);
              final String _tmpCorrectiveMode;
              if (_cursor.isNull(24)) {
                _tmpCorrectiveMode = null;
              } else {
                _tmpCorrectiveMode = _cursor.getString(24);
              }
              final Long _tmpParentInvoiceId;
              if (_cursor.isNull(25)) {
                _tmpParentInvoiceId = null;
              } else {
                _tmpParentInvoiceId = _cursor.getLong(25);
              }
              final String _tmpParentInvoiceIkof;
              if (_cursor.isNull(26)) {
                _tmpParentInvoiceIkof = null;
              } else {
                _tmpParentInvoiceIkof = _cursor.getString(26);
              }
              final String _tmpParentInvoiceIssueDateTime;
              if (_cursor.isNull(27)) {
                _tmpParentInvoiceIssueDateTime = null;
              } else {
                _tmpParentInvoiceIssueDateTime = _cursor.getString(27);
              }
              final String _tmpCorrectiveReason;
              if (_cursor.isNull(28)) {
                _tmpCorrectiveReason = null;
              } else {
                _tmpCorrectiveReason = _cursor.getString(28);
              }
              final Long _tmpCorrectedByInvoiceId;
              if (_cursor.isNull(29)) {
                _tmpCorrectedByInvoiceId = null;
              } else {
                _tmpCorrectedByInvoiceId = _cursor.getLong(29);
              }
              final boolean _tmpIsSynced;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(30);
              _tmpIsSynced = _tmp_1 != 0;
              _item = new InvoiceEntity(_tmpId,_tmpInvoiceUuid,_tmpNumber,_tmpCreatedAtEpochMillis,_tmpStatus,_tmpTotalAmount,_tmpItemsJson,_tmpPaymentMethod,_tmpCustomerId,_tmpCustomerName,_tmpCustomerPib,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpOperatorName,_tmpOperatorCode,_tmpIkof,_tmpJikr,_tmpFiscalizedAtEpochMillis,_tmpFiscalIssueDateTime,_tmpFiscalErrorMessage,_tmpCancelledAtEpochMillis,_tmpCancelReason,_tmpInvoiceType,_tmpCorrectiveMode,_tmpParentInvoiceId,_tmpParentInvoiceIkof,_tmpParentInvoiceIssueDateTime,_tmpCorrectiveReason,_tmpCorrectedByInvoiceId,_tmpIsSynced);
              _result.add(_item);
            }
            // The transaction is marked successful only after every row has been mapped. An
            // exception during mapping skips this line, so endTransaction finishes without
            // committing.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns the highest number among invoices of one type, or null when no row has that type. With
   * CORRECTIVE rows numbered 5 and 7 and another type at 9, asking for CORRECTIVE returns 7.
   */
  @Override
  public Object getLastInvoiceNumberByType(final String invoiceType,
      final Continuation<? super Long> $completion) {
    // The type is matched as exact text, so the caller's string must equal the stored invoiceType.
    final String _sql = "SELECT MAX(number) FROM invoices WHERE invoiceType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The type is bound with bindString and no null branch, so callers must pass a non-null type.
    _statement.bindString(_argIndex, invoiceType);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // A type with no rows makes MAX return NULL, and that becomes a null result instead of
            // 0.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list, so no type converter has to be supplied from outside. The one this
   * class uses, Converters, is created in its own field.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
