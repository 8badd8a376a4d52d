package com.ralsavo.sd3prj.security.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates five tables, checks their shape when an existing file is opened, and hands out one
 * lazily built DAO per table.
 */
public final class LCRoomDatabase_Impl extends LCRoomDatabase {
  /**
   * Backs webProtectionDao(). It is volatile so the unlocked first read in the getter never sees
   * a half-built instance.
   */
  public volatile WebProtectionRecordDao appLockScheduleDao;

  /**
   * Backs appLockScheduleDao(). It is volatile for the same reason.
   */
  public volatile AppLockScheduleDaoImpl webProtectionRecordDao;

  public volatile WebProtectionWhitelistDao2 webProtectionWhitelistDao;

  public volatile SmsGuardRecordDao smsGuardRecordDao;

  public volatile AppLockRecordDaoImpl appLockRecordDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run on a file that already holds some of the tables. The key is
        // time alone, so two records with the same time collide.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppLockRecord` (`time` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `pictureName` TEXT, PRIMARY KEY(`time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppLockSchedule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `packageName` TEXT NOT NULL, `days` TEXT, `from` INTEGER, `to` INTEGER)");
        // The key is (time, url), so one time value can hold several urls.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WebProtectionRecord` (`time` INTEGER NOT NULL, `url` TEXT NOT NULL, `category` INTEGER NOT NULL, PRIMARY KEY(`time`, `url`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WebProtectionWhitelist` (`time` INTEGER NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SmsGuardRecord` (`time` INTEGER NOT NULL, `address` TEXT NOT NULL, `message` TEXT NOT NULL, `url` TEXT NOT NULL, `category` INTEGER NOT NULL, PRIMARY KEY(`time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps room_master_table at exactly one row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ad5644dda3588c794285c658be77495a')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AppLockRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `AppLockSchedule`");
        _db.execSQL("DROP TABLE IF EXISTS `WebProtectionRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `WebProtectionWhitelist`");
        _db.execSQL("DROP TABLE IF EXISTS `SmsGuardRecord`");
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        // No RoomDatabase.Callback is registered, so there is nothing to tell.
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each table's expected columns are compared with what the file holds. The first mismatch
        // returns a failed result carrying both descriptions, and later tables are not checked.
        final HashMap<String, TableInfo.Column> _columnsAppLockRecord = new HashMap<String, TableInfo.Column>(3);
        // The boolean and key-position arguments mirror NOT NULL and the PRIMARY KEY order in the
        // matching CREATE TABLE. Editing one side alone makes this check fail.
        _columnsAppLockRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsAppLockRecord.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
        _columnsAppLockRecord.put("pictureName", new TableInfo.Column("pictureName", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppLockRecord = new HashSet(0);
        final HashSet _indicesAppLockRecord = new HashSet(0);
        final TableInfo _infoAppLockRecord = new TableInfo("AppLockRecord", _columnsAppLockRecord, _foreignKeysAppLockRecord, _indicesAppLockRecord);
        final TableInfo _existingAppLockRecord = TableInfo.read(db, "AppLockRecord");
        if (!_infoAppLockRecord.equals(_existingAppLockRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "AppLockRecord(com.ralsavo.sd3prj.security.database.AppLockDao.AppLockRecord).\n"
                  + " Expected:\n" + _infoAppLockRecord + "\n"
                  + " Found:\n" + _existingAppLockRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsAppLockSchedule = new HashMap<String, TableInfo.Column>(5);
        // This is marked nullable because the CREATE statement gives id no NOT NULL, even though
        // it is the AUTOINCREMENT key.
        _columnsAppLockSchedule.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsAppLockSchedule.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
        _columnsAppLockSchedule.put("days", new TableInfo.Column("days", "TEXT", false, 0, null, 1));
        // from and to are SQL keywords, which is why the CREATE statement backquotes them.
        _columnsAppLockSchedule.put("from", new TableInfo.Column("from", "INTEGER", false, 0, null, 1));
        _columnsAppLockSchedule.put("to", new TableInfo.Column("to", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysAppLockSchedule = new HashSet(0);
        final HashSet _indicesAppLockSchedule = new HashSet(0);
        final TableInfo _infoAppLockSchedule = new TableInfo("AppLockSchedule", _columnsAppLockSchedule, _foreignKeysAppLockSchedule, _indicesAppLockSchedule);
        final TableInfo _existingAppLockSchedule = TableInfo.read(db, "AppLockSchedule");
        if (!_infoAppLockSchedule.equals(_existingAppLockSchedule)) {
          return new RoomOpenHelper.ValidationResult(false, "AppLockSchedule(com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule).\n"
                  + " Expected:\n" + _infoAppLockSchedule + "\n"
                  + " Found:\n" + _existingAppLockSchedule);
        }
        final HashMap<String, TableInfo.Column> _columnsWebProtectionRecord = new HashMap<String, TableInfo.Column>(3);
        _columnsWebProtectionRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        // Position 2 follows PRIMARY KEY(`time`, `url`), where url comes second.
        _columnsWebProtectionRecord.put("url", new TableInfo.Column("url", "TEXT", true, 2, null, 1));
        _columnsWebProtectionRecord.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysWebProtectionRecord = new HashSet(0);
        final HashSet _indicesWebProtectionRecord = new HashSet(0);
        final TableInfo _infoWebProtectionRecord = new TableInfo("WebProtectionRecord", _columnsWebProtectionRecord, _foreignKeysWebProtectionRecord, _indicesWebProtectionRecord);
        final TableInfo _existingWebProtectionRecord = TableInfo.read(db, "WebProtectionRecord");
        if (!_infoWebProtectionRecord.equals(_existingWebProtectionRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "WebProtectionRecord(com.ralsavo.sd3prj.security.database.WebProtectionDao.WebProtectionRecord).\n"
                  + " Expected:\n" + _infoWebProtectionRecord + "\n"
                  + " Found:\n" + _existingWebProtectionRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsWebProtectionWhitelist = new HashMap<String, TableInfo.Column>(2);
        _columnsWebProtectionWhitelist.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsWebProtectionWhitelist.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysWebProtectionWhitelist = new HashSet(0);
        final HashSet _indicesWebProtectionWhitelist = new HashSet(0);
        final TableInfo _infoWebProtectionWhitelist = new TableInfo("WebProtectionWhitelist", _columnsWebProtectionWhitelist, _foreignKeysWebProtectionWhitelist, _indicesWebProtectionWhitelist);
        final TableInfo _existingWebProtectionWhitelist = TableInfo.read(db, "WebProtectionWhitelist");
        if (!_infoWebProtectionWhitelist.equals(_existingWebProtectionWhitelist)) {
          return new RoomOpenHelper.ValidationResult(false, "WebProtectionWhitelist(com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist).\n"
                  + " Expected:\n" + _infoWebProtectionWhitelist + "\n"
                  + " Found:\n" + _existingWebProtectionWhitelist);
        }
        final HashMap<String, TableInfo.Column> _columnsSmsGuardRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsSmsGuardRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsSmsGuardRecord.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSmsGuardRecord = new HashSet(0);
        final HashSet _indicesSmsGuardRecord = new HashSet(0);
        final TableInfo _infoSmsGuardRecord = new TableInfo("SmsGuardRecord", _columnsSmsGuardRecord, _foreignKeysSmsGuardRecord, _indicesSmsGuardRecord);
        final TableInfo _existingSmsGuardRecord = TableInfo.read(db, "SmsGuardRecord");
        if (!_infoSmsGuardRecord.equals(_existingSmsGuardRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "SmsGuardRecord(com.ralsavo.sd3prj.security.database.SmsGuardDao.SmsGuardRecord).\n"
                  + " Expected:\n" + _infoSmsGuardRecord + "\n"
                  + " Found:\n" + _existingSmsGuardRecord);
        }
        // Reached only when all five tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ad5644dda3588c794285c658be77495a", "");
    final Context _context = config.context;
    final String _name = config.name;
    // This throws before any helper is created, so a missing context never reaches create.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AppLockRecord`");
      _db.execSQL("DELETE FROM `AppLockSchedule`");
      _db.execSQL("DELETE FROM `WebProtectionRecord`");
      _db.execSQL("DELETE FROM `WebProtectionWhitelist`");
      _db.execSQL("DELETE FROM `SmsGuardRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views. The names listed are the same five tables the open
    // callback creates.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppLockRecord","AppLockSchedule","WebProtectionRecord","WebProtectionWhitelist","SmsGuardRecord");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to an empty list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppLockDao.class, Collections.emptyList());
    _typeConvertersMap.put(AppLockScheduleDao.class, Collections.emptyList());
    _typeConvertersMap.put(WebProtectionDao.class, Collections.emptyList());
    _typeConvertersMap.put(WebProtectionWhitelistDao.class, Collections.emptyList());
    _typeConvertersMap.put(SmsGuardDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Arrays.asList of an empty array gives a fixed-size list, so adding to the result throws
    // UnsupportedOperationException.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * This uses double-checked locking on this. The first call builds the DAO, and later calls
   * return the same instance without locking. All five getters share the monitor.
   */
  @Override
  public AppLockDao appLockDao() {
    if (appLockRecordDao != null) {
      return appLockRecordDao;
    } else {
      synchronized(this) {
        if(appLockRecordDao == null) {
          appLockRecordDao = new AppLockRecordDaoImpl(this);
        }
        return appLockRecordDao;
      }
    }
  }

  /**
   * The value is stored in webProtectionRecordDao, with the same creation pattern as
   * appLockDao().
   */
  @Override
  public AppLockScheduleDao appLockScheduleDao() {
    if (webProtectionRecordDao != null) {
      return webProtectionRecordDao;
    } else {
      synchronized(this) {
        if(webProtectionRecordDao == null) {
          webProtectionRecordDao = new AppLockScheduleDaoImpl(this);
        }
        return webProtectionRecordDao;
      }
    }
  }

  @Override
  public SmsGuardDao smsGuardDao() {
    if (smsGuardRecordDao != null) {
      return smsGuardRecordDao;
    } else {
      synchronized(this) {
        if(smsGuardRecordDao == null) {
          smsGuardRecordDao = new SmsGuardRecordDao(this);
        }
        return smsGuardRecordDao;
      }
    }
  }

  /**
   * The value is stored in appLockScheduleDao, with the same creation pattern as appLockDao().
   */
  @Override
  public WebProtectionDao webProtectionDao() {
    if (appLockScheduleDao != null) {
      return appLockScheduleDao;
    } else {
      synchronized(this) {
        if(appLockScheduleDao == null) {
          appLockScheduleDao = new WebProtectionRecordDao(this);
        }
        return appLockScheduleDao;
      }
    }
  }

  @Override
  public WebProtectionWhitelistDao webProtectionWhitelistDao() {
    if (webProtectionWhitelistDao != null) {
      return webProtectionWhitelistDao;
    } else {
      synchronized(this) {
        if(webProtectionWhitelistDao == null) {
          webProtectionWhitelistDao = new WebProtectionWhitelistDao2(this);
        }
        return webProtectionWhitelistDao;
      }
    }
  }
}
