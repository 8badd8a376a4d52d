package com.ralsavo.sd3prj.security.database;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import z1.m_2;

/**
 * Creates five tables, checks their shape when an existing file is opened, and hands out one
 * lazily built DAO per table.
 */
public final class LCRoomDatabase_Impl extends LCRoomDatabase {
  /**
   * Backs getWebProtectionDao. It is volatile so the unlocked first read in the getter never sees
   * a half-built instance.
   */
  public volatile WebProtectionRecordDao appLockScheduleDao;

  /**
   * Backs getAppLockScheduleDao. It is volatile for the same reason.
   */
  public volatile AppLockScheduleDao2 webProtectionRecordDao;

  public volatile WebProtectionWhitelistDao2 webProtectionWhitelistDao;

  public volatile SmsGuardRecordDao smsGuardRecordDao;

  public volatile AppLockRecordDaoImpl appLockRecordDao;

  @Override
  public SupportSQLiteOpenHelper e(z1.b_2 config) {
    final m_2 _openCallback = new m_2(config, new m_2.a_2() {
      @Override
      public void a(final SupportSQLiteDatabase _db) {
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
      public m_2.b_2 b(final SupportSQLiteDatabase db) {
        // Each table's expected columns are compared with what the file holds. The first mismatch
        // returns a failed result carrying both descriptions, and later tables are not checked.
        final HashMap<String, b2.c_2.a_2> _columnsAppLockRecord = new HashMap<String, b2.c_2.a_2>(3);
        // The boolean and key-position arguments mirror NOT NULL and the PRIMARY KEY order in the
        // matching CREATE TABLE. Editing one side alone makes this check fail.
        _columnsAppLockRecord.put("time", new b2.c_2.a_2("time", "INTEGER", true, 1, null, 1));
        _columnsAppLockRecord.put("packageName", new b2.c_2.a_2("packageName", "TEXT", true, 0, null, 1));
        _columnsAppLockRecord.put("pictureName", new b2.c_2.a_2("pictureName", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAppLockRecord = new HashSet(0);
        final HashSet _indicesAppLockRecord = new HashSet(0);
        final b2.c_2 _infoAppLockRecord = new b2.c_2("AppLockRecord", _columnsAppLockRecord, _foreignKeysAppLockRecord, _indicesAppLockRecord);
        final b2.c_2 _existingAppLockRecord = b2.c_2.a(db, "AppLockRecord");
        if (!_infoAppLockRecord.equals(_existingAppLockRecord)) {
          return new m_2.b_2("AppLockRecord(com.ralsavo.sd3prj.security.database.AppLockRecordDao.AppLockRecord).\n"
                  + " Expected:\n" + _infoAppLockRecord + "\n"
                  + " Found:\n" + _existingAppLockRecord, false);
        }
        final HashMap<String, b2.c_2.a_2> _columnsAppLockSchedule = new HashMap<String, b2.c_2.a_2>(5);
        // This is marked nullable because the CREATE statement gives id no NOT NULL, even though
        // it is the AUTOINCREMENT key.
        _columnsAppLockSchedule.put("id", new b2.c_2.a_2("id", "INTEGER", false, 1, null, 1));
        _columnsAppLockSchedule.put("packageName", new b2.c_2.a_2("packageName", "TEXT", true, 0, null, 1));
        _columnsAppLockSchedule.put("days", new b2.c_2.a_2("days", "TEXT", false, 0, null, 1));
        // from and to are SQL keywords, which is why the CREATE statement backquotes them.
        _columnsAppLockSchedule.put("from", new b2.c_2.a_2("from", "INTEGER", false, 0, null, 1));
        _columnsAppLockSchedule.put("to", new b2.c_2.a_2("to", "INTEGER", false, 0, null, 1));
        final HashSet _foreignKeysAppLockSchedule = new HashSet(0);
        final HashSet _indicesAppLockSchedule = new HashSet(0);
        final b2.c_2 _infoAppLockSchedule = new b2.c_2("AppLockSchedule", _columnsAppLockSchedule, _foreignKeysAppLockSchedule, _indicesAppLockSchedule);
        final b2.c_2 _existingAppLockSchedule = b2.c_2.a(db, "AppLockSchedule");
        if (!_infoAppLockSchedule.equals(_existingAppLockSchedule)) {
          return new m_2.b_2("AppLockSchedule(com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule).\n"
                  + " Expected:\n" + _infoAppLockSchedule + "\n"
                  + " Found:\n" + _existingAppLockSchedule, false);
        }
        final HashMap<String, b2.c_2.a_2> _columnsWebProtectionRecord = new HashMap<String, b2.c_2.a_2>(3);
        _columnsWebProtectionRecord.put("time", new b2.c_2.a_2("time", "INTEGER", true, 1, null, 1));
        // Position 2 follows PRIMARY KEY(`time`, `url`), where url comes second.
        _columnsWebProtectionRecord.put("url", new b2.c_2.a_2("url", "TEXT", true, 2, null, 1));
        _columnsWebProtectionRecord.put("category", new b2.c_2.a_2("category", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysWebProtectionRecord = new HashSet(0);
        final HashSet _indicesWebProtectionRecord = new HashSet(0);
        final b2.c_2 _infoWebProtectionRecord = new b2.c_2("WebProtectionRecord", _columnsWebProtectionRecord, _foreignKeysWebProtectionRecord, _indicesWebProtectionRecord);
        final b2.c_2 _existingWebProtectionRecord = b2.c_2.a(db, "WebProtectionRecord");
        if (!_infoWebProtectionRecord.equals(_existingWebProtectionRecord)) {
          return new m_2.b_2("WebProtectionRecord(com.ralsavo.sd3prj.security.database.WebProtectionRecordDao.WebProtectionRecord).\n"
                  + " Expected:\n" + _infoWebProtectionRecord + "\n"
                  + " Found:\n" + _existingWebProtectionRecord, false);
        }
        final HashMap<String, b2.c_2.a_2> _columnsWebProtectionWhitelist = new HashMap<String, b2.c_2.a_2>(2);
        _columnsWebProtectionWhitelist.put("time", new b2.c_2.a_2("time", "INTEGER", true, 1, null, 1));
        _columnsWebProtectionWhitelist.put("url", new b2.c_2.a_2("url", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysWebProtectionWhitelist = new HashSet(0);
        final HashSet _indicesWebProtectionWhitelist = new HashSet(0);
        final b2.c_2 _infoWebProtectionWhitelist = new b2.c_2("WebProtectionWhitelist", _columnsWebProtectionWhitelist, _foreignKeysWebProtectionWhitelist, _indicesWebProtectionWhitelist);
        final b2.c_2 _existingWebProtectionWhitelist = b2.c_2.a(db, "WebProtectionWhitelist");
        if (!_infoWebProtectionWhitelist.equals(_existingWebProtectionWhitelist)) {
          return new m_2.b_2("WebProtectionWhitelist(com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist).\n"
                  + " Expected:\n" + _infoWebProtectionWhitelist + "\n"
                  + " Found:\n" + _existingWebProtectionWhitelist, false);
        }
        final HashMap<String, b2.c_2.a_2> _columnsSmsGuardRecord = new HashMap<String, b2.c_2.a_2>(5);
        _columnsSmsGuardRecord.put("time", new b2.c_2.a_2("time", "INTEGER", true, 1, null, 1));
        _columnsSmsGuardRecord.put("address", new b2.c_2.a_2("address", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("message", new b2.c_2.a_2("message", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("url", new b2.c_2.a_2("url", "TEXT", true, 0, null, 1));
        _columnsSmsGuardRecord.put("category", new b2.c_2.a_2("category", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSmsGuardRecord = new HashSet(0);
        final HashSet _indicesSmsGuardRecord = new HashSet(0);
        final b2.c_2 _infoSmsGuardRecord = new b2.c_2("SmsGuardRecord", _columnsSmsGuardRecord, _foreignKeysSmsGuardRecord, _indicesSmsGuardRecord);
        final b2.c_2 _existingSmsGuardRecord = b2.c_2.a(db, "SmsGuardRecord");
        if (!_infoSmsGuardRecord.equals(_existingSmsGuardRecord)) {
          return new m_2.b_2("SmsGuardRecord(com.ralsavo.sd3prj.security.database.SmsGuardRecordDao.SmsGuardRecord).\n"
                  + " Expected:\n" + _infoSmsGuardRecord + "\n"
                  + " Found:\n" + _existingSmsGuardRecord, false);
        }
        // Reached only when all five tables match.
        return new m_2.b_2(null, true);
      }
    });
    final Context _context = config.b;
    final String _name = config.c;
    // This throws before any helper is created, so a missing context never reaches create.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openCallback);
    final SupportSQLiteOpenHelper _helper = config.a.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public z1.h_2 d() {
    // There are no shadow tables or views. The names listed are the same five tables the open
    // callback creates.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new z1.h_2(this, _shadowTablesMap, _viewTables, "AppLockRecord","AppLockSchedule","WebProtectionRecord","WebProtectionWhitelist","SmsGuardRecord");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> h() {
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
  public Set<Class<? extends a2.a_2>> g() {
    final HashSet<Class<? extends a2.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends a2.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<a2.b_2> f() {
    // Arrays.asList of an empty array gives a fixed-size list, so adding to the result throws
    // UnsupportedOperationException.
    final List<a2.b_2> _autoMigrations = Arrays.asList(new a2.b_2[0]);
    return _autoMigrations;
  }

  /**
   * This uses double-checked locking on this. The first call builds the DAO, and later calls
   * return the same instance without locking. All five getters share the monitor.
   */
  @Override
  public AppLockDao getAppLockDao() {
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
   * getAppLockDao.
   */
  @Override
  public AppLockScheduleDao getAppLockScheduleDao() {
    if (webProtectionRecordDao != null) {
      return webProtectionRecordDao;
    } else {
      synchronized(this) {
        if(webProtectionRecordDao == null) {
          webProtectionRecordDao = new AppLockScheduleDao2(this);
        }
        return webProtectionRecordDao;
      }
    }
  }

  @Override
  public SmsGuardDao getSmsGuardDao() {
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
   * The value is stored in appLockScheduleDao, with the same creation pattern as getAppLockDao.
   */
  @Override
  public WebProtectionDao getWebProtectionDao() {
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
  public WebProtectionWhitelistDao getWebProtectionWhitelistDao() {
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
