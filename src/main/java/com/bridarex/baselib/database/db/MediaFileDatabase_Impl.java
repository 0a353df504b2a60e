/*
 * Backs media_file_table with a Room database at schema version 1. createOpenHelper wires a
 * RoomOpenHelper whose delegate creates, drops, validates and opens the schema, and the configured
 * factory produces the helper. onOpen keeps the connection in mDatabase and starts change tracking
 * for media_file_table. clearAllTables empties that table, and getMediaFileDao hands out one
 * lazily built DAO through the volatile mediaFileDao field.
 */
package com.bridarex.baselib.database.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import data.media.MediaFileDao;
import data.media.MediaFileDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaFileDatabase_Impl extends MediaFileDatabase {
  // Filled lazily by getMediaFileDao; volatile so the read outside the lock sees a completed
  // instance.
  public volatile MediaFileDao mediaFileDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first string after the delegate must match the hash that createAllTables stores, with
    // the second also accepted; opening fails when the stored hash matches neither.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // timestamp and isDownload are the only NOT NULL columns besides _id, matching the true
        // flags in onValidateSchema; fileName gets a non-unique index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_file_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT, `deviceId` TEXT, `timestamp` INTEGER NOT NULL, `imgUrl` TEXT, `videoTotalTime` TEXT, `createTimeDay` TEXT, `isDownload` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_table_fileName` ON `media_file_table` (`fileName`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed id 42 with INSERT OR REPLACE keeps a single identity row that is checked on every
        // open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3fccfae621a835d3dba420f43a5c3c68')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used by destructive migration: the table is dropped, callbacks are told, and the open
        // helper then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS `media_file_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Set before tracker setup and callbacks so work routed through this RoomDatabase uses the
        // open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before any migration so they cannot fire during schema
        // changes.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Sized for exactly 8 columns; isDownload, for example, becomes INTEGER, not-null true,
        // key position 0, so a file where it allows null fails the comparison.
        final HashMap<String, TableInfo.Column> _columnsMediaFileTable = new HashMap<String, TableInfo.Column>(8);
        _columnsMediaFileTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsMediaFileTable.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, 1));
        _columnsMediaFileTable.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
        _columnsMediaFileTable.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMediaFileTable.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", false, 0, null, 1));
        _columnsMediaFileTable.put("videoTotalTime", new TableInfo.Column("videoTotalTime", "TEXT", false, 0, null, 1));
        _columnsMediaFileTable.put("createTimeDay", new TableInfo.Column("createTimeDay", "TEXT", false, 0, null, 1));
        _columnsMediaFileTable.put("isDownload", new TableInfo.Column("isDownload", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaFileTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaFileTable = new HashSet<TableInfo.Index>(1);
        // The index must match by name, non-uniqueness, column list and ASC order.
        _indicesMediaFileTable.add(new TableInfo.Index("index_media_file_table_fileName", false, Arrays.asList("fileName"), Arrays.asList("ASC")));
        final TableInfo _infoMediaFileTable = new TableInfo("media_file_table", _columnsMediaFileTable, _foreignKeysMediaFileTable, _indicesMediaFileTable);
        // A missing table reads back with no columns, so equals fails and the open is rejected
        // with the message below.
        final TableInfo _existingMediaFileTable = TableInfo.read(db, "media_file_table");
        if (!_infoMediaFileTable.equals(_existingMediaFileTable)) {
          return new RoomOpenHelper.ValidationResult(false, "media_file_table(com.bridarex.baselib.database.entity.MediaFileEntity).\n"
                  + " Expected:\n" + _infoMediaFileTable + "\n"
                  + " Found:\n" + _existingMediaFileTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3fccfae621a835d3dba420f43a5c3c68", "8ba5ec36c62ffb7a5243a221ac63cc4e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views, so only media_file_table itself is observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "media_file_table");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `media_file_table`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so a failed delete is rolled back; the WAL checkpoint and VACUUM still run
      // afterwards.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MediaFileDao getMediaFileDao() {
    if (mediaFileDao != null) {
      return mediaFileDao;
    } else {
      // Second check under the lock stops two threads that both saw null from creating separate
      // MediaFileDaoImpl instances.
      synchronized(this) {
        if(mediaFileDao == null) {
          mediaFileDao = new MediaFileDaoImpl(this);
        }
        return mediaFileDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations, so leaving version 1 needs migrations or a destructive fallback on
    // the builder.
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
    // MediaFileDaoImpl reports the converters it needs so Room can verify each was supplied.
    _typeConvertersMap.put(MediaFileDao.class, MediaFileDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
