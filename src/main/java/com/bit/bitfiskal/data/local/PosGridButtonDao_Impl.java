/*
 * Stores and reads the buttons of a point-of-sale grid in the pos_grid_buttons table through Room.
 * The three writers go through CoroutinesRoom.execute and wrap their single statement or batch in
 * a transaction, so a failure leaves the table as it was. The three observe methods bind their
 * query once when called and return a Flow that re-runs it whenever Room reports a change to
 * pos_grid_buttons, mapping each row to a PosGridButtonEntity. All methods share the one
 * RoomDatabase given to the constructor, and the prepared statements held in fields are reused
 * across calls through acquire and release.
 */
package com.bit.bitfiskal.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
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
public final class PosGridButtonDao_Impl implements PosGridButtonDao {
  // Database every statement and query here runs against; it also supplies the begin, mark and end
  // transaction calls the writers use.
  private final RoomDatabase db;

  // Builds and binds the INSERT OR REPLACE statement, so a row that conflicts with an existing row
  // on a unique or primary key replaces it instead of failing the batch.
  private final EntityInsertionAdapter<PosGridButtonEntity> insertionAdapter;

  // Cached DELETE for one group; each acquire must be paired with a release so the next call can
  // reuse the compiled statement.
  private final SharedSQLiteStatement deleteByGroupIdStatement;

  // Cached DELETE with no WHERE clause, removing every row of the table.
  private final SharedSQLiteStatement clearStatement;

  public PosGridButtonDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<PosGridButtonEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven placeholders filled in this exact column order by bind below; changing the column
        // list means changing the indices there too.
        return "INSERT OR REPLACE INTO `pos_grid_buttons` (`groupId`,`itemId`,`orderIndex`,`isVisible`,`colorArgb`,`iconName`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PosGridButtonEntity entity) {
        statement.bindLong(1, entity.getGroupId());
        statement.bindLong(2, entity.getItemId());
        statement.bindLong(3, entity.getOrderIndex());
        // SQLite has no boolean type, so visibility is stored as 1 or 0; the readers turn any
        // nonzero value back into true.
        final int _tmp = entity.isVisible() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // colorArgb is a nullable Long, and unboxing a null would throw, so an absent colour is
        // bound as SQL NULL instead.
        if (entity.getColorArgb() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getColorArgb());
        }
        // An absent icon name becomes SQL NULL rather than a string.
        if (entity.getIconName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIconName());
        }
        statement.bindLong(7, entity.getUpdatedAtEpochMillis());
      }
    };
    this.deleteByGroupIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pos_grid_buttons WHERE groupId = ?";
        return _query;
      }
    };
    this.clearStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pos_grid_buttons";
        return _query;
      }
    };
  }

  // Inserts or replaces every button in the list off the calling thread and completes with Unit.
  // The true argument sends the work to Room's transaction executor. An empty list commits a
  // transaction that writes nothing.
  @Override
  public Object insertAll(final List<PosGridButtonEntity> buttons,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction opens before the batch so one commit covers all rows; if insert throws,
        // setTransactionSuccessful is skipped and endTransaction in finally rolls back every row
        // already written.
        db.beginTransaction();
        try {
          insertionAdapter.insert(buttons);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every button row of one group in one transaction; a group with no rows deletes nothing
  // and still completes normally.
  @Override
  public Object deleteByGroupId(final long groupId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens; the outer finally
        // returns it even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = deleteByGroupIdStatement.acquire();
        int _argIndex = 1;
        // groupId fills the only placeholder, at index 1 because SQLite counts parameters from
        // one.
        _stmt.bindLong(_argIndex, groupId);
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
          deleteByGroupIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table in one transaction; any open observe Flow runs its query again afterwards
  // and gets an empty list.
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = clearStatement.acquire();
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
          clearStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the visible buttons of one group sorted by orderIndex, and emits again after each change
  // to the table. Example: rows with orderIndex 2, 0 and 1, where the one at 1 has isVisible 0,
  // come out as the rows at 0 then 2.
  @Override
  public Flow<List<PosGridButtonEntity>> observeButtons(final long groupId) {
    final String _sql = "\n"
            + "        SELECT * FROM pos_grid_buttons\n"
            + "        WHERE groupId = ? AND isVisible = 1\n"
            + "        ORDER BY orderIndex ASC\n"
            + "    ";
    // Acquired and bound once here, outside the Callable, so every re-run of the Flow reuses the
    // same bound groupId; it is only released in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    // false runs the read outside a transaction; the table name array tells Room which table's
    // changes trigger a new query.
    return CoroutinesRoom.createFlow(db, false, new String[] {"pos_grid_buttons"}, new Callable<List<PosGridButtonEntity>>() {
      @Override
      @NonNull
      public List<PosGridButtonEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * fixes no order in the code; a missing
          // column throws instead of silently reading the wrong field.
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfIsVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisible");
          final int _cursorIndexOfColorArgb = CursorUtil.getColumnIndexOrThrow(_cursor, "colorArgb");
          final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "iconName");
          final int _cursorIndexOfUpdatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMillis");
          // getCount sizes the list up front; a group with no matching rows yields an empty list,
          // never null.
          final List<PosGridButtonEntity> _result = new ArrayList<PosGridButtonEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PosGridButtonEntity _item;
            final long _tmpGroupId;
            _tmpGroupId = _cursor.getLong(_cursorIndexOfGroupId);
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final boolean _tmpIsVisible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVisible);
            // Any nonzero stored value reads as visible, matching the 1 or 0 written by bind.
            _tmpIsVisible = _tmp != 0;
            final Long _tmpColorArgb;
            // getLong cannot return null, so the NULL test comes first to keep an unset colour as
            // null rather than a number.
            if (_cursor.isNull(_cursorIndexOfColorArgb)) {
              _tmpColorArgb = null;
            } else {
              _tmpColorArgb = _cursor.getLong(_cursorIndexOfColorArgb);
            }
            final String _tmpIconName;
            if (_cursor.isNull(_cursorIndexOfIconName)) {
              _tmpIconName = null;
            } else {
              _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
            }
            final long _tmpUpdatedAtEpochMillis;
            _tmpUpdatedAtEpochMillis = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMillis);
            _item = new PosGridButtonEntity(_tmpGroupId,_tmpItemId,_tmpOrderIndex,_tmpIsVisible,_tmpColorArgb,_tmpIconName,_tmpUpdatedAtEpochMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or read throws.
          _cursor.close();
        }
      }

      // The Flow may run the query many times and no single run knows it is the last, so the
      // shared query object is released only when this Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same pipeline as observeButtons but the WHERE clause drops the isVisible test, so hidden
  // buttons are included, still sorted by orderIndex.
  @Override
  public Flow<List<PosGridButtonEntity>> observeAllButtonsForGroup(final long groupId) {
    final String _sql = "\n"
            + "        SELECT * FROM pos_grid_buttons\n"
            + "        WHERE groupId = ?\n"
            + "        ORDER BY orderIndex ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    return CoroutinesRoom.createFlow(db, false, new String[] {"pos_grid_buttons"}, new Callable<List<PosGridButtonEntity>>() {
      @Override
      @NonNull
      public List<PosGridButtonEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "orderIndex");
          final int _cursorIndexOfIsVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "isVisible");
          final int _cursorIndexOfColorArgb = CursorUtil.getColumnIndexOrThrow(_cursor, "colorArgb");
          final int _cursorIndexOfIconName = CursorUtil.getColumnIndexOrThrow(_cursor, "iconName");
          final int _cursorIndexOfUpdatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtEpochMillis");
          // One PosGridButtonEntity per row, in the order the query returned them.
          final List<PosGridButtonEntity> _result = new ArrayList<PosGridButtonEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PosGridButtonEntity _item;
            final long _tmpGroupId;
            _tmpGroupId = _cursor.getLong(_cursorIndexOfGroupId);
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(_cursorIndexOfOrderIndex);
            final boolean _tmpIsVisible;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVisible);
            _tmpIsVisible = _tmp != 0;
            final Long _tmpColorArgb;
            if (_cursor.isNull(_cursorIndexOfColorArgb)) {
              _tmpColorArgb = null;
            } else {
              _tmpColorArgb = _cursor.getLong(_cursorIndexOfColorArgb);
            }
            final String _tmpIconName;
            if (_cursor.isNull(_cursorIndexOfIconName)) {
              _tmpIconName = null;
            } else {
              _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
            }
            final long _tmpUpdatedAtEpochMillis;
            _tmpUpdatedAtEpochMillis = _cursor.getLong(_cursorIndexOfUpdatedAtEpochMillis);
            _item = new PosGridButtonEntity(_tmpGroupId,_tmpItemId,_tmpOrderIndex,_tmpIsVisible,_tmpColorArgb,_tmpIconName,_tmpUpdatedAtEpochMillis);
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

  // Emits every button of every group, sorted by groupId and then by orderIndex within a group.
  // Example: rows (2,0), (1,1), (1,0) as (groupId, orderIndex) come out as (1,0), (1,1), (2,0).
  @Override
  public Flow<List<PosGridButtonEntity>> observeAllButtons() {
    final String _sql = "\n"
            + "        SELECT `pos_grid_buttons`.`groupId` AS `groupId`, `pos_grid_buttons`.`itemId` AS `itemId`, `pos_grid_buttons`.`orderIndex` AS `orderIndex`, `pos_grid_buttons`.`isVisible` AS `isVisible`, `pos_grid_buttons`.`colorArgb` AS `colorArgb`, `pos_grid_buttons`.`iconName` AS `iconName`, `pos_grid_buttons`.`updatedAtEpochMillis` AS `updatedAtEpochMillis` FROM pos_grid_buttons\n"
            + "        ORDER BY groupId ASC, orderIndex ASC\n"
            + "    ";
    // The query has no placeholders, so the argument count is zero and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"pos_grid_buttons"}, new Callable<List<PosGridButtonEntity>>() {
      @Override
      @NonNull
      public List<PosGridButtonEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<PosGridButtonEntity> _result = new ArrayList<PosGridButtonEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PosGridButtonEntity _item;
            final long _tmpGroupId;
            // Columns are read by position because the SELECT lists them explicitly, 0 as groupId
            // through 6 as updatedAtEpochMillis; reordering that list means changing these
            // indices.
            _tmpGroupId = _cursor.getLong(0);
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(1);
            final int _tmpOrderIndex;
            _tmpOrderIndex = _cursor.getInt(2);
            final boolean _tmpIsVisible;
            final int _tmp;
            _tmp = _cursor.getInt(3);
            _tmpIsVisible = _tmp != 0;
            final Long _tmpColorArgb;
            // Positions 4 and 5 get the same NULL guards as the name-based readers.
            if (_cursor.isNull(4)) {
              _tmpColorArgb = null;
            } else {
              _tmpColorArgb = _cursor.getLong(4);
            }
            final String _tmpIconName;
            if (_cursor.isNull(5)) {
              _tmpIconName = null;
            } else {
              _tmpIconName = _cursor.getString(5);
            }
            final long _tmpUpdatedAtEpochMillis;
            _tmpUpdatedAtEpochMillis = _cursor.getLong(6);
            _item = new PosGridButtonEntity(_tmpGroupId,_tmpItemId,_tmpOrderIndex,_tmpIsVisible,_tmpColorArgb,_tmpIconName,_tmpUpdatedAtEpochMillis);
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

  // Every column bound or read here is a long, int or string, so no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
