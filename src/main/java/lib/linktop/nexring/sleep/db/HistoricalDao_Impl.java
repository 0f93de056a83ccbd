/*
 * Stores and queries per-device sensor samples in a SQLite table named Historical through the Room
 * library, keyed by timestamp ts and device address btMac. Writes go through three entity adapters
 * and one shared statement, all built once in the constructor, and each write runs inside a
 * transaction on the shared database handle. Reads bind their arguments into a pooled query, run
 * it, map each cursor row into Historical, IntData, DoubleData, WorkoutData, HealthData or
 * Statistics objects, and always close the cursor and release the query in a finally block. Most
 * reads skip rows whose batteryStatus is 1 or whose worn is 0, keep rows where those columns are
 * NULL, and take an inclusive ts range.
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

import com.smartsleep.sleepstaging.HealthData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.linktop.nexring.api.DoubleData;
import lib.linktop.nexring.api.IntData;
import lib.linktop.nexring.api.Statistics;
import lib.linktop.nexring.api.WorkoutData;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoricalDao_Impl implements HistoricalDao {
  // Database handle shared by every method: it opens and ends the write transactions, and every
  // read query runs against it.
  private final RoomDatabase __db;

  // Writes all 16 columns with INSERT OR REPLACE, so inserting a sample whose ts and btMac already
  // exist overwrites the stored row instead of failing on the key.
  private final EntityInsertionAdapter<Historical> __insertionAdapterOfHistorical;

  // Deletes by the (ts, btMac) key alone; every other field of the entity passed in is ignored, so
  // a stale copy of a row still deletes the current one.
  private final EntityDeletionOrUpdateAdapter<Historical> __deletionAdapterOfHistorical;

  // Rewrites every column of the row whose ts and btMac match the entity, using the same 16-slot
  // binding as the insert adapter plus two key slots.
  private final EntityDeletionOrUpdateAdapter<Historical> __updateAdapterOfHistorical;

  // One compiled DELETE reused across calls; deleteAll must acquire it, bind, execute and release
  // it in that order so the next caller gets it back in a usable state.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the three adapters and the shared statement once, each tied to the same database, so
  // every later call reuses them instead of recompiling SQL.
  public HistoricalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistorical = new EntityInsertionAdapter<Historical>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Column order here must match the 1-based slots in bind below: slot 6 is rawHr, slot 10
        // skinTc and slots 11 to 16 the nullable integer columns rr, workout, uuid, batteryLevel,
        // batteryStatus and worn.
        return "INSERT OR REPLACE INTO `Historical` (`ts`,`date`,`btMac`,`motion`,`hr`,`rawHr`,`hrv`,`spo2`,`steps`,`skinTc`,`rr`,`workout`,`uuid`,`batteryLevel`,`batteryStatus`,`worn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Historical entity) {
        // ts, date, btMac, motion, hr, hrv, spo2, steps and skinTc are bound with no null branch,
        // so the entity must carry values for them; only the later fields have a NULL path.
        statement.bindLong(1, entity.getTs());
        statement.bindString(2, entity.getDate());
        statement.bindString(3, entity.getBtMac());
        statement.bindLong(4, entity.getMotion());
        statement.bindLong(5, entity.getHr());
        // A null rawHr is stored as SQL NULL, and every read maps that NULL back to null through
        // an isNull check.
        if (entity.getRawHr() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRawHr());
        }
        statement.bindLong(7, entity.getHrv());
        statement.bindLong(8, entity.getSpo2());
        statement.bindLong(9, entity.getSteps());
        statement.bindDouble(10, entity.getSkinTc());
        // The null check comes before bindLong because these are boxed Integer fields; unboxing a
        // null to pass it to bindLong would throw a NullPointerException.
        if (entity.getRr() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getRr());
        }
        if (entity.getWorkout() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getWorkout());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getUuid());
        }
        if (entity.getBatteryLevel() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getBatteryLevel());
        }
        // A NULL batteryStatus passes every "batteryStatus IS NOT 1" filter below, so only the
        // exact value 1 makes a row disappear from the filtered reads.
        if (entity.getBatteryStatus() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getBatteryStatus());
        }
        // A NULL worn passes every "worn IS NOT 0" filter below, so a sample stored without a wear
        // value is treated the same as a worn one.
        if (entity.getWorn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getWorn());
        }
      }
    };
    this.__deletionAdapterOfHistorical = new EntityDeletionOrUpdateAdapter<Historical>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows are matched by their key, ts and btMac.
        return "DELETE FROM `Historical` WHERE `ts` = ? AND `btMac` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Historical entity) {
        // Slot order follows the WHERE clause: ts in slot 1, btMac in slot 2.
        statement.bindLong(1, entity.getTs());
        statement.bindString(2, entity.getBtMac());
      }
    };
    this.__updateAdapterOfHistorical = new EntityDeletionOrUpdateAdapter<Historical>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement and throw; because update
        // wraps the batch in one transaction, the throw skips setTransactionSuccessful and the
        // whole batch rolls back.
        return "UPDATE OR ABORT `Historical` SET `ts` = ?,`date` = ?,`btMac` = ?,`motion` = ?,`hr` = ?,`rawHr` = ?,`hrv` = ?,`spo2` = ?,`steps` = ?,`skinTc` = ?,`rr` = ?,`workout` = ?,`uuid` = ?,`batteryLevel` = ?,`batteryStatus` = ?,`worn` = ? WHERE `ts` = ? AND `btMac` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Historical entity) {
        // Slots 1 to 16 repeat the insert adapter's binding exactly, so adding or reordering a
        // column means changing both adapters and both column lists together.
        statement.bindLong(1, entity.getTs());
        statement.bindString(2, entity.getDate());
        statement.bindString(3, entity.getBtMac());
        statement.bindLong(4, entity.getMotion());
        statement.bindLong(5, entity.getHr());
        if (entity.getRawHr() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRawHr());
        }
        statement.bindLong(7, entity.getHrv());
        statement.bindLong(8, entity.getSpo2());
        statement.bindLong(9, entity.getSteps());
        statement.bindDouble(10, entity.getSkinTc());
        if (entity.getRr() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getRr());
        }
        if (entity.getWorkout() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getWorkout());
        }
        if (entity.getUuid() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getUuid());
        }
        if (entity.getBatteryLevel() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getBatteryLevel());
        }
        if (entity.getBatteryStatus() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getBatteryStatus());
        }
        if (entity.getWorn() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getWorn());
        }
        // Slots 17 and 18 are the WHERE key. Slots 1 and 3 bind the same values, so an update
        // never changes the key. An entity whose key has no row updates nothing and raises no error.
        statement.bindLong(17, entity.getTs());
        statement.bindString(18, entity.getBtMac());
      }
    };
    // Used only by deleteAll; its single placeholder is the device address.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row for one device regardless of ts; a btMac with no rows deletes nothing
        // and raises no error.
        final String _query = "DELETE FROM Historical WHERE btMac = ?";
        return _query;
      }
    };
  }

  // Empty because every column maps to a long, int, boxed Integer, double or String, so no type
  // converters are needed to read or write the entity.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Inserts the whole array as one unit: if any row throws, setTransactionSuccessful is skipped,
  // endTransaction rolls back, and none of the batch stays stored.
  @Override
  public void insert(final Historical[] items) {
    // Room's check that this blocking call is not made from inside a suspending transaction; every
    // method here performs it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistorical.insert(items);
      // Must run before endTransaction in the finally; without it the transaction ends
      // unsuccessful and the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction pattern for a single row; with INSERT OR REPLACE a sample whose ts and btMac
  // already exist replaces the stored one.
  @Override
  public void insert(final Historical item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistorical.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows removed. Example: passing three entities of which one has no stored
  // row returns 2, since a key with no row adds 0 to the total.
  @Override
  public int delete(final Historical... items) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per entity and sums the affected-row counts into the
      // returned total.
      _total +=__deletionAdapterOfHistorical.handleMultiple(items);
      __db.setTransactionSuccessful();
      // Returning inside try still runs the finally, so the transaction is committed before the
      // caller receives the count.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each entity in turn inside one transaction and returns nothing, so callers cannot tell
  // how many entities matched a stored row.
  @Override
  public void update(final Historical... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfHistorical.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wipes all samples of one device inside a transaction, reusing the shared prepared statement
  // rather than compiling a new one.
  @Override
  public void deleteAll(final String btMac) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; the outer finally releases it whether the
    // delete commits or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, btMac);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the count of deleted rows, which this method discards.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns full rows for one device strictly after startTs, oldest first, with no wear or
  // charging filter. Example: rows at ts 100, 200 and 300 with startTs 200 yield only the row at
  // 300.
  @Override
  public List<Historical> load(final String btMac, final long startTs) {
    final String _sql = "SELECT * FROM Historical WHERE btMac = ? AND ts > ? ORDER BY ts ASC";
    // Pooled query object sized for two arguments; it has to be released in the finally so the
    // pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTs);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread with no cancellation signal; the cursor it returns is
    // closed in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name once, before the loop, and throw if the result lacks
      // a column, so renaming a column in the table breaks this read at once.
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfMotion = CursorUtil.getColumnIndexOrThrow(_cursor, "motion");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfRawHr = CursorUtil.getColumnIndexOrThrow(_cursor, "rawHr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSkinTc = CursorUtil.getColumnIndexOrThrow(_cursor, "skinTc");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfWorkout = CursorUtil.getColumnIndexOrThrow(_cursor, "workout");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfBatteryStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryStatus");
      final int _cursorIndexOfWorn = CursorUtil.getColumnIndexOrThrow(_cursor, "worn");
      // Pre-sizes the list to the row count; a query with no matching rows returns an empty list,
      // never null.
      final List<Historical> _result = new ArrayList<Historical>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Historical _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final int _tmpMotion;
        _tmpMotion = _cursor.getInt(_cursorIndexOfMotion);
        final int _tmpHr;
        _tmpHr = _cursor.getInt(_cursorIndexOfHr);
        final String _tmpRawHr;
        // A NULL in a nullable column becomes null in the entity, the mirror of the NULL binding
        // in the adapters.
        if (_cursor.isNull(_cursorIndexOfRawHr)) {
          _tmpRawHr = null;
        } else {
          _tmpRawHr = _cursor.getString(_cursorIndexOfRawHr);
        }
        final int _tmpHrv;
        _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
        final int _tmpSpo2;
        _tmpSpo2 = _cursor.getInt(_cursorIndexOfSpo2);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final double _tmpSkinTc;
        _tmpSkinTc = _cursor.getDouble(_cursorIndexOfSkinTc);
        final Integer _tmpRr;
        if (_cursor.isNull(_cursorIndexOfRr)) {
          _tmpRr = null;
        } else {
          _tmpRr = _cursor.getInt(_cursorIndexOfRr);
        }
        final Integer _tmpWorkout;
        if (_cursor.isNull(_cursorIndexOfWorkout)) {
          _tmpWorkout = null;
        } else {
          _tmpWorkout = _cursor.getInt(_cursorIndexOfWorkout);
        }
        final Integer _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getInt(_cursorIndexOfUuid);
        }
        final Integer _tmpBatteryLevel;
        if (_cursor.isNull(_cursorIndexOfBatteryLevel)) {
          _tmpBatteryLevel = null;
        } else {
          _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        }
        final Integer _tmpBatteryStatus;
        if (_cursor.isNull(_cursorIndexOfBatteryStatus)) {
          _tmpBatteryStatus = null;
        } else {
          _tmpBatteryStatus = _cursor.getInt(_cursorIndexOfBatteryStatus);
        }
        final Integer _tmpWorn;
        if (_cursor.isNull(_cursorIndexOfWorn)) {
          _tmpWorn = null;
        } else {
          _tmpWorn = _cursor.getInt(_cursorIndexOfWorn);
        }
        // Arguments follow the table's column order; a reordered Historical constructor would swap
        // same-typed values such as hrv and spo2 without any error.
        _item = new Historical(_tmpTs,_tmpDate,_tmpBtMac,_tmpMotion,_tmpHr,_tmpRawHr,_tmpHrv,_tmpSpo2,_tmpSteps,_tmpSkinTc,_tmpRr,_tmpWorkout,_tmpUuid,_tmpBatteryLevel,_tmpBatteryStatus,_tmpWorn);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even if mapping throws; after release the
      // query object belongs to the pool again and must not be touched.
      _cursor.close();
      _statement.release();
    }
  }

  // Both bounds are inclusive here, unlike the two-argument load whose lower bound is exclusive.
  // Example: startTs 100 and endTs 300 return the rows at 100, 200 and 300.
  @Override
  public List<Historical> load(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT * FROM Historical WHERE btMac = ? AND ts >= ? AND ts <= ?  ORDER BY ts ASC";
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
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfMotion = CursorUtil.getColumnIndexOrThrow(_cursor, "motion");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfRawHr = CursorUtil.getColumnIndexOrThrow(_cursor, "rawHr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSkinTc = CursorUtil.getColumnIndexOrThrow(_cursor, "skinTc");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfWorkout = CursorUtil.getColumnIndexOrThrow(_cursor, "workout");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfBatteryStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryStatus");
      final int _cursorIndexOfWorn = CursorUtil.getColumnIndexOrThrow(_cursor, "worn");
      final List<Historical> _result = new ArrayList<Historical>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Historical _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final int _tmpMotion;
        _tmpMotion = _cursor.getInt(_cursorIndexOfMotion);
        final int _tmpHr;
        _tmpHr = _cursor.getInt(_cursorIndexOfHr);
        final String _tmpRawHr;
        if (_cursor.isNull(_cursorIndexOfRawHr)) {
          _tmpRawHr = null;
        } else {
          _tmpRawHr = _cursor.getString(_cursorIndexOfRawHr);
        }
        final int _tmpHrv;
        _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
        final int _tmpSpo2;
        _tmpSpo2 = _cursor.getInt(_cursorIndexOfSpo2);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final double _tmpSkinTc;
        _tmpSkinTc = _cursor.getDouble(_cursorIndexOfSkinTc);
        final Integer _tmpRr;
        if (_cursor.isNull(_cursorIndexOfRr)) {
          _tmpRr = null;
        } else {
          _tmpRr = _cursor.getInt(_cursorIndexOfRr);
        }
        final Integer _tmpWorkout;
        if (_cursor.isNull(_cursorIndexOfWorkout)) {
          _tmpWorkout = null;
        } else {
          _tmpWorkout = _cursor.getInt(_cursorIndexOfWorkout);
        }
        final Integer _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getInt(_cursorIndexOfUuid);
        }
        final Integer _tmpBatteryLevel;
        if (_cursor.isNull(_cursorIndexOfBatteryLevel)) {
          _tmpBatteryLevel = null;
        } else {
          _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        }
        final Integer _tmpBatteryStatus;
        if (_cursor.isNull(_cursorIndexOfBatteryStatus)) {
          _tmpBatteryStatus = null;
        } else {
          _tmpBatteryStatus = _cursor.getInt(_cursorIndexOfBatteryStatus);
        }
        final Integer _tmpWorn;
        if (_cursor.isNull(_cursorIndexOfWorn)) {
          _tmpWorn = null;
        } else {
          _tmpWorn = _cursor.getInt(_cursorIndexOfWorn);
        }
        _item = new Historical(_tmpTs,_tmpDate,_tmpBtMac,_tmpMotion,_tmpHr,_tmpRawHr,_tmpHrv,_tmpSpo2,_tmpSteps,_tmpSkinTc,_tmpRr,_tmpWorkout,_tmpUuid,_tmpBatteryLevel,_tmpBatteryStatus,_tmpWorn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same inclusive range as the three-argument load, but drops rows with worn 0 or batteryStatus
  // 1; IS NOT treats NULL as a comparable value, so NULL in either column keeps the row. Example:
  // worn values 1, 0 and NULL keep the first and third rows.
  @Override
  public List<Historical> loadForWorn(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT * FROM Historical WHERE btMac = ? AND ts >= ? AND ts <= ? AND worn IS NOT 0 AND batteryStatus is NOT 1 ORDER BY ts ASC";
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
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfBtMac = CursorUtil.getColumnIndexOrThrow(_cursor, "btMac");
      final int _cursorIndexOfMotion = CursorUtil.getColumnIndexOrThrow(_cursor, "motion");
      final int _cursorIndexOfHr = CursorUtil.getColumnIndexOrThrow(_cursor, "hr");
      final int _cursorIndexOfRawHr = CursorUtil.getColumnIndexOrThrow(_cursor, "rawHr");
      final int _cursorIndexOfHrv = CursorUtil.getColumnIndexOrThrow(_cursor, "hrv");
      final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "steps");
      final int _cursorIndexOfSkinTc = CursorUtil.getColumnIndexOrThrow(_cursor, "skinTc");
      final int _cursorIndexOfRr = CursorUtil.getColumnIndexOrThrow(_cursor, "rr");
      final int _cursorIndexOfWorkout = CursorUtil.getColumnIndexOrThrow(_cursor, "workout");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryLevel");
      final int _cursorIndexOfBatteryStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryStatus");
      final int _cursorIndexOfWorn = CursorUtil.getColumnIndexOrThrow(_cursor, "worn");
      final List<Historical> _result = new ArrayList<Historical>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Historical _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpBtMac;
        _tmpBtMac = _cursor.getString(_cursorIndexOfBtMac);
        final int _tmpMotion;
        _tmpMotion = _cursor.getInt(_cursorIndexOfMotion);
        final int _tmpHr;
        _tmpHr = _cursor.getInt(_cursorIndexOfHr);
        final String _tmpRawHr;
        if (_cursor.isNull(_cursorIndexOfRawHr)) {
          _tmpRawHr = null;
        } else {
          _tmpRawHr = _cursor.getString(_cursorIndexOfRawHr);
        }
        final int _tmpHrv;
        _tmpHrv = _cursor.getInt(_cursorIndexOfHrv);
        final int _tmpSpo2;
        _tmpSpo2 = _cursor.getInt(_cursorIndexOfSpo2);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final double _tmpSkinTc;
        _tmpSkinTc = _cursor.getDouble(_cursorIndexOfSkinTc);
        final Integer _tmpRr;
        if (_cursor.isNull(_cursorIndexOfRr)) {
          _tmpRr = null;
        } else {
          _tmpRr = _cursor.getInt(_cursorIndexOfRr);
        }
        final Integer _tmpWorkout;
        if (_cursor.isNull(_cursorIndexOfWorkout)) {
          _tmpWorkout = null;
        } else {
          _tmpWorkout = _cursor.getInt(_cursorIndexOfWorkout);
        }
        final Integer _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getInt(_cursorIndexOfUuid);
        }
        final Integer _tmpBatteryLevel;
        if (_cursor.isNull(_cursorIndexOfBatteryLevel)) {
          _tmpBatteryLevel = null;
        } else {
          _tmpBatteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        }
        final Integer _tmpBatteryStatus;
        if (_cursor.isNull(_cursorIndexOfBatteryStatus)) {
          _tmpBatteryStatus = null;
        } else {
          _tmpBatteryStatus = _cursor.getInt(_cursorIndexOfBatteryStatus);
        }
        final Integer _tmpWorn;
        if (_cursor.isNull(_cursorIndexOfWorn)) {
          _tmpWorn = null;
        } else {
          _tmpWorn = _cursor.getInt(_cursorIndexOfWorn);
        }
        _item = new Historical(_tmpTs,_tmpDate,_tmpBtMac,_tmpMotion,_tmpHr,_tmpRawHr,_tmpHrv,_tmpSpo2,_tmpSteps,_tmpSkinTc,_tmpRr,_tmpWorkout,_tmpUuid,_tmpBatteryLevel,_tmpBatteryStatus,_tmpWorn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the earliest ts stored for the device, or null when the device has no rows.
  @Override
  public Long firstTs(final String btMac) {
    final String _sql = "SELECT min(ts) FROM Historical WHERE btMac = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // min() without GROUP BY always yields one row, so for a device with no samples it is the
      // isNull check, not moveToFirst, that produces the null result.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns ts and hr pairs with hr from minHr to 175 inclusive, from rows that are worn and not
  // charging in the inclusive range, oldest first. Example: minHr 40 with hr values 38, 60 and 180
  // keeps only 60.
  @Override
  public List<IntData> loadHrData(final String btMac, final long startTs, final long endTs,
      final int minHr) {
    // The upper hr bound 175 is fixed in the SQL; only the lower bound comes from the caller.
    final String _sql = "SELECT ts, hr AS value FROM Historical WHERE btMac = ? AND hr >= ? AND hr <= 175 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    // minHr fills slot 2 because its placeholder precedes the two ts placeholders in the SQL.
    _statement.bindLong(_argIndex, minHr);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        // Values are read by position, so ts and the hr column must stay first and second in the
        // SELECT list.
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Keeps only rows whose workout equals 1, so rows with NULL workout are excluded, and hr from 70
  // to 182 inclusive. Example: workout rows with hr 69, 70 and 182 keep 70 and 182.
  @Override
  public List<WorkoutData> loadWorkoutData(final String btMac, final long startTs,
      final long endTs) {
    // The workout flag and the 70 to 182 window are fixed in the SQL; the caller supplies only the
    // device and the ts range.
    final String _sql = "SELECT ts, hr, steps FROM Historical WHERE btMac = ? AND workout == 1 AND hr BETWEEN 70 and 182 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<WorkoutData> _result = new ArrayList<WorkoutData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WorkoutData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpHr;
        _tmpHr = _cursor.getInt(1);
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(2);
        _item = new WorkoutData(_tmpTs,_tmpHr,_tmpSteps);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // maxHr is the fourth parameter yet binds to slot 3, the upper hr bound, while minHr binds to
  // slot 2; callers must pass them in signature order, not SQL order.
  @Override
  public List<HealthData> loadCalcSleepParam(final String btMac, final long startTs,
      final long endTs, final int maxHr, final int minHr) {
    // motion >= 0 drops rows with a negative motion value on top of the hr, wear and charging
    // filters.
    final String _sql = "SELECT ts, hr, hrv, motion, steps FROM Historical WHERE btMac = ? AND hr >= ? AND hr <= ? AND motion >= 0 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minHr);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maxHr);
    _argIndex = 4;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 5;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<HealthData> _result = new ArrayList<HealthData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HealthData _item;
        // HealthData is filled through its public fields, read by position in SELECT order: ts,
        // hr, hrv, motion, steps.
        _item = new HealthData();
        _item.ts = _cursor.getLong(0);
        _item.hr = _cursor.getInt(1);
        _item.hrv = _cursor.getInt(2);
        _item.motion = _cursor.getInt(3);
        _item.steps = _cursor.getInt(4);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns only hrv values greater than 0, oldest first, from worn, non-charging rows in the
  // inclusive range.
  @Override
  public List<IntData> loadHrvDataAsc(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, hrv AS value FROM Historical WHERE btMac = ? AND hrv > 0 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Newest first, whereas loadFtcListAsc runs the same filter oldest first. skinTc has no value
  // bound here, so every qualifying temperature in the range is returned.
  @Override
  public List<DoubleData> loadSkinTcList(final String btMac, final long startTs,
      final long endTs) {
    final String _sql = "SELECT ts, skinTc AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts DESC";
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
      final List<DoubleData> _result = new ArrayList<DoubleData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DoubleData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final double _tmpValue;
        _tmpValue = _cursor.getDouble(1);
        _item = new DoubleData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same rows and filter as loadSkinTcList, in ascending ts order.
  @Override
  public List<DoubleData> loadFtcListAsc(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, skinTc AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<DoubleData> _result = new ArrayList<DoubleData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DoubleData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final double _tmpValue;
        _tmpValue = _cursor.getDouble(1);
        _item = new DoubleData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the skinTc of the earliest qualifying row, or null when none qualifies; ORDER BY ts
  // with no direction sorts ascending.
  @Override
  public Double firstSkinTc(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT skinTc FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts LIMIT 1";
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
      final Double _result;
      // With LIMIT 1 and no aggregate, an empty range yields no row, so moveToFirst returns false
      // and the result is null.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getDouble(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Latest hr from minHr to 175 in the range, with its timestamp, or null if no row qualifies.
  @Override
  public IntData lastHr(final String btMac, final long startTs, final long endTs, final int minHr) {
    final String _sql = "SELECT ts, hr AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr >= ? AND hr <= 175 AND ts BETWEEN ? and ? ORDER BY ts DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minHr);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final IntData _result;
      // No aggregate here, so moveToFirst is false exactly when no row qualifies.
      if (_cursor.moveToFirst()) {
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _result = new IntData(_tmpTs,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Earliest qualifying row's ts and skinTc: the same row firstSkinTc reads, since ts is unique
  // per device, but returned with its timestamp.
  @Override
  public DoubleData firstTemp(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, skinTc AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts ASC LIMIT 1";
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
      final DoubleData _result;
      if (_cursor.moveToFirst()) {
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final double _tmpValue;
        _tmpValue = _cursor.getDouble(1);
        _result = new DoubleData(_tmpTs,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Latest qualifying row's ts and skinTc, or null when the range holds no qualifying row.
  @Override
  public DoubleData lastTemp(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, skinTc AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts DESC LIMIT 1";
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
      final DoubleData _result;
      if (_cursor.moveToFirst()) {
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final double _tmpValue;
        _tmpValue = _cursor.getDouble(1);
        _result = new DoubleData(_tmpTs,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Latest steps value with its timestamp; unlike getStepsList there is no steps >= 0 bound, so
  // the newest qualifying row is returned whatever its steps value.
  @Override
  public IntData lastSteps(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, steps AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ? ORDER BY ts DESC LIMIT 1";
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
      final IntData _result;
      if (_cursor.moveToFirst()) {
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _result = new IntData(_tmpTs,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // One aggregate row of avg, max and min hr under the same filter as loadHrData. Example: hr 60,
  // 70 and 80 give avg 70.0, max 80.0 and min 60.0.
  @Override
  public Statistics statisticsHr(final String btMac, final long startTs, final long endTs,
      final int minHr) {
    final String _sql = "SELECT avg(hr) AS avg, max(hr) AS max, min(hr) AS min FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr >= ? AND hr <= 175 AND ts BETWEEN ? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minHr);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Statistics _result;
      if (_cursor.moveToFirst()) {
        final double _tmpAvg;
        // Values are read by position: avg in column 0, max in 1, min in 2, matching the
        // Statistics constructor order.
        _tmpAvg = _cursor.getDouble(0);
        final double _tmpMax;
        _tmpMax = _cursor.getDouble(1);
        final double _tmpMin;
        _tmpMin = _cursor.getDouble(2);
        _result = new Statistics(_tmpAvg,_tmpMax,_tmpMin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same aggregates as statisticsHr, restricted to workout rows with hr from 70 to 182, the filter
  // loadWorkoutData uses.
  @Override
  public Statistics statisticsWorkoutHr(final String btMac, final long startTs,
      final long endTs) {
    final String _sql = "SELECT avg(hr) AS avg, max(hr) AS max, min(hr) AS min FROM Historical WHERE btMac = ? AND workout == 1 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr BETWEEN 70 and 182 AND ts BETWEEN ? and ?";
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
      final Statistics _result;
      if (_cursor.moveToFirst()) {
        final double _tmpAvg;
        _tmpAvg = _cursor.getDouble(0);
        final double _tmpMax;
        _tmpMax = _cursor.getDouble(1);
        final double _tmpMin;
        _tmpMin = _cursor.getDouble(2);
        _result = new Statistics(_tmpAvg,_tmpMax,_tmpMin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Aggregates hrv over rows with hrv above 0, the same filter as loadHrvDataAsc, maxHrv and
  // minHrv. Example: hrv 0, 30 and 50 give avg 40.0, max 50.0 and min 30.0.
  @Override
  public Statistics statisticsHrv(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT avg(hrv) AS avg, max(hrv) AS max, min(hrv) AS min FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN ? and ?";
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
      final Statistics _result;
      if (_cursor.moveToFirst()) {
        final double _tmpAvg;
        _tmpAvg = _cursor.getDouble(0);
        final double _tmpMax;
        _tmpMax = _cursor.getDouble(1);
        final double _tmpMin;
        _tmpMin = _cursor.getDouble(2);
        _result = new Statistics(_tmpAvg,_tmpMax,_tmpMin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Aggregates every qualifying skinTc in the range with no lower temperature bound.
  @Override
  public Statistics statisticsTemp(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT avg(skinTc) AS avg, max(skinTc) AS max, min(skinTc) AS min FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ?";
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
      final Statistics _result;
      if (_cursor.moveToFirst()) {
        final double _tmpAvg;
        _tmpAvg = _cursor.getDouble(0);
        final double _tmpMax;
        _tmpMax = _cursor.getDouble(1);
        final double _tmpMin;
        _tmpMin = _cursor.getDouble(2);
        _result = new Statistics(_tmpAvg,_tmpMax,_tmpMin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Adds a lower skinTc bound, bound as a double in slot 2. Example: minSkinTc 30.0 with values
  // 28.5, 31.0 and 33.0 gives avg 32.0, max 33.0 and min 31.0.
  @Override
  public Statistics statisticsTemp(final String btMac, final long startTs, final long endTs,
      final double minSkinTc) {
    final String _sql = "SELECT avg(skinTc) AS avg, max(skinTc) AS max, min(skinTc) AS min FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND skinTc >= ? AND  ts BETWEEN ? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, minSkinTc);
    _argIndex = 3;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Statistics _result;
      if (_cursor.moveToFirst()) {
        final double _tmpAvg;
        _tmpAvg = _cursor.getDouble(0);
        final double _tmpMax;
        _tmpMax = _cursor.getDouble(1);
        final double _tmpMin;
        _tmpMin = _cursor.getDouble(2);
        _result = new Statistics(_tmpAvg,_tmpMax,_tmpMin);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like loadCalcSleepParam, takes maxHr before minHr yet binds minHr to slot 2 and maxHr to slot
  // 3. Rows with workout 1 are excluded while NULL workout rows count. Example: min 40, max 100,
  // hr 35, 60 and 80 plus a workout row at 90 give 70.0.
  @Override
  public Double avgHr(final String btMac, final long startTs, final long endTs, final int maxHr,
      final int minHr) {
    final String _sql = "SELECT avg(hr) FROM Historical WHERE btMac = ? AND hr >= ? AND hr <= ? AND workout IS NOT 1 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, btMac);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minHr);
    _argIndex = 3;
    _statement.bindLong(_argIndex, maxHr);
    _argIndex = 4;
    _statement.bindLong(_argIndex, startTs);
    _argIndex = 5;
    _statement.bindLong(_argIndex, endTs);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Double _result;
      if (_cursor.moveToFirst()) {
        // avg() over no rows still returns one row holding NULL; this check turns that into a null
        // result rather than a number.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getDouble(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a primitive double; the 0 fallback applies only when the cursor has no row at all.
  @Override
  public double avgHrv(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT avg(hrv) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN ? and ?";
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
      final double _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getDouble(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Averages only spo2 of 92 or more. Example: 90, 95 and 97 give 96.0; if every value is below 92
  // the avg is NULL and the method returns null.
  @Override
  public Double avgSpo2(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT avg(spo2) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND spo2 >= 92 AND ts BETWEEN ? and ?";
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
      final Double _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getDouble(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Averages rr from 1 to 35 inclusive; a NULL rr fails BETWEEN and is skipped. Example: 0, 12, 18
  // and 40 give 15.0.
  @Override
  public Double avgRr(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT avg(rr) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND rr BETWEEN 1 and 35 AND ts BETWEEN ? and ?";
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
      final Double _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getDouble(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Largest hrv above 0 as an int; the 0 fallback applies only when the cursor has no row at all.
  @Override
  public int maxHrv(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT max(hrv) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN ? and ?";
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
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Smallest hrv above 0 as an int, so a stored 0 is never the minimum; the 0 fallback applies
  // only when the cursor has no row.
  @Override
  public int minHrv(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT min(hrv) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN ? and ?";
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
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts worn, non-charging rows in the inclusive range, including rows whose worn or
  // batteryStatus is NULL; count(*) returns 0, not NULL, for an empty range.
  @Override
  public int getCount(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT count(*) FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN ? and ?";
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
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Oldest-first steps with negative values removed; a steps value of 0 is kept.
  @Override
  public List<IntData> getStepsList(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, steps AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND steps >= 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Keeps any spo2 above 0, a looser bound than avgSpo2's 92, so this list can hold values the
  // average leaves out.
  @Override
  public List<IntData> getSpo2List(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, spo2 AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND spo2 > 0 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same 1 to 35 rr bound as avgRr, oldest first; rows with NULL rr are left out.
  @Override
  public List<IntData> getRRList(final String btMac, final long startTs, final long endTs) {
    final String _sql = "SELECT ts, rr AS value FROM Historical WHERE btMac = ? AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND rr BETWEEN 1 and 35 AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The only range read with no worn or batteryStatus filter, so rows with batteryStatus 1 or worn
  // 0 are included; only rows with NULL batteryLevel are dropped.
  @Override
  public List<IntData> getBatteryLevelList(final String btMac, final long startTs,
      final long endTs) {
    final String _sql = "SELECT ts, batteryLevel AS value FROM Historical WHERE btMac = ? AND batteryLevel IS NOT NULL AND ts BETWEEN ? and ? ORDER BY ts ASC";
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
      final List<IntData> _result = new ArrayList<IntData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IntData _item;
        final long _tmpTs;
        _tmpTs = _cursor.getLong(0);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(1);
        _item = new IntData(_tmpTs,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Delegates to the default implementation declared on the DAO interface.
  @Override
  public List<Historical> load(final String btMac) {
    // Passes this instance so the interface's default body can call back into the queries above.
    return HistoricalDao.DefaultImpls.load(this, btMac);
  }
}
