/*
 * Implements the Room database that holds one table, happy_music_user. On first creation the open
 * helper builds the table and its index and stores an identity hash in room_master_table. On every
 * open it keeps the database handle, starts the invalidation tracker and forwards the event to
 * registered callbacks. Schema validation compares the expected columns and index with what is
 * read from disk. The DAO is built lazily, once per database instance.
 */
package com.bridarex.vip.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import store.VipDao;
import store.VipDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VipDatabase_Impl extends VipDatabase {
  /**
   * Stays null until the first getVipDao call, then holds the single DAO that every later caller
   * gets.
   */
  public volatile VipDao converters;

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread, because the delete, checkpoint and vacuum below are
    // blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The database's own transaction methods are used, so the delete commits or rolls back as
      // one unit.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `happy_music_user`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the write-ahead log is checkpointed into the main file even if the
      // delete threw.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so the tracker watches only happy_music_user.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "happy_music_user");
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version is 1; the two hashes passed after the delegate are checked against
    // room_master_table when an existing file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `happy_music_user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `phone` TEXT NOT NULL, `memberExpirationTime` TEXT NOT NULL, `isMemberExpiration` INTEGER NOT NULL, `systemTimestamp` TEXT NOT NULL)");
        // This index must match the one declared in onValidateSchema, or validation fails on the
        // next open.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_happy_music_user_id` ON `happy_music_user` (`id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the identity hash given to RoomOpenHelper; the row key
        // 42 keeps the table at a single row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9d21425bca1abdfb1bd6e8f7dd308395')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `happy_music_user`");
        // mCallbacks is null when no callbacks were registered, so each loop is guarded.
        if (VipDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VipDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            VipDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (VipDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VipDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            VipDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The handle is stored before the tracker starts and before callbacks run, so both see an
        // open database.
        VipDatabase_Impl.this.mDatabase = db;
        VipDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (VipDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VipDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            VipDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers after a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsHappyMusicUser = new HashMap<String, TableInfo.Column>(6);
        // Arguments are name, type affinity, not-null, primary-key position (1 only for id, 0 for
        // the rest), default value and origin.
        _columnsHappyMusicUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsHappyMusicUser.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
        _columnsHappyMusicUser.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, 1));
        _columnsHappyMusicUser.put("memberExpirationTime", new TableInfo.Column("memberExpirationTime", "TEXT", true, 0, null, 1));
        _columnsHappyMusicUser.put("isMemberExpiration", new TableInfo.Column("isMemberExpiration", "INTEGER", true, 0, null, 1));
        _columnsHappyMusicUser.put("systemTimestamp", new TableInfo.Column("systemTimestamp", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHappyMusicUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHappyMusicUser = new HashSet<TableInfo.Index>(1);
        _indicesHappyMusicUser.add(new TableInfo.Index("index_happy_music_user_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoHappyMusicUser = new TableInfo("happy_music_user", _columnsHappyMusicUser, _foreignKeysHappyMusicUser, _indicesHappyMusicUser);
        final TableInfo _existingHappyMusicUser = TableInfo.read(db, "happy_music_user");
        // Any difference in columns, foreign keys or indices returns false with both descriptions;
        // RoomOpenHelper then fails the open with that message.
        if (!_infoHappyMusicUser.equals(_existingHappyMusicUser)) {
          return new RoomOpenHelper.ValidationResult(false, "happy_music_user(com.bridarex.vip.database.VipEntity).\n"
                  + " Expected:\n" + _infoHappyMusicUser + "\n"
                  + " Found:\n" + _existingHappyMusicUser);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9d21425bca1abdfb1bd6e8f7dd308395", "04d7c1c1218446f76c13f5f289ed49d2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, so an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // VipDao needs no type converters, so it maps to an empty list.
    _typeConvertersMap.put(VipDao.class, java.util.Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public VipDao getVipDao() {
    // The field is volatile, so the double-checked creation hands every thread the same fully
    // built VipDao_Impl.
    if (converters != null) {
      return converters;
    } else {
      synchronized(this) {
        // The second null check, made under the lock, stops two threads that both saw null from
        // each building an instance.
        if(converters == null) {
          converters = new VipDao_Impl(this);
        }
        return converters;
      }
    }
  }
}
