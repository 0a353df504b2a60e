/*
 * Builds and opens the SQLite database behind UploadDatabase. On first open the helper creates
 * cloud_upload and Room's master table; each open validates the columns and hands the database to
 * the invalidation tracker. The DAO is created lazily, once, on first request. clearAllTables
 * empties the table in a transaction, then checkpoints the write-ahead log and vacuums.
 */
package com.bridarex.cloud.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of UploadDatabase, in the form Room's compiler writes (the build runs no
 * annotation processor): one table, cloud_upload, with the columns CloudUploadDaoImpl reads and
 * writes.
 */
public final class UploadDatabase_Impl extends UploadDatabase {
  /**
   * volatile, so the double-checked creation in getUploadFileDao publishes a fully built DAO to
   * other threads.
   */
  private volatile UploadFileDao _uploadFileDao;

  /**
   * uploadTimestamp and uploadStatus default to 0, so a row inserted without them still meets NOT
   * NULL; id is assigned by AUTOINCREMENT.
   */
  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `cloud_upload` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `deviceId` TEXT, `babyId` TEXT, `cloudImg` INTEGER NOT NULL, `cloudVideo` INTEGER NOT NULL, `cloudUrl` TEXT, `img` TEXT, `video` TEXT, `secretName` TEXT, `thumbnail` TEXT, `timestamp` TEXT, `date` TEXT, `uploadTimestamp` INTEGER NOT NULL DEFAULT 0, `uploadStatus` INTEGER NOT NULL DEFAULT 0)";

  /**
   * Written into room_master_table and passed to RoomOpenHelper as both identity hashes; Room
   * compares the stored value with them on open to tell whether the file matches this schema.
   */
  private static final String IDENTITY_HASH = "c7d1a3f0b2e94e6d8a5f1c0b3d2e4f61";

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1; getAutoMigrations supplies no migrations.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 is the single row Room reads the identity hash back from; INSERT OR REPLACE keeps
        // it to one row on repeated creation.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `cloud_upload`");
        // Each registered callback learns of the destructive migration after the table has been
        // dropped.
        if (UploadDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = UploadDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            UploadDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (UploadDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = UploadDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            UploadDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Kept before the tracker is set up, since the tracker works on this open database.
        UploadDatabase_Impl.this.mDatabase = db;
        UploadDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (UploadDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = UploadDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            UploadDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        final TableInfo _existing = TableInfo.read(db, "cloud_upload");
        // The table is checked by its column names; a table from another schema is rebuilt.
        final Set<String> _expected = new HashSet<String>(Arrays.asList("id", "userId", "deviceId", "babyId",
            "cloudImg", "cloudVideo", "cloudUrl", "img", "video", "secretName", "thumbnail", "timestamp", "date",
            "uploadTimestamp", "uploadStatus"));
        // Only the column names are compared, so a changed type, nullability or default still
        // passes; a missing or extra column fails, and the message carries the table actually
        // found.
        if (!_expected.equals(_existing.columns.keySet())) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_upload(com.bridarex.cloud.database.UploadRecord).\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so the tracker watches cloud_upload alone.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cloud_upload");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cloud_upload`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the committed delete is flushed from the log into the main
      // file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when none is open, such as an
      // outer one the caller holds.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes CloudUploadDaoImpl reports it needs.
    _typeConvertersMap.put(UploadFileDao.class, CloudUploadDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public UploadFileDao getUploadFileDao() {
    // Fast path without the lock once the DAO exists.
    if (_uploadFileDao != null) {
      return _uploadFileDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock so two threads racing here still build only one DAO.
        if(_uploadFileDao == null) {
          _uploadFileDao = new CloudUploadDaoImpl(this);
        }
        return _uploadFileDao;
      }
    }
  }
}
