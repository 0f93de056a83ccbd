/*
 * Backs NexRingDatabase at schema version 7 through Room's runtime. createOpenHelper wires a
 * RoomOpenHelper whose delegate builds, drops and checks the two tables and stores the schema's
 * identity hash, so every open of the file passes through that delegate first. onOpen then keeps
 * the connection and starts the invalidation tracker that createInvalidationTracker set up for
 * both tables. The DAO getters each build their DAO once, on first use, against this database.
 * clearAllTables empties both tables in one transaction and then compacts the file.
 */
package lib.linktop.nexring.sleep.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class Room 2.6.1 generates for NexRingDatabase (version 7), written by hand since
 * the build runs no annotation processor: it creates and validates the Historical and SleepDbData
 * tables as their entities declare them, and hands out the two DAOs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NexRingDatabase_Impl extends NexRingDatabase {
  // Built on first use by getHistoricalDao. It is volatile, so a thread that reads it as non-null
  // also sees the finished object.
  private volatile HistoricalDao _historicalDao;

  private volatile SleepDataDao _sleepDataDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 7. RoomOpenHelper calls this delegate as the file is created, migrated or
    // opened. The hash string below is passed as both the current and the legacy identity hash,
    // and Room compares it with the one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The types and NOT NULL flags here must equal those onValidateSchema expects, or a newly
        // created file fails its own check.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Historical` (`ts` INTEGER NOT NULL, `date` TEXT NOT NULL, `btMac` TEXT NOT NULL, `motion` INTEGER NOT NULL, `hr` INTEGER NOT NULL, `rawHr` TEXT, `hrv` INTEGER NOT NULL, `spo2` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `skinTc` REAL NOT NULL, `rr` INTEGER, `workout` INTEGER, `uuid` INTEGER, `batteryLevel` INTEGER, `batteryStatus` INTEGER, `worn` INTEGER, PRIMARY KEY(`ts`, `btMac`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SleepDbData` (`endTs` INTEGER NOT NULL, `startTs` INTEGER NOT NULL, `date` TEXT NOT NULL, `btMac` TEXT NOT NULL, `duration` INTEGER NOT NULL, `efficiency` REAL NOT NULL, `hr` REAL NOT NULL, `hrv` REAL NOT NULL, `rr` REAL NOT NULL, `spo2` REAL, `hrDip` REAL NOT NULL, `sleepStages` TEXT NOT NULL, `nap` INTEGER, PRIMARY KEY(`endTs`, `btMac`))");
        // room_master_table keeps one fixed-id row holding the identity hash. INSERT OR REPLACE
        // keeps it at that single row however often the tables are created.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b9edd800dadc89fb84f9f0517189d03e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when the file is rebuilt instead of migrated. Registered callbacks hear
        // onDestructiveMigration only after both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `Historical`");
        db.execSQL("DROP TABLE IF EXISTS `SleepDbData`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a new file and passes the event to each registered
        // callback.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker set up before the callbacks run,
        // so a callback that queries through Room already has both.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before migrations run. Neither table here is an FTS
        // table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Rebuilds the schema the entities declare and compares it with what TableInfo.read finds
        // in the file. Room runs this after the tables are created and after migrations.
        final HashMap<String, TableInfo.Column> _columnsHistorical = new HashMap<String, TableInfo.Column>(16);
        // The fourth argument is the column's place in the primary key, or 0 outside it. ts is 1
        // and btMac is 2, matching PRIMARY KEY(`ts`, `btMac`).
        _columnsHistorical.put("ts", new TableInfo.Column("ts", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("btMac", new TableInfo.Column("btMac", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("motion", new TableInfo.Column("motion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("hr", new TableInfo.Column("hr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The third argument is the NOT NULL flag. It is false here, so rawHr may hold null, as
        // its CREATE TABLE column allows.
        _columnsHistorical.put("rawHr", new TableInfo.Column("rawHr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("hrv", new TableInfo.Column("hrv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("spo2", new TableInfo.Column("spo2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("skinTc", new TableInfo.Column("skinTc", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("rr", new TableInfo.Column("rr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("workout", new TableInfo.Column("workout", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("uuid", new TableInfo.Column("uuid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("batteryStatus", new TableInfo.Column("batteryStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistorical.put("worn", new TableInfo.Column("worn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistorical = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistorical = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistorical = new TableInfo("Historical", _columnsHistorical, _foreignKeysHistorical, _indicesHistorical);
        // TableInfo.equals compares columns, foreign keys and indices. Any difference, such as a
        // primary key without btMac, fails validation.
        final TableInfo _existingHistorical = TableInfo.read(db, "Historical");
        if (!_infoHistorical.equals(_existingHistorical)) {
          // Returning false makes Room refuse the open, with this message listing the expected
          // table and the one found.
          return new RoomOpenHelper.ValidationResult(false, "Historical(lib.linktop.nexring.sleep.db.Historical).\n"
                  + " Expected:\n" + _infoHistorical + "\n"
                  + " Found:\n" + _existingHistorical);
        }
        final HashMap<String, TableInfo.Column> _columnsSleepDbData = new HashMap<String, TableInfo.Column>(13);
        // For SleepDbData the key is endTs first and btMac second, positions 1 and 2.
        _columnsSleepDbData.put("endTs", new TableInfo.Column("endTs", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("startTs", new TableInfo.Column("startTs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("btMac", new TableInfo.Column("btMac", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("efficiency", new TableInfo.Column("efficiency", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("hr", new TableInfo.Column("hr", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("hrv", new TableInfo.Column("hrv", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("rr", new TableInfo.Column("rr", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // spo2 and nap are the only nullable columns of SleepDbData.
        _columnsSleepDbData.put("spo2", new TableInfo.Column("spo2", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("hrDip", new TableInfo.Column("hrDip", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("sleepStages", new TableInfo.Column("sleepStages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSleepDbData.put("nap", new TableInfo.Column("nap", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSleepDbData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSleepDbData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSleepDbData = new TableInfo("SleepDbData", _columnsSleepDbData, _foreignKeysSleepDbData, _indicesSleepDbData);
        final TableInfo _existingSleepDbData = TableInfo.read(db, "SleepDbData");
        if (!_infoSleepDbData.equals(_existingSleepDbData)) {
          return new RoomOpenHelper.ValidationResult(false, "SleepDbData(lib.linktop.nexring.sleep.db.SleepDbData).\n"
                  + " Expected:\n" + _infoSleepDbData + "\n"
                  + " Found:\n" + _existingSleepDbData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b9edd800dadc89fb84f9f0517189d03e", "b9edd800dadc89fb84f9f0517189d03e");
    // The factory from config opens the file with config's name, using the RoomOpenHelper above as
    // its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Watches writes to both tables so that observers can be told of changes. There are no FTS
    // shadow tables or views, so both maps are empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Historical","SleepDbData");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, as Room does for blocking calls unless main-thread queries were
    // allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so they are kept or rolled back together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Historical`");
      _db.execSQL("DELETE FROM `SleepDbData`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction and runs the cleanup below even when a DELETE
      // threw.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file. The cursor is closed at
      // once, since only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while an outer transaction is still
      // open. When it does run, it rebuilds the file to give back the freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO class to the type converters its implementation reports, so Room can check
    // them against the converters given to the builder.
    _typeConvertersMap.put(HistoricalDao.class, HistoricalDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SleepDataDao.class, SleepDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, since no auto migration is declared and none needs a spec.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public SleepDataDao getSleepDataDao() {
    // This is double-checked locking. The unlocked read serves the common case, and the second
    // read under the lock keeps two threads from each building a SleepDataDao_Impl.
    if (_sleepDataDao != null) {
      return _sleepDataDao;
    } else {
      synchronized(this) {
        if(_sleepDataDao == null) {
          _sleepDataDao = new SleepDataDao_Impl(this);
        }
        return _sleepDataDao;
      }
    }
  }

  @Override
  public HistoricalDao getHistoricalDao() {
    // Uses the same lazy, once-only construction as getSleepDataDao.
    if (_historicalDao != null) {
      return _historicalDao;
    } else {
      synchronized(this) {
        if(_historicalDao == null) {
          _historicalDao = new HistoricalDao_Impl(this);
        }
        return _historicalDao;
      }
    }
  }
}
