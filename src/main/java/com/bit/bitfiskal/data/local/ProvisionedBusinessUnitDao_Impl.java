/*
 * Stores provisioned business units in the provisioned_business_units table and reads them back,
 * including the unit flagged both primary and active. Each writer runs its statement or batch
 * inside a transaction through CoroutinesRoom.execute, while replacePrimary runs the interface's
 * default body inside withTransaction so all of its database work commits or rolls back together.
 * observeAll returns a Flow that re-queries on every change to the table, whereas
 * getPrimaryActiveBusinessUnit reads once and can be cancelled. The constructor's RoomDatabase and
 * the reusable statements in fields are shared by all methods.
 */
package com.bit.bitfiskal.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionedBusinessUnitDao_Impl implements ProvisionedBusinessUnitDao {
  private final RoomDatabase db;

  // INSERT OR REPLACE, so a row that conflicts with an existing row on a unique or primary key
  // overwrites it.
  private final EntityInsertionAdapter<ProvisionedBusinessUnitEntity> insertionAdapter;

  // Deletes every unit; no WHERE clause.
  private final SharedSQLiteStatement clearAllStatement;

  // Sets isPrimary to 0 on every row at once.
  private final SharedSQLiteStatement clearPrimaryStatement;

  // Sets isPrimary to 1 on the row with the bound id only; an unknown id changes no row.
  private final SharedSQLiteStatement setPrimaryStatement;

  public ProvisionedBusinessUnitDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<ProvisionedBusinessUnitEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight placeholders filled in this column order by bind below.
        return "INSERT OR REPLACE INTO `provisioned_business_units` (`id`,`unitName`,`unitCode`,`address`,`city`,`isActive`,`isPrimary`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProvisionedBusinessUnitEntity entity) {
        statement.bindLong(1, entity.getId());
        // unitName and unitCode are bound without a null branch, unlike address and city, which
        // become SQL NULL when absent.
        statement.bindString(2, entity.getUnitName());
        statement.bindString(3, entity.getUnitCode());
        if (entity.getAddress() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAddress());
        }
        if (entity.getCity() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCity());
        }
        // Both flags are stored as 1 or 0, since SQLite has no boolean type.
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.isPrimary() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getUpdatedAtEpochMillis());
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM provisioned_business_units";
        return _query;
      }
    };
    this.clearPrimaryStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE provisioned_business_units SET isPrimary = 0";
        return _query;
      }
    };
    this.setPrimaryStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE provisioned_business_units SET isPrimary = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  // Writes the whole list in one transaction; if any row throws, endTransaction runs without
  // setTransactionSuccessful and every row of the batch is rolled back.
  @Override
  public Object insertAll(final List<ProvisionedBusinessUnitEntity> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object replacePrimary(final long id, final Continuation<? super Unit> $completion) {
    // Passes this DAO to the interface's default replacePrimary and runs that body inside
    // withTransaction, so every statement it issues through this DAO joins one transaction.
    return RoomDatabaseKt.withTransaction(db, (__cont) -> ProvisionedBusinessUnitDao.DefaultImpls.replacePrimary(ProvisionedBusinessUnitDao_Impl.this, id, __cont), $completion);
  }

  // Deletes every unit in one transaction; any observeAll Flow then emits an empty list.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearAllStatement.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          clearAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Unflags every unit; getPrimaryActiveBusinessUnit returns null afterwards until some row is
  // flagged again.
  @Override
  public Object clearPrimary(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearPrimaryStatement.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          clearPrimaryStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Only the given row changes; other rows keep their isPrimary value. Example: with units 1 and 2
  // where 1 is primary, setPrimary(2) leaves both at 1 unless clearPrimary ran first.
  @Override
  public Object setPrimary(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired and bound before the transaction; the outer finally releases it even when the
        // update or commit throws.
        final SupportSQLiteStatement _stmt = setPrimaryStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          setPrimaryStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits all units sorted by unitName ascending, and again after each change to the table; an
  // empty table gives an empty list.
  @Override
  public Flow<List<ProvisionedBusinessUnitEntity>> observeAll() {
    final String _sql = "SELECT `provisioned_business_units`.`id` AS `id`, `provisioned_business_units`.`unitName` AS `unitName`, `provisioned_business_units`.`unitCode` AS `unitCode`, `provisioned_business_units`.`address` AS `address`, `provisioned_business_units`.`city` AS `city`, `provisioned_business_units`.`isActive` AS `isActive`, `provisioned_business_units`.`isPrimary` AS `isPrimary`, `provisioned_business_units`.`updatedAtEpochMillis` AS `updatedAtEpochMillis` FROM provisioned_business_units ORDER BY unitName ASC";
    // Acquired once and released in finalize, not after each run, because the Flow re-runs it on
    // every change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"provisioned_business_units"}, new Callable<List<ProvisionedBusinessUnitEntity>>() {
      @Override
      @NonNull
      public List<ProvisionedBusinessUnitEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<ProvisionedBusinessUnitEntity> _result = new ArrayList<ProvisionedBusinessUnitEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProvisionedBusinessUnitEntity _item;
            final long _tmpId;
            // Positions follow the explicit SELECT list: 0 id, 1 unitName, 2 unitCode, 3 address,
            // 4 city, 5 isActive, 6 isPrimary, 7 updatedAtEpochMillis.
            _tmpId = _cursor.getLong(0);
            final String _tmpUnitName;
            _tmpUnitName = _cursor.getString(1);
            final String _tmpUnitCode;
            _tmpUnitCode = _cursor.getString(2);
            final String _tmpAddress;
            // Address and city may be NULL, so each is tested before reading; getString would not
            // keep an absent value distinct.
            if (_cursor.isNull(3)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(3);
            }
            final String _tmpCity;
            if (_cursor.isNull(4)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(4);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(5);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(6);
            _tmpIsPrimary = _tmp_1 != 0;
            final long _tmpUpdatedAtEpochMillis;
            _tmpUpdatedAtEpochMillis = _cursor.getLong(7);
            _item = new ProvisionedBusinessUnitEntity(_tmpId,_tmpUnitName,_tmpUnitCode,_tmpAddress,_tmpCity,_tmpIsActive,_tmpIsPrimary,_tmpUpdatedAtEpochMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads one unit flagged both primary and active, or null when none matches; a one-shot read,
  // not observed. If several rows match, LIMIT 1 without ORDER BY leaves the choice to SQLite.
  @Override
  public Object getPrimaryActiveBusinessUnit(
      final Continuation<? super ProvisionedBusinessUnitEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT `provisioned_business_units`.`id` AS `id`, `provisioned_business_units`.`unitName` AS `unitName`, `provisioned_business_units`.`unitCode` AS `unitCode`, `provisioned_business_units`.`address` AS `address`, `provisioned_business_units`.`city` AS `city`, `provisioned_business_units`.`isActive` AS `isActive`, `provisioned_business_units`.`isPrimary` AS `isPrimary`, `provisioned_business_units`.`updatedAtEpochMillis` AS `updatedAtEpochMillis` \n"
            + "        FROM provisioned_business_units\n"
            + "        WHERE isPrimary = 1 AND isActive = 1\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read, with no transaction executor.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<ProvisionedBusinessUnitEntity>() {
      @Override
      @Nullable
      public ProvisionedBusinessUnitEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, _cancellationSignal);
        try {
          final ProvisionedBusinessUnitEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null result below.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(0);
            final String _tmpUnitName;
            _tmpUnitName = _cursor.getString(1);
            final String _tmpUnitCode;
            _tmpUnitCode = _cursor.getString(2);
            final String _tmpAddress;
            if (_cursor.isNull(3)) {
              _tmpAddress = null;
            } else {
              _tmpAddress = _cursor.getString(3);
            }
            final String _tmpCity;
            if (_cursor.isNull(4)) {
              _tmpCity = null;
            } else {
              _tmpCity = _cursor.getString(4);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(5);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(6);
            _tmpIsPrimary = _tmp_1 != 0;
            final long _tmpUpdatedAtEpochMillis;
            _tmpUpdatedAtEpochMillis = _cursor.getLong(7);
            _result = new ProvisionedBusinessUnitEntity(_tmpId,_tmpUnitName,_tmpUnitCode,_tmpAddress,_tmpCity,_tmpIsActive,_tmpIsPrimary,_tmpUpdatedAtEpochMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow readers, this query runs exactly once, so it is released here right
          // after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column bound or read here is a long, int or string, so no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
