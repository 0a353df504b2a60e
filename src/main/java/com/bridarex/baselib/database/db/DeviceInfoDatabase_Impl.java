/*
 * Backs the device_info table with a Room database at schema version 17, supplying the SQL that
 * creates it, the expected schema used to check an existing file, and the single DAO used to reach
 * it. Room calls createOpenHelper when the database is first needed. The RoomOpenHelper built
 * there runs createAllTables and onCreate for a fresh file, onPreMigrate, migrations and
 * onValidateSchema for an older one, and onOpen every time. onOpen stores the live connection in
 * mDatabase and starts the invalidation tracker, which createInvalidationTracker set up to watch
 * only device_info. The DAO is built lazily and shared through the volatile deviceInfoDao field.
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

import data.media.DeviceInfoDao;
import data.media.DeviceInfoDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceInfoDatabase_Impl extends DeviceInfoDatabase {
  // Holds the one DAO for this database; volatile so the unlocked read in getDeviceInfoDao sees a
  // fully built instance published by another thread.
  public volatile DeviceInfoDao deviceInfoDao;

  // Builds the platform open helper from the caller's configuration: the RoomOpenHelper callback
  // carries all schema logic, and config.sqliteOpenHelperFactory produces the concrete helper for
  // the file named by config.name.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 17 is compared with the file's stored version to choose create, upgrade or
    // downgrade; the first string after the delegate must match the hash that createAllTables
    // writes, the second is also accepted, and opening fails when the stored hash matches neither.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Nullability here must agree with onValidateSchema: every INTEGER column is NOT NULL and
        // every TEXT column allows null, so a change to one place has to be mirrored in the other
        // or validation fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_info` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uId` TEXT, `device_id` TEXT, `device_name` TEXT, `device_type` INTEGER NOT NULL, `device_account` TEXT, `device_password` TEXT, `bind_time` TEXT, `warning` INTEGER NOT NULL, `ware_version` TEXT, `scene_name` TEXT, `sort` TEXT, `tutk_id` TEXT, `permission_status` INTEGER NOT NULL, `share_status` INTEGER NOT NULL, `share_count` INTEGER NOT NULL, `originalUid` TEXT, `babyVoicePermission` INTEGER NOT NULL, `connection_statue` INTEGER NOT NULL, `pushSwitch` TEXT, `nickname` TEXT, `dateBirth` TEXT, `permissionReview` TEXT, `permissionControl` TEXT, `permissionPush` TEXT, `permissionSpeak` TEXT, `babyState` INTEGER NOT NULL, `babyMode` INTEGER NOT NULL, `wifiStrength` TEXT, `wifiQuality` TEXT, `permissionSettings` TEXT, `deviceSort` INTEGER NOT NULL, `chairState` INTEGER NOT NULL, `chairBatterySize` INTEGER NOT NULL, `chairMealTime` INTEGER NOT NULL, `chairLastMealTime` INTEGER NOT NULL, `reminderState` INTEGER NOT NULL, `remindSwitchState` INTEGER NOT NULL, `reminderBattery` INTEGER NOT NULL, `p2pDeviceName` TEXT, `deviceSecrect` TEXT, `productId` TEXT, `shareName` TEXT)");
        // Non-unique index on device_id; IF NOT EXISTS lets the statement run harmlessly against a
        // file that already has it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_info_device_id` ON `device_info` (`device_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 is fixed and INSERT OR REPLACE overwrites it, so the table only ever holds one
        // identity row, which the open helper reads back on open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0892f2c1256e4e3df2684c3a7268ed47')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Reached when a destructive migration is permitted; the open helper follows it with
        // createAllTables, so all rows are lost but the schema comes back.
        db.execSQL("DROP TABLE IF EXISTS `device_info`");
        // The guard skips notification when no callback list was supplied; otherwise callbacks are
        // told in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs once, right after createAllTables on a brand-new file, handing the fresh database
        // to each callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The connection is stored before the tracker and callbacks run, so anything they do
        // through this RoomDatabase uses the open connection.
        mDatabase = db;
        // Prepares change tracking on this connection so later writes to device_info can be
        // reported to observers.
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
        // Drops any FTS sync triggers before migrations run so they cannot fire against tables
        // being altered; this schema itself defines no FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Rebuilds the expected shape of device_info and compares it with the live file; the open
      // helper calls this after creation or migration and fails the open with the returned message
      // when it reports false.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Capacity 43 equals the column count; each Column is name, declared type, not-null flag,
        // primary-key position, default and origin, so _id sits at key position 1 and every other
        // column at 0.
        final HashMap<String, TableInfo.Column> _columnsDeviceInfo = new HashMap<String, TableInfo.Column>(43);
        _columnsDeviceInfo.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsDeviceInfo.put("uId", new TableInfo.Column("uId", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0, null, 1));
        // device_type is NOT NULL in the CREATE statement, hence true here; uId, declared without
        // NOT NULL, carries false.
        _columnsDeviceInfo.put("device_type", new TableInfo.Column("device_type", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("device_account", new TableInfo.Column("device_account", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("device_password", new TableInfo.Column("device_password", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("bind_time", new TableInfo.Column("bind_time", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("warning", new TableInfo.Column("warning", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("ware_version", new TableInfo.Column("ware_version", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("scene_name", new TableInfo.Column("scene_name", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("sort", new TableInfo.Column("sort", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("tutk_id", new TableInfo.Column("tutk_id", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permission_status", new TableInfo.Column("permission_status", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("share_status", new TableInfo.Column("share_status", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("share_count", new TableInfo.Column("share_count", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("originalUid", new TableInfo.Column("originalUid", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("babyVoicePermission", new TableInfo.Column("babyVoicePermission", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("connection_statue", new TableInfo.Column("connection_statue", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("pushSwitch", new TableInfo.Column("pushSwitch", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("nickname", new TableInfo.Column("nickname", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("dateBirth", new TableInfo.Column("dateBirth", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permissionReview", new TableInfo.Column("permissionReview", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permissionControl", new TableInfo.Column("permissionControl", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permissionPush", new TableInfo.Column("permissionPush", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permissionSpeak", new TableInfo.Column("permissionSpeak", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("babyState", new TableInfo.Column("babyState", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("babyMode", new TableInfo.Column("babyMode", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("wifiStrength", new TableInfo.Column("wifiStrength", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("wifiQuality", new TableInfo.Column("wifiQuality", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("permissionSettings", new TableInfo.Column("permissionSettings", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("deviceSort", new TableInfo.Column("deviceSort", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("chairState", new TableInfo.Column("chairState", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("chairBatterySize", new TableInfo.Column("chairBatterySize", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("chairMealTime", new TableInfo.Column("chairMealTime", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("chairLastMealTime", new TableInfo.Column("chairLastMealTime", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("reminderState", new TableInfo.Column("reminderState", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("remindSwitchState", new TableInfo.Column("remindSwitchState", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("reminderBattery", new TableInfo.Column("reminderBattery", "INTEGER", true, 0, null, 1));
        _columnsDeviceInfo.put("p2pDeviceName", new TableInfo.Column("p2pDeviceName", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("deviceSecrect", new TableInfo.Column("deviceSecrect", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("productId", new TableInfo.Column("productId", "TEXT", false, 0, null, 1));
        _columnsDeviceInfo.put("shareName", new TableInfo.Column("shareName", "TEXT", false, 0, null, 1));
        // No foreign keys are expected, and the single index must match by name, non-uniqueness,
        // column list and ASC order, so a file whose index differs in any of these fails
        // validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceInfo = new HashSet<TableInfo.Index>(1);
        _indicesDeviceInfo.add(new TableInfo.Index("index_device_info_device_id", false, Arrays.asList("device_id"), Arrays.asList("ASC")));
        final TableInfo _infoDeviceInfo = new TableInfo("device_info", _columnsDeviceInfo, _foreignKeysDeviceInfo, _indicesDeviceInfo);
        // Reads columns, keys and indices of the table as it exists; if the table is missing the
        // read yields no columns and the comparison fails.
        final TableInfo _existingDeviceInfo = TableInfo.read(db, "device_info");
        if (!_infoDeviceInfo.equals(_existingDeviceInfo)) {
          // The message names the table and entity, then prints expected and found schemas so a
          // mismatch can be diagnosed from the failure alone.
          return new RoomOpenHelper.ValidationResult(false, "device_info(com.bridarex.baselib.database.entity.DeviceInfoEntity).\n"
                  + " Expected:\n" + _infoDeviceInfo + "\n"
                  + " Found:\n" + _existingDeviceInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0892f2c1256e4e3df2684c3a7268ed47", "4258d58b133411c687c07037891122da");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Empty shadow-table and view maps mean device_info is tracked directly, with no FTS content
  // table or view mapped onto it.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_info");
  }

  // Deletes every row instead of dropping the table, so the schema, index and identity row stay
  // intact.
  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the delete
    // and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `device_info`");
      super.setTransactionSuccessful();
    } finally {
      // Sitting in finally, endTransaction still runs if the delete throws, rolling it back
      // because setTransactionSuccessful was skipped; the checkpoint and VACUUM run in either
      // case.
      super.endTransaction();
      // A full checkpoint moves the write-ahead log into the main file before VACUUM; the cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when the caller still has an
      // outer transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: the first read avoids the lock once the DAO exists, and the second
  // check under the lock stops two racing threads from each building a DeviceInfoDaoImpl.
  @Override
  public DeviceInfoDao getDeviceInfoDao() {
    if (deviceInfoDao != null) {
      return deviceInfoDao;
    } else {
      synchronized(this) {
        if(deviceInfoDao == null) {
          deviceInfoDao = new DeviceInfoDaoImpl(this);
        }
        return deviceInfoDao;
      }
    }
  }

  // No automatic migrations are declared, so a version change depends on migrations or a
  // destructive fallback configured on the builder.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Empty, matching the empty auto-migration list, so the builder need supply no spec instances.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Maps each DAO to the converter classes it needs so Room can check they were provided;
  // DeviceInfoDaoImpl reports its own list.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceInfoDao.class, DeviceInfoDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
