/*
 * Sets up the Room database that holds the single material_cache table. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and opens the schema at version 1. The
 * open helper factory from the configuration builds the actual helper around that delegate. The
 * invalidation tracker watches material_cache, clearAllTables empties it, and getMaterialCacheDao
 * lazily builds one DAO shared by callers. No type converters, auto-migrations or migration specs
 * are declared.
 */
package com.bridarex.time_diary.database;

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

public final class MaterialCacheDatabase_Impl extends MaterialCacheDatabase {
  /**
   * volatile lets the unsynchronized first check in getMaterialCacheDao see a fully published DAO
   * built by another thread.
   */
  private volatile MaterialCacheDao _materialCacheDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 1 is the schema version handed to the open helper, and the first string after the
    // delegate must equal the hash written into room_master_table in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `material_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uri` TEXT NOT NULL, `createTime` TEXT NOT NULL)");
        // This is a non-unique index on id, and onValidateSchema expects exactly this index, so
        // changing one without the other fails validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_material_cache_id` ON `material_cache` (`id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '663bfd7ba4f56c5027fabd08f3cff090')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `material_cache`");
        // Registered callbacks hear of the destructive migration only after the table is dropped,
        // and a null callback list is skipped.
        if (mCallbacks != null) {
          int size = mCallbacks.size();
          for (int i = 0; i < size; i += 1) {
            mCallbacks.get(i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          int size = mCallbacks.size();
          for (int i = 0; i < size; i += 1) {
            mCallbacks.get(i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database reference and invalidation tracker are set before user callbacks run, so
        // those callbacks see an initialized database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          int size = mCallbacks.size();
          for (int i = 0; i < size; i += 1) {
            mCallbacks.get(i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Drops any FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Builds the expected shape: id at primary key position 1, uri and createTime as NOT NULL
        // text with no default, no foreign keys and one index.
        final HashMap<String, TableInfo.Column> _columnsMaterialCache = new HashMap<String, TableInfo.Column>(3);
        _columnsMaterialCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMaterialCache.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
        _columnsMaterialCache.put("createTime", new TableInfo.Column("createTime", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMaterialCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMaterialCache = new HashSet<TableInfo.Index>(1);
        _indicesMaterialCache.add(new TableInfo.Index("index_material_cache_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoMaterialCache = new TableInfo("material_cache", _columnsMaterialCache, _foreignKeysMaterialCache, _indicesMaterialCache);
        final TableInfo _existingMaterialCache = TableInfo.read(db, "material_cache");
        // Any difference in columns, keys or indices returns an invalid result whose message
        // prints the expected and found tables.
        if (!_infoMaterialCache.equals(_existingMaterialCache)) {
          return new RoomOpenHelper.ValidationResult(false, "material_cache(com.bridarex.time_diary.database.MaterialCacheEntity).\n"
                  + " Expected:\n" + _infoMaterialCache + "\n"
                  + " Found:\n" + _existingMaterialCache);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "663bfd7ba4f56c5027fabd08f3cff090", "8825f34ec61f31ab27f5181b8b47ccb1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only changes to material_cache are tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "material_cache");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Rows are deleted inside a transaction, and the checkpoint and VACUUM run in finally after
      // that transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `material_cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MaterialCacheDao.class, MaterialCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // An empty list, since no automatic migrations exist for this schema.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  /**
   * Creates the DAO lazily, once, using double-checked locking.
   */
  @Override
  public MaterialCacheDao getMaterialCacheDao() {
    if (_materialCacheDao != null) {
      return _materialCacheDao;
    } else {
      synchronized(this) {
        // The check is repeated under the lock so that two threads that both saw null build only
        // one DAO.
        if(_materialCacheDao == null) {
          _materialCacheDao = new MaterialCacheDao_Impl(this);
        }
        return _materialCacheDao;
      }
    }
  }
}
