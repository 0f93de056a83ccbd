/*
 * Stores and reads per-device sleep records in the SleepDbData table through Room. The constructor
 * builds four reusable statements on the one shared RoomDatabase: an insert that replaces
 * conflicting rows, a delete and an update that both match rows on endTs and btMac, and a shared
 * delete of all of a btMac's rows. Each write method wraps its work in a transaction that commits
 * only once setTransactionSuccessful is reached, so an exception partway through a batch rolls
 * back the whole batch. Each read binds btMac first, runs a single query and rebuilds SleepDbData
 * objects from the cursor, turning NULL spo2 and nap back into null. longSleepCycleListOfDay
 * returns only start, end and duration, as SleepCycle values.
 */
package lib.linktop.nexring.sleep.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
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

@SuppressWarnings("unchecked")
public final class SleepDataDao_Impl implements SleepDataDao {
  /**
   * The one database that every adapter, shared statement and query in this class is bound to; all
   * transactions begin and end on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for both insert overloads; it compiles its SQL on
   * first use.
   */
  private final EntityInsertionAdapter<SleepDbData> __insertionAdapterOfSleepDbData;

  private final EntityDeletionOrUpdateAdapter<SleepDbData> __deletionAdapterOfSleepDbData;

  /**
   * Kept separate from the delete adapter because it needs fifteen bound values where the delete
   * needs two.
   */
  private final EntityDeletionOrUpdateAdapter<SleepDbData> __updateAdapterOfSleepDbData;

  /**
   * Reused by deleteAll; it must be acquired before each run and released afterwards so the
   * compiled statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SleepDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSleepDbData = new EntityInsertionAdapter<SleepDbData>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a new row that collides with an existing row on a uniqueness constraint
        // deletes that row and takes its place, so insert also serves as an upsert.
        return "INSERT OR REPLACE INTO `SleepDbData` (`endTs`,`startTs`,`date`,`btMac`,`duration`,`efficiency`,`hr`,`hrv`,`rr`,`spo2`,`hrDip`,`sleepStages`,`nap`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SleepDbData entity) {
        // Positions 1 to 13 follow the column list of the INSERT in order; moving one bind without
        // moving its column would write the value into the wrong column with no error.
        statement.bindLong(1, entity.getEndTs());
        statement.bindLong(2, entity.getStartTs());
        statement.bindString(3, entity.getDate());
        statement.bindString(4, entity.getBtMac());
        statement.bindLong(5, entity.getDuration());
        statement.bindDouble(6, entity.getEfficiency());
        statement.bindDouble(7, entity.getHr());
        statement.bindDouble(8, entity.getHrv());
        statement.bindDouble(9, entity.getRr());
        // spo2 is a boxed Double here, so a missing reading is stored as SQL NULL rather than as
        // 0.
        if (entity.getSpo2() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getSpo2());
        }
        statement.bindDouble(11, entity.getHrDip());
        statement.bindString(12, entity.getSleepStages());
        // nap is a boxed Integer that is widened to long when bound; null is stored as NULL, which
        // the nap IS NOT 1 filter in longSleepCycleListOfDay still keeps.
        if (entity.getNap() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getNap());
        }
      }
    };
    this.__deletionAdapterOfSleepDbData = new EntityDeletionOrUpdateAdapter<SleepDbData>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rows are matched on their key, endTs and btMac.
        return "DELETE FROM `SleepDbData` WHERE `endTs` = ? AND `btMac` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SleepDbData entity) {
        // Only the two WHERE values are bound, and the entity's other fields are ignored, so a
        // copy with stale measurements still deletes the matching stored row.
        statement.bindLong(1, entity.getEndTs());
        statement.bindString(2, entity.getBtMac());
      }
    };
    this.__updateAdapterOfSleepDbData = new EntityDeletionOrUpdateAdapter<SleepDbData>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // endTs and btMac are both set and matched, bound to the same values at positions 1 and 14
        // and 4 and 15, so an update can never change a row's key. Moving a record to another
        // endTs takes a delete followed by an insert.
        return "UPDATE OR ABORT `SleepDbData` SET `endTs` = ?,`startTs` = ?,`date` = ?,`btMac` = ?,`duration` = ?,`efficiency` = ?,`hr` = ?,`hrv` = ?,`rr` = ?,`spo2` = ?,`hrDip` = ?,`sleepStages` = ?,`nap` = ? WHERE `endTs` = ? AND `btMac` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SleepDbData entity) {
        // Positions 1 to 13 mirror the insert binding exactly; positions 14 and 15 below supply
        // the WHERE clause.
        statement.bindLong(1, entity.getEndTs());
        statement.bindLong(2, entity.getStartTs());
        statement.bindString(3, entity.getDate());
        statement.bindString(4, entity.getBtMac());
        statement.bindLong(5, entity.getDuration());
        statement.bindDouble(6, entity.getEfficiency());
        statement.bindDouble(7, entity.getHr());
        statement.bindDouble(8, entity.getHrv());
        statement.bindDouble(9, entity.getRr());
        if (entity.getSpo2() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getSpo2());
        }
        statement.bindDouble(11, entity.getHrDip());
        statement.bindString(12, entity.getSleepStages());
        if (entity.getNap() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getNap());
        }
        // The WHERE values come from the same entity as the SET values, which is why the matched
        // row is always the one the entity already names.
        statement.bindLong(14, entity.getEndTs());
        statement.bindString(15, entity.getBtMac());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Every row whose btMac equals the bound value is removed, and rows of other devices are
        // left alone.
        final String _query = "DELETE FROM SleepDbData WHERE btMac = ?";
        return _query;
      }
    };
  }

  /**
   * Empty because every column maps directly to a long, double, String or one of their boxed
   * forms.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * The whole array goes into one transaction: if the third of five rows throws, the first two are
   * rolled back when endTransaction runs without the success flag.
   */
  @Override
  public void insert(final SleepDbData[] datas) {
    // Room's guard that this blocking call is not being made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSleepDbData.insert(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same flow as the array overload, but for a single row.
   */
  @Override
  public void insert(final SleepDbData data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSleepDbData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the total of rows removed across all entities; an entity that matches nothing adds 0,
   * and an empty array returns 0.
   */
  @Override
  public int delete(final SleepDbData... datas) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __deletionAdapterOfSleepDbData.handleMultiple(datas);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The row count from handleMultiple is discarded, so an entity that matches no stored row is
   * skipped with no signal to the caller.
   */
  @Override
  public void update(final SleepDbData... datas) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // UPDATE OR ABORT throws on a constraint violation, which skips setTransactionSuccessful and
      // rolls back the earlier updates in the same batch.
      __updateAdapterOfSleepDbData.handleMultiple(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Unlike the adapters, this uses a SharedSQLiteStatement, which is acquired, bound and released
   * on every call.
   */
  @Override
  public void deleteAll(final String btMac) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, btMac);
    try {
      // The transaction sits inside the outer try, so the statement is released at the end even
      // when the delete or the commit throws.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns every row for the device, oldest endTs first, or an empty list when the device has
   * none.
   */
  @Override
  public List<SleepDbData> load(final String btMac) {
    final String _sql = "SELECT * FROM SleepDbData WHERE btMac = ? AND endTs ORDER BY endTs ASC";
    // The query object comes from Room's pool and is sized for one argument; the finally block
    // returns it with release after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    __db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory, and null means the query cannot be
    // cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a missing column throws here
      // instead of yielding wrong values.
      final int _cursorIndexOfEndTs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTs");
      final int _cursorIndexOfStartTs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTs");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfEfficiency = CursorUtil.getColumnIndexOrThrow(_cursor, "efficiency");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfHrDip = CursorUtil.getColumnIndexOrThrow(_cursor, "hrDip");
      final int _cursorIndexOfSleepStages = CursorUtil.getColumnIndexOrThrow(_cursor, "sleepStages");
      final int _cursorIndexOfNap = CursorUtil.getColumnIndexOrThrow(_cursor, "nap");
      // The row count is used only as the initial capacity of the list.
      final List<SleepDbData> _result = new ArrayList<SleepDbData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SleepDbData _item;
        final long _tmpEndTs;
        _tmpEndTs = _cursor.getLong(_cursorIndexOfEndTs);
        final long _tmpStartTs;
        _tmpStartTs = _cursor.getLong(_cursorIndexOfStartTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final double _tmpEfficiency;
        _tmpEfficiency = _cursor.getDouble(_cursorIndexOfEfficiency);
        final double _tmpHr;
        _tmpHr = _cursor.getDouble(_cursorIndexOfHr);
        final double _tmpHrv;
        _tmpHrv = _cursor.getDouble(_cursorIndexOfHrv);
        final double _tmpRr;
        _tmpRr = _cursor.getDouble(_cursorIndexOfRr);
        final Double _tmpSpo2;
        // Cursor.getDouble leaves the handling of NULL to the implementation, so this check is
        // what guarantees that a stored NULL comes back as null rather than as a reading.
        if (_cursor.isNull(_cursorIndexOfSpo2)) {
          _tmpSpo2 = null;
        } else {
          _tmpSpo2 = _cursor.getDouble(_cursorIndexOfSpo2);
        }
        final double _tmpHrDip;
        _tmpHrDip = _cursor.getDouble(_cursorIndexOfHrDip);
        final String _tmpSleepStages;
        _tmpSleepStages = _cursor.getString(_cursorIndexOfSleepStages);
        final Integer _tmpNap;
        // Same NULL check as spo2, so a row saved without a nap value reads back with nap null.
        if (_cursor.isNull(_cursorIndexOfNap)) {
          _tmpNap = null;
        } else {
          _tmpNap = _cursor.getInt(_cursorIndexOfNap);
        }
        // The constructor arguments follow the table's column order; the cursor is read by name,
        // so only this argument order has to match SleepDbData.
        _item = new SleepDbData(_tmpEndTs,_tmpStartTs,_tmpDate,_tmpBtMac,_tmpDuration,_tmpEfficiency,_tmpHr,_tmpHrv,_tmpRr,_tmpSpo2,_tmpHrDip,_tmpSleepStages,_tmpNap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * BETWEEN includes both ends and tests endTs alone: with startTs 1000 and endTs 2000, rows
   * ending at 1000 or 2000 are returned and a row ending at 2001 is not. If startTs is greater
   * than endTs, the list is empty.
   */
  @Override
  public List<SleepDbData> load(final String btMac, final long startTs, final long endTs) {
    // Because only endTs is filtered, a row that began before startTs but ended inside the window
    // is still returned.
    final String _sql = "SELECT * FROM SleepDbData WHERE btMac = ? AND endTs BETWEEN ? and ? ORDER BY endTs ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEndTs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTs");
      final int _cursorIndexOfStartTs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTs");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfEfficiency = CursorUtil.getColumnIndexOrThrow(_cursor, "efficiency");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfHrDip = CursorUtil.getColumnIndexOrThrow(_cursor, "hrDip");
      final int _cursorIndexOfSleepStages = CursorUtil.getColumnIndexOrThrow(_cursor, "sleepStages");
      final int _cursorIndexOfNap = CursorUtil.getColumnIndexOrThrow(_cursor, "nap");
      final List<SleepDbData> _result = new ArrayList<SleepDbData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SleepDbData _item;
        final long _tmpEndTs;
        _tmpEndTs = _cursor.getLong(_cursorIndexOfEndTs);
        final long _tmpStartTs;
        _tmpStartTs = _cursor.getLong(_cursorIndexOfStartTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final double _tmpEfficiency;
        _tmpEfficiency = _cursor.getDouble(_cursorIndexOfEfficiency);
        final double _tmpHr;
        _tmpHr = _cursor.getDouble(_cursorIndexOfHr);
        final double _tmpHrv;
        _tmpHrv = _cursor.getDouble(_cursorIndexOfHrv);
        final double _tmpRr;
        _tmpRr = _cursor.getDouble(_cursorIndexOfRr);
        final Double _tmpSpo2;
        if (_cursor.isNull(_cursorIndexOfSpo2)) {
          _tmpSpo2 = null;
        } else {
          _tmpSpo2 = _cursor.getDouble(_cursorIndexOfSpo2);
        }
        final double _tmpHrDip;
        _tmpHrDip = _cursor.getDouble(_cursorIndexOfHrDip);
        final String _tmpSleepStages;
        _tmpSleepStages = _cursor.getString(_cursorIndexOfSleepStages);
        final Integer _tmpNap;
        if (_cursor.isNull(_cursorIndexOfNap)) {
          _tmpNap = null;
        } else {
          _tmpNap = _cursor.getInt(_cursorIndexOfNap);
        }
        _item = new SleepDbData(_tmpEndTs,_tmpStartTs,_tmpDate,_tmpBtMac,_tmpDuration,_tmpEfficiency,_tmpHr,_tmpHrv,_tmpRr,_tmpSpo2,_tmpHrDip,_tmpSleepStages,_tmpNap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the row with the largest endTs for the device, or null when the device has no rows.
   */
  @Override
  public SleepDbData lastSleepData(final String btMac) {
    // LIMIT 1 after a descending sort means at most one row is read, so moveToFirst below is the
    // only cursor move.
    final String _sql = "SELECT * FROM SleepDbData WHERE btMac = ? ORDER BY endTs DESC limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEndTs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTs");
      final int _cursorIndexOfStartTs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTs");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfEfficiency = CursorUtil.getColumnIndexOrThrow(_cursor, "efficiency");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfHrDip = CursorUtil.getColumnIndexOrThrow(_cursor, "hrDip");
      final int _cursorIndexOfSleepStages = CursorUtil.getColumnIndexOrThrow(_cursor, "sleepStages");
      final int _cursorIndexOfNap = CursorUtil.getColumnIndexOrThrow(_cursor, "nap");
      final SleepDbData _result;
      // moveToFirst returns false on an empty result, which is the case that yields null.
      if (_cursor.moveToFirst()) {
        final long _tmpEndTs;
        _tmpEndTs = _cursor.getLong(_cursorIndexOfEndTs);
        final long _tmpStartTs;
        _tmpStartTs = _cursor.getLong(_cursorIndexOfStartTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final double _tmpEfficiency;
        _tmpEfficiency = _cursor.getDouble(_cursorIndexOfEfficiency);
        final double _tmpHr;
        _tmpHr = _cursor.getDouble(_cursorIndexOfHr);
        final double _tmpHrv;
        _tmpHrv = _cursor.getDouble(_cursorIndexOfHrv);
        final double _tmpRr;
        _tmpRr = _cursor.getDouble(_cursorIndexOfRr);
        final Double _tmpSpo2;
        if (_cursor.isNull(_cursorIndexOfSpo2)) {
          _tmpSpo2 = null;
        } else {
          _tmpSpo2 = _cursor.getDouble(_cursorIndexOfSpo2);
        }
        final double _tmpHrDip;
        _tmpHrDip = _cursor.getDouble(_cursorIndexOfHrDip);
        final String _tmpSleepStages;
        _tmpSleepStages = _cursor.getString(_cursorIndexOfSleepStages);
        final Integer _tmpNap;
        if (_cursor.isNull(_cursorIndexOfNap)) {
          _tmpNap = null;
        } else {
          _tmpNap = _cursor.getInt(_cursorIndexOfNap);
        }
        _result = new SleepDbData(_tmpEndTs,_tmpStartTs,_tmpDate,_tmpBtMac,_tmpDuration,_tmpEfficiency,_tmpHr,_tmpHrv,_tmpRr,_tmpSpo2,_tmpHrDip,_tmpSleepStages,_tmpNap);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Each returned SleepCycle holds just startTs, endTs and duration, in ascending startTs order.
   */
  @Override
  public List<SleepCycle> longSleepCycleListOfDay(final String btMac, final long startTs,
      final long endTs) {
    // `nap IS NOT 1` keeps rows with a NULL nap, stored before nap existed. A sleep that started
    // before the window but ended inside it still counts: with a window of 1000..2000, a row of
    // 800..1500 is returned, while 1500..2500 is not.
    final String _sql = "SELECT startTs, endTs, duration FROM SleepDbData WHERE btMac = ? AND nap IS NOT 1 AND ((startTs >= ? AND endTs <= ?) OR (endTs >= ? AND endTs <= ?)) ORDER BY startTs ASC";
    // Five placeholders: btMac once, then startTs and endTs twice each.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTs);
    _argIndex = 4;
    // startTs and endTs are bound a second time because each appears in both branches of the OR;
    // positions 2 and 4 take startTs, and 3 and 5 take endTs.
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 5;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SELECT names exactly three columns, so they are read by position instead of by name.
      final List<SleepCycle> _result = new ArrayList<SleepCycle>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SleepCycle _item;
        final long _tmpStartTs;
        // Positions 0, 1 and 2 follow the SELECT order startTs, endTs, duration; reordering that
        // list without changing these indexes would swap the values silently.
        _tmpStartTs = _cursor.getLong(0);
        final long _tmpEndTs;
        _tmpEndTs = _cursor.getLong(1);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(2);
        // SleepCycle takes start, end and duration in that order, matching the three values read
        // above.
        _item = new SleepCycle(_tmpStartTs,_tmpEndTs,_tmpDuration);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
