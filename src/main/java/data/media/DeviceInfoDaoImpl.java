/*
 * Stores, changes, removes and reads device_info rows for DeviceInfoEntity objects through a Room
 * database. The constructor builds three statement adapters: one for insert-or-replace, one for
 * delete by _id and one for update by _id. Each adapter's bind method copies entity fields onto
 * numbered placeholders in the same order as its column list. The write methods wrap a single
 * adapter call in a transaction on the shared database and return either a row id or a count of
 * affected rows. The two read methods run a SELECT, look up each column index by name once, and
 * copy rows back into new entities, checking every text column for NULL before reading it.
 */
package data.media;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bridarex.baselib.database.entity.DeviceInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method works against the RoomDatabase given to the constructor. The adapters are built
 * once there and reused by all later calls, so one instance serves any number of calls against
 * that database.
 */
public final class DeviceInfoDaoImpl implements DeviceInfoDao {
  /**
   * Database shared by the three adapters and both queries; each public method checks it for a
   * suspending transaction before doing any work.
   */
  public final RoomDatabase __db;

  /**
   * Used only by insertAndReturnId. Its SQL replaces a row that clashes on a unique key instead of
   * failing.
   */
  public final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

  /**
   * Used by both delete and deleteAll. Its bind reads nothing but _id, so the other fields of the
   * entity passed in make no difference to which row goes.
   */
  public final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __deletionAdapterOfDeviceInfoEntity;

  /**
   * Used only by update. Rows are located by the entity's _id, and every other column is
   * overwritten from the entity.
   */
  public final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __updateAdapterOfDeviceInfoEntity;

  /**
   * Only builds the adapters here; no SQL runs until a write method hands an entity to one of
   * them.
   */
  public DeviceInfoDaoImpl(RoomDatabase __db_) {
    this.__db = __db_;
    // The placeholder order in createQuery and the index numbers in bind must stay in step: 1 is
    // _id, 2 is uId, and so on up to 43 for shareName. Adding, removing or moving a column means
    // changing both here and in the update adapter's copy of the same list.
    this.__insertionAdapterOfDeviceInfoEntity = new EntityInsertionAdapter<DeviceInfoEntity>(__db_) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound _id of 0 into NULL, so an entity whose _id was left at 0 is
        // written without an explicit id, while any other value is written as given. OR REPLACE
        // means a row that conflicts on a unique key is deleted and this one inserted, so the call
        // acts as an upsert rather than throwing a constraint error.
        return "INSERT OR REPLACE INTO `device_info` (`_id`,`uId`,`device_id`,`device_name`,`device_type`,`device_account`,`device_password`,`bind_time`,`warning`,`ware_version`,`scene_name`,`sort`,`tutk_id`,`permission_status`,`share_status`,`share_count`,`originalUid`,`babyVoicePermission`,`connection_statue`,`pushSwitch`,`nickname`,`dateBirth`,`permissionReview`,`permissionControl`,`permissionPush`,`permissionSpeak`,`babyState`,`babyMode`,`wifiStrength`,`wifiQuality`,`permissionSettings`,`deviceSort`,`chairState`,`chairBatterySize`,`chairMealTime`,`chairLastMealTime`,`reminderState`,`remindSwitchState`,`reminderBattery`,`p2pDeviceName`,`deviceSecrect`,`productId`,`shareName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called once per entity, just before the insert executes, to fill all 43 placeholders.
      @Override
      public void bind(SupportSQLiteStatement statement, DeviceInfoEntity entity) {
        // _id is bound as a plain long and never as NULL; the nullif in the SQL is what handles
        // the 0 case.
        statement.bindLong(1, entity._id);
        // Each String field gets bindNull when it is null, because bindString rejects a null
        // value. The int fields are primitives and are bound directly with no branch.
        if (entity.uId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.uId);
        }
        if (entity.deviceId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.deviceId);
        }
        if (entity.deviceName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.deviceName);
        }
        // int fields such as deviceType are widened to long by bindLong and stored as SQLite
        // integers.
        statement.bindLong(5, entity.deviceType);
        if (entity.deviceAccount == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.deviceAccount);
        }
        if (entity.devicePassword == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.devicePassword);
        }
        if (entity.bindTime == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.bindTime);
        }
        statement.bindLong(9, entity.warning);
        if (entity.wareVersion == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.wareVersion);
        }
        if (entity.sceneName == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.sceneName);
        }
        if (entity.sort == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.sort);
        }
        if (entity.tutkId == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.tutkId);
        }
        // Positions 14 to 16 are three primitive int fields in a row, so none needs a null check.
        statement.bindLong(14, entity.permissionStatus);
        statement.bindLong(15, entity.shareStatus);
        statement.bindLong(16, entity.shareCount);
        if (entity.originalUid == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.originalUid);
        }
        statement.bindLong(18, entity.babyVoicePermission);
        statement.bindLong(19, entity.connectionStatue);
        if (entity.pushSwitch == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.pushSwitch);
        }
        if (entity.nickname == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.nickname);
        }
        if (entity.dateBirth == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.dateBirth);
        }
        if (entity.permissionReview == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.permissionReview);
        }
        if (entity.permissionControl == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.permissionControl);
        }
        if (entity.permissionPush == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.permissionPush);
        }
        if (entity.permissionSpeak == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.permissionSpeak);
        }
        // Positions 27 and 28 are primitive ints; the text fields sit at 20 to 26 and 29 to 31
        // around them.
        statement.bindLong(27, entity.babyState);
        statement.bindLong(28, entity.babyMode);
        if (entity.wifiStrength == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.wifiStrength);
        }
        if (entity.wifiQuality == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.wifiQuality);
        }
        if (entity.permissionSettings == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.permissionSettings);
        }
        // Positions 32 to 39 are all primitive int fields, so this run needs no null branches; the
        // same run is read back by getInt in both queries.
        statement.bindLong(32, entity.deviceSort);
        statement.bindLong(33, entity.chairState);
        statement.bindLong(34, entity.chairBatterySize);
        statement.bindLong(35, entity.chairMealTime);
        statement.bindLong(36, entity.chairLastMealTime);
        statement.bindLong(37, entity.reminderState);
        statement.bindLong(38, entity.remindSwitchState);
        statement.bindLong(39, entity.reminderBattery);
        if (entity.p2pDeviceName == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.p2pDeviceName);
        }
        if (entity.deviceSecrect == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.deviceSecrect);
        }
        if (entity.productId == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.productId);
        }
        // shareName fills the last placeholder, 43, which must line up with the 43rd question mark
        // in the VALUES list.
        if (entity.shareName == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.shareName);
        }
      }
    };
    // The delete adapter needs only the key, so its bind is a single line.
    this.__deletionAdapterOfDeviceInfoEntity = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(__db_) {
      @Override
      public String createQuery() {
        // If no row has the bound _id, nothing is deleted and the count passed back to the caller
        // is 0, with no error.
        return "DELETE FROM `device_info` WHERE `_id` = ?";
      }

      // Only the entity's _id is read, so a partly filled entity carrying the right _id still
      // removes the whole stored row.
      @Override
      public void bind(SupportSQLiteStatement statement, DeviceInfoEntity entity) {
        statement.bindLong(1, entity._id);
      }
    };
    // The update adapter's SET list repeats the insert column order, so its bind reuses positions
    // 1 to 43 and adds position 44 for the WHERE clause.
    this.__updateAdapterOfDeviceInfoEntity = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(__db_) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement with an error, which then
        // skips the caller's success mark so the transaction rolls back. _id is set to the same
        // value it is matched on, so this path never changes a row's key.
        return "UPDATE OR ABORT `device_info` SET `_id` = ?,`uId` = ?,`device_id` = ?,`device_name` = ?,`device_type` = ?,`device_account` = ?,`device_password` = ?,`bind_time` = ?,`warning` = ?,`ware_version` = ?,`scene_name` = ?,`sort` = ?,`tutk_id` = ?,`permission_status` = ?,`share_status` = ?,`share_count` = ?,`originalUid` = ?,`babyVoicePermission` = ?,`connection_statue` = ?,`pushSwitch` = ?,`nickname` = ?,`dateBirth` = ?,`permissionReview` = ?,`permissionControl` = ?,`permissionPush` = ?,`permissionSpeak` = ?,`babyState` = ?,`babyMode` = ?,`wifiStrength` = ?,`wifiQuality` = ?,`permissionSettings` = ?,`deviceSort` = ?,`chairState` = ?,`chairBatterySize` = ?,`chairMealTime` = ?,`chairLastMealTime` = ?,`reminderState` = ?,`remindSwitchState` = ?,`reminderBattery` = ?,`p2pDeviceName` = ?,`deviceSecrect` = ?,`productId` = ?,`shareName` = ? WHERE `_id` = ?";
      }

      // Uses the same null rules as the insert bind, so a null String field writes NULL over
      // whatever value was stored before; callers must pass a fully filled entity to keep existing
      // column values.
      @Override
      public void bind(SupportSQLiteStatement statement, DeviceInfoEntity entity) {
        // Position 1 sets the _id column; the same value is bound again at 44 for the WHERE test.
        statement.bindLong(1, entity._id);
        if (entity.uId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.uId);
        }
        if (entity.deviceId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.deviceId);
        }
        if (entity.deviceName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.deviceName);
        }
        statement.bindLong(5, entity.deviceType);
        if (entity.deviceAccount == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.deviceAccount);
        }
        if (entity.devicePassword == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.devicePassword);
        }
        if (entity.bindTime == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.bindTime);
        }
        statement.bindLong(9, entity.warning);
        if (entity.wareVersion == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.wareVersion);
        }
        if (entity.sceneName == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.sceneName);
        }
        if (entity.sort == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.sort);
        }
        if (entity.tutkId == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.tutkId);
        }
        statement.bindLong(14, entity.permissionStatus);
        statement.bindLong(15, entity.shareStatus);
        statement.bindLong(16, entity.shareCount);
        if (entity.originalUid == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.originalUid);
        }
        statement.bindLong(18, entity.babyVoicePermission);
        statement.bindLong(19, entity.connectionStatue);
        if (entity.pushSwitch == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.pushSwitch);
        }
        if (entity.nickname == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.nickname);
        }
        if (entity.dateBirth == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.dateBirth);
        }
        if (entity.permissionReview == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.permissionReview);
        }
        if (entity.permissionControl == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.permissionControl);
        }
        if (entity.permissionPush == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.permissionPush);
        }
        if (entity.permissionSpeak == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.permissionSpeak);
        }
        statement.bindLong(27, entity.babyState);
        statement.bindLong(28, entity.babyMode);
        if (entity.wifiStrength == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.wifiStrength);
        }
        if (entity.wifiQuality == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.wifiQuality);
        }
        if (entity.permissionSettings == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.permissionSettings);
        }
        statement.bindLong(32, entity.deviceSort);
        statement.bindLong(33, entity.chairState);
        statement.bindLong(34, entity.chairBatterySize);
        statement.bindLong(35, entity.chairMealTime);
        statement.bindLong(36, entity.chairLastMealTime);
        statement.bindLong(37, entity.reminderState);
        statement.bindLong(38, entity.remindSwitchState);
        statement.bindLong(39, entity.reminderBattery);
        if (entity.p2pDeviceName == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.p2pDeviceName);
        }
        if (entity.deviceSecrect == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, entity.deviceSecrect);
        }
        if (entity.productId == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, entity.productId);
        }
        if (entity.shareName == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.shareName);
        }
        // Position 44 is the WHERE _id = ? placeholder. For example, an entity with _id 7 rewrites
        // every column of row 7 and handle reports 1. With an _id absent from the table, no row
        // matches and handle reports 0 without an error.
        statement.bindLong(44, entity._id);
      }
    };
  }

  /**
   * No type converters are needed, because every column is bound and read as a long, int or
   * String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Long insertAndReturnId(final DeviceInfoEntity deviceInfoEntity) {
    // Throws before any work if the calling context carries a suspending transaction that this
    // thread is not part of, so this blocking call cannot silently run outside that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfDeviceInfoEntity.insertAndReturnId(deviceInfoEntity);
      // Must come after the adapter call and before endTransaction; if the insert throws, this
      // line is skipped and the finally block rolls back instead of committing.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path, committing only when the success mark above was reached.
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final DeviceInfoEntity deviceInfoEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count starts at 0 and adds the affected-row count from handle, the same shape
      // deleteAll uses for several entities.
      int _total = 0;
      _total += __deletionAdapterOfDeviceInfoEntity.handle(deviceInfoEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final DeviceInfoEntity deviceInfoEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfDeviceInfoEntity.handle(deviceInfoEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<DeviceInfoEntity> deviceInfoList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the shared delete statement once per entity and adds up the affected
      // rows.
      _total += __deletionAdapterOfDeviceInfoEntity.handleMultiple(deviceInfoList);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceInfoEntity findByDeviceId(final String deviceId) {
    // SELECT * is safe for the mapping below because columns are found by name, so the table's
    // column order does not matter.
    final String _sql = "SELECT * FROM device_info WHERE device_id LIKE ?";
    // Takes a pooled statement sized for one argument. It goes back to the pool through release in
    // the finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite placeholders are numbered from 1.
    int _argIndex = 1;
    // A null deviceId binds NULL, and LIKE NULL is never true, so the method then returns null
    // rather than matching rows whose device_id is NULL.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Checked after binding but before the query, so a misuse fails without touching the database.
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned rather than copied into memory, and null passes
    // no cancellation signal, so the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. A missing column
      // throws IllegalArgumentException, so a schema lacking any of these names fails here rather
      // than filling the entity with wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
      final int _cursorIndexOfDeviceAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "device_account");
      final int _cursorIndexOfDevicePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_password");
      final int _cursorIndexOfBindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_time");
      final int _cursorIndexOfWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "warning");
      final int _cursorIndexOfWareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ware_version");
      final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfTutkId = CursorUtil.getColumnIndexOrThrow(_cursor, "tutk_id");
      final int _cursorIndexOfPermissionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_status");
      final int _cursorIndexOfShareStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "share_status");
      final int _cursorIndexOfShareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "share_count");
      final int _cursorIndexOfOriginalUid = CursorUtil.getColumnIndexOrThrow(_cursor, "originalUid");
      final int _cursorIndexOfBabyVoicePermission = CursorUtil.getColumnIndexOrThrow(_cursor, "babyVoicePermission");
      final int _cursorIndexOfConnectionStatue = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_statue");
      final int _cursorIndexOfPushSwitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pushSwitch");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfDateBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateBirth");
      final int _cursorIndexOfPermissionReview = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionReview");
      final int _cursorIndexOfPermissionControl = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionControl");
      final int _cursorIndexOfPermissionPush = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionPush");
      final int _cursorIndexOfPermissionSpeak = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionSpeak");
      final int _cursorIndexOfBabyState = CursorUtil.getColumnIndexOrThrow(_cursor, "babyState");
      final int _cursorIndexOfBabyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "babyMode");
      final int _cursorIndexOfWifiStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiStrength");
      final int _cursorIndexOfWifiQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiQuality");
      final int _cursorIndexOfPermissionSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionSettings");
      final int _cursorIndexOfDeviceSort = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSort");
      final int _cursorIndexOfChairState = CursorUtil.getColumnIndexOrThrow(_cursor, "chairState");
      final int _cursorIndexOfChairBatterySize = CursorUtil.getColumnIndexOrThrow(_cursor, "chairBatterySize");
      final int _cursorIndexOfChairMealTime = CursorUtil.getColumnIndexOrThrow(_cursor, "chairMealTime");
      final int _cursorIndexOfChairLastMealTime = CursorUtil.getColumnIndexOrThrow(_cursor, "chairLastMealTime");
      final int _cursorIndexOfReminderState = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderState");
      final int _cursorIndexOfRemindSwitchState = CursorUtil.getColumnIndexOrThrow(_cursor, "remindSwitchState");
      final int _cursorIndexOfReminderBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderBattery");
      final int _cursorIndexOfP2pDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "p2pDeviceName");
      final int _cursorIndexOfDeviceSecrect = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSecrect");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfShareName = CursorUtil.getColumnIndexOrThrow(_cursor, "shareName");
      // Assigned exactly once, on one of the two branches below.
      final DeviceInfoEntity _result;
      // moveToFirst is false on an empty result, which leads to the null return; only the first
      // row is ever read, even when several match.
      if (_cursor.moveToFirst()) {
        _result = new DeviceInfoEntity();
        // _id and the int columns are read straight into primitive fields, while each text column
        // is checked with isNull first so a stored NULL becomes a null field.
        _result._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUId)) {
          _result.uId = null;
        } else {
          _result.uId = _cursor.getString(_cursorIndexOfUId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _result.deviceName = null;
        } else {
          _result.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        // deviceType is a primitive int, so it is read with getInt and has no null branch.
        _result.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
        if (_cursor.isNull(_cursorIndexOfDeviceAccount)) {
          _result.deviceAccount = null;
        } else {
          _result.deviceAccount = _cursor.getString(_cursorIndexOfDeviceAccount);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePassword)) {
          _result.devicePassword = null;
        } else {
          _result.devicePassword = _cursor.getString(_cursorIndexOfDevicePassword);
        }
        if (_cursor.isNull(_cursorIndexOfBindTime)) {
          _result.bindTime = null;
        } else {
          _result.bindTime = _cursor.getString(_cursorIndexOfBindTime);
        }
        _result.warning = _cursor.getInt(_cursorIndexOfWarning);
        if (_cursor.isNull(_cursorIndexOfWareVersion)) {
          _result.wareVersion = null;
        } else {
          _result.wareVersion = _cursor.getString(_cursorIndexOfWareVersion);
        }
        if (_cursor.isNull(_cursorIndexOfSceneName)) {
          _result.sceneName = null;
        } else {
          _result.sceneName = _cursor.getString(_cursorIndexOfSceneName);
        }
        if (_cursor.isNull(_cursorIndexOfSort)) {
          _result.sort = null;
        } else {
          _result.sort = _cursor.getString(_cursorIndexOfSort);
        }
        if (_cursor.isNull(_cursorIndexOfTutkId)) {
          _result.tutkId = null;
        } else {
          _result.tutkId = _cursor.getString(_cursorIndexOfTutkId);
        }
        _result.permissionStatus = _cursor.getInt(_cursorIndexOfPermissionStatus);
        _result.shareStatus = _cursor.getInt(_cursorIndexOfShareStatus);
        _result.shareCount = _cursor.getInt(_cursorIndexOfShareCount);
        if (_cursor.isNull(_cursorIndexOfOriginalUid)) {
          _result.originalUid = null;
        } else {
          _result.originalUid = _cursor.getString(_cursorIndexOfOriginalUid);
        }
        _result.babyVoicePermission = _cursor.getInt(_cursorIndexOfBabyVoicePermission);
        _result.connectionStatue = _cursor.getInt(_cursorIndexOfConnectionStatue);
        if (_cursor.isNull(_cursorIndexOfPushSwitch)) {
          _result.pushSwitch = null;
        } else {
          _result.pushSwitch = _cursor.getString(_cursorIndexOfPushSwitch);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _result.nickname = null;
        } else {
          _result.nickname = _cursor.getString(_cursorIndexOfNickname);
        }
        if (_cursor.isNull(_cursorIndexOfDateBirth)) {
          _result.dateBirth = null;
        } else {
          _result.dateBirth = _cursor.getString(_cursorIndexOfDateBirth);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionReview)) {
          _result.permissionReview = null;
        } else {
          _result.permissionReview = _cursor.getString(_cursorIndexOfPermissionReview);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionControl)) {
          _result.permissionControl = null;
        } else {
          _result.permissionControl = _cursor.getString(_cursorIndexOfPermissionControl);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionPush)) {
          _result.permissionPush = null;
        } else {
          _result.permissionPush = _cursor.getString(_cursorIndexOfPermissionPush);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionSpeak)) {
          _result.permissionSpeak = null;
        } else {
          _result.permissionSpeak = _cursor.getString(_cursorIndexOfPermissionSpeak);
        }
        _result.babyState = _cursor.getInt(_cursorIndexOfBabyState);
        _result.babyMode = _cursor.getInt(_cursorIndexOfBabyMode);
        if (_cursor.isNull(_cursorIndexOfWifiStrength)) {
          _result.wifiStrength = null;
        } else {
          _result.wifiStrength = _cursor.getString(_cursorIndexOfWifiStrength);
        }
        if (_cursor.isNull(_cursorIndexOfWifiQuality)) {
          _result.wifiQuality = null;
        } else {
          _result.wifiQuality = _cursor.getString(_cursorIndexOfWifiQuality);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionSettings)) {
          _result.permissionSettings = null;
        } else {
          _result.permissionSettings = _cursor.getString(_cursorIndexOfPermissionSettings);
        }
        // The eight int columns from deviceSort to reminderBattery mirror placeholders 32 to 39 in
        // both write adapters.
        _result.deviceSort = _cursor.getInt(_cursorIndexOfDeviceSort);
        _result.chairState = _cursor.getInt(_cursorIndexOfChairState);
        _result.chairBatterySize = _cursor.getInt(_cursorIndexOfChairBatterySize);
        _result.chairMealTime = _cursor.getInt(_cursorIndexOfChairMealTime);
        _result.chairLastMealTime = _cursor.getInt(_cursorIndexOfChairLastMealTime);
        _result.reminderState = _cursor.getInt(_cursorIndexOfReminderState);
        _result.remindSwitchState = _cursor.getInt(_cursorIndexOfRemindSwitchState);
        _result.reminderBattery = _cursor.getInt(_cursorIndexOfReminderBattery);
        if (_cursor.isNull(_cursorIndexOfP2pDeviceName)) {
          _result.p2pDeviceName = null;
        } else {
          _result.p2pDeviceName = _cursor.getString(_cursorIndexOfP2pDeviceName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSecrect)) {
          _result.deviceSecrect = null;
        } else {
          _result.deviceSecrect = _cursor.getString(_cursorIndexOfDeviceSecrect);
        }
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _result.productId = null;
        } else {
          _result.productId = _cursor.getString(_cursorIndexOfProductId);
        }
        if (_cursor.isNull(_cursorIndexOfShareName)) {
          _result.shareName = null;
        } else {
          _result.shareName = _cursor.getString(_cursorIndexOfShareName);
        }
      } else {
        // Reached when no row matched the pattern or the argument was null.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both run even if reading a
      // column throws, so neither the cursor nor the pooled statement is left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeviceInfoEntity> queryAll() {
    final String _sql = "SELECT * FROM device_info";
    // Zero arguments, so nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved once for the whole loop rather than once per row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
      final int _cursorIndexOfDeviceAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "device_account");
      final int _cursorIndexOfDevicePassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_password");
      final int _cursorIndexOfBindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bind_time");
      final int _cursorIndexOfWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "warning");
      final int _cursorIndexOfWareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ware_version");
      final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final int _cursorIndexOfTutkId = CursorUtil.getColumnIndexOrThrow(_cursor, "tutk_id");
      final int _cursorIndexOfPermissionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_status");
      final int _cursorIndexOfShareStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "share_status");
      final int _cursorIndexOfShareCount = CursorUtil.getColumnIndexOrThrow(_cursor, "share_count");
      final int _cursorIndexOfOriginalUid = CursorUtil.getColumnIndexOrThrow(_cursor, "originalUid");
      final int _cursorIndexOfBabyVoicePermission = CursorUtil.getColumnIndexOrThrow(_cursor, "babyVoicePermission");
      final int _cursorIndexOfConnectionStatue = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_statue");
      final int _cursorIndexOfPushSwitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pushSwitch");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfDateBirth = CursorUtil.getColumnIndexOrThrow(_cursor, "dateBirth");
      final int _cursorIndexOfPermissionReview = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionReview");
      final int _cursorIndexOfPermissionControl = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionControl");
      final int _cursorIndexOfPermissionPush = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionPush");
      final int _cursorIndexOfPermissionSpeak = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionSpeak");
      final int _cursorIndexOfBabyState = CursorUtil.getColumnIndexOrThrow(_cursor, "babyState");
      final int _cursorIndexOfBabyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "babyMode");
      final int _cursorIndexOfWifiStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiStrength");
      final int _cursorIndexOfWifiQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiQuality");
      final int _cursorIndexOfPermissionSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionSettings");
      final int _cursorIndexOfDeviceSort = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSort");
      final int _cursorIndexOfChairState = CursorUtil.getColumnIndexOrThrow(_cursor, "chairState");
      final int _cursorIndexOfChairBatterySize = CursorUtil.getColumnIndexOrThrow(_cursor, "chairBatterySize");
      final int _cursorIndexOfChairMealTime = CursorUtil.getColumnIndexOrThrow(_cursor, "chairMealTime");
      final int _cursorIndexOfChairLastMealTime = CursorUtil.getColumnIndexOrThrow(_cursor, "chairLastMealTime");
      final int _cursorIndexOfReminderState = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderState");
      final int _cursorIndexOfRemindSwitchState = CursorUtil.getColumnIndexOrThrow(_cursor, "remindSwitchState");
      final int _cursorIndexOfReminderBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderBattery");
      final int _cursorIndexOfP2pDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "p2pDeviceName");
      final int _cursorIndexOfDeviceSecrect = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSecrect");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfShareName = CursorUtil.getColumnIndexOrThrow(_cursor, "shareName");
      // The list is presized to the cursor's row count. For example, a table of 5 rows gives
      // capacity 5, and the loop then adds exactly 5 items.
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row 0 and the
      // loop ends when the rows run out.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        // A fresh entity is created per row, so the list never holds the same object twice and
        // callers may change items independently.
        _item = new DeviceInfoEntity();
        // Field-by-field copy identical to the one in findByDeviceId; a change to one mapping must
        // be made in both.
        _item._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUId)) {
          _item.uId = null;
        } else {
          _item.uId = _cursor.getString(_cursorIndexOfUId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _item.deviceName = null;
        } else {
          _item.deviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        _item.deviceType = _cursor.getInt(_cursorIndexOfDeviceType);
        if (_cursor.isNull(_cursorIndexOfDeviceAccount)) {
          _item.deviceAccount = null;
        } else {
          _item.deviceAccount = _cursor.getString(_cursorIndexOfDeviceAccount);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePassword)) {
          _item.devicePassword = null;
        } else {
          _item.devicePassword = _cursor.getString(_cursorIndexOfDevicePassword);
        }
        if (_cursor.isNull(_cursorIndexOfBindTime)) {
          _item.bindTime = null;
        } else {
          _item.bindTime = _cursor.getString(_cursorIndexOfBindTime);
        }
        _item.warning = _cursor.getInt(_cursorIndexOfWarning);
        if (_cursor.isNull(_cursorIndexOfWareVersion)) {
          _item.wareVersion = null;
        } else {
          _item.wareVersion = _cursor.getString(_cursorIndexOfWareVersion);
        }
        if (_cursor.isNull(_cursorIndexOfSceneName)) {
          _item.sceneName = null;
        } else {
          _item.sceneName = _cursor.getString(_cursorIndexOfSceneName);
        }
        if (_cursor.isNull(_cursorIndexOfSort)) {
          _item.sort = null;
        } else {
          _item.sort = _cursor.getString(_cursorIndexOfSort);
        }
        if (_cursor.isNull(_cursorIndexOfTutkId)) {
          _item.tutkId = null;
        } else {
          _item.tutkId = _cursor.getString(_cursorIndexOfTutkId);
        }
        _item.permissionStatus = _cursor.getInt(_cursorIndexOfPermissionStatus);
        _item.shareStatus = _cursor.getInt(_cursorIndexOfShareStatus);
        _item.shareCount = _cursor.getInt(_cursorIndexOfShareCount);
        if (_cursor.isNull(_cursorIndexOfOriginalUid)) {
          _item.originalUid = null;
        } else {
          _item.originalUid = _cursor.getString(_cursorIndexOfOriginalUid);
        }
        _item.babyVoicePermission = _cursor.getInt(_cursorIndexOfBabyVoicePermission);
        _item.connectionStatue = _cursor.getInt(_cursorIndexOfConnectionStatue);
        if (_cursor.isNull(_cursorIndexOfPushSwitch)) {
          _item.pushSwitch = null;
        } else {
          _item.pushSwitch = _cursor.getString(_cursorIndexOfPushSwitch);
        }
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _item.nickname = null;
        } else {
          _item.nickname = _cursor.getString(_cursorIndexOfNickname);
        }
        if (_cursor.isNull(_cursorIndexOfDateBirth)) {
          _item.dateBirth = null;
        } else {
          _item.dateBirth = _cursor.getString(_cursorIndexOfDateBirth);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionReview)) {
          _item.permissionReview = null;
        } else {
          _item.permissionReview = _cursor.getString(_cursorIndexOfPermissionReview);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionControl)) {
          _item.permissionControl = null;
        } else {
          _item.permissionControl = _cursor.getString(_cursorIndexOfPermissionControl);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionPush)) {
          _item.permissionPush = null;
        } else {
          _item.permissionPush = _cursor.getString(_cursorIndexOfPermissionPush);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionSpeak)) {
          _item.permissionSpeak = null;
        } else {
          _item.permissionSpeak = _cursor.getString(_cursorIndexOfPermissionSpeak);
        }
        _item.babyState = _cursor.getInt(_cursorIndexOfBabyState);
        _item.babyMode = _cursor.getInt(_cursorIndexOfBabyMode);
        if (_cursor.isNull(_cursorIndexOfWifiStrength)) {
          _item.wifiStrength = null;
        } else {
          _item.wifiStrength = _cursor.getString(_cursorIndexOfWifiStrength);
        }
        if (_cursor.isNull(_cursorIndexOfWifiQuality)) {
          _item.wifiQuality = null;
        } else {
          _item.wifiQuality = _cursor.getString(_cursorIndexOfWifiQuality);
        }
        if (_cursor.isNull(_cursorIndexOfPermissionSettings)) {
          _item.permissionSettings = null;
        } else {
          _item.permissionSettings = _cursor.getString(_cursorIndexOfPermissionSettings);
        }
        // Same run of eight int columns as in findByDeviceId, read with getInt and no null check.
        _item.deviceSort = _cursor.getInt(_cursorIndexOfDeviceSort);
        _item.chairState = _cursor.getInt(_cursorIndexOfChairState);
        _item.chairBatterySize = _cursor.getInt(_cursorIndexOfChairBatterySize);
        _item.chairMealTime = _cursor.getInt(_cursorIndexOfChairMealTime);
        _item.chairLastMealTime = _cursor.getInt(_cursorIndexOfChairLastMealTime);
        _item.reminderState = _cursor.getInt(_cursorIndexOfReminderState);
        _item.remindSwitchState = _cursor.getInt(_cursorIndexOfRemindSwitchState);
        _item.reminderBattery = _cursor.getInt(_cursorIndexOfReminderBattery);
        if (_cursor.isNull(_cursorIndexOfP2pDeviceName)) {
          _item.p2pDeviceName = null;
        } else {
          _item.p2pDeviceName = _cursor.getString(_cursorIndexOfP2pDeviceName);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSecrect)) {
          _item.deviceSecrect = null;
        } else {
          _item.deviceSecrect = _cursor.getString(_cursorIndexOfDeviceSecrect);
        }
        if (_cursor.isNull(_cursorIndexOfProductId)) {
          _item.productId = null;
        } else {
          _item.productId = _cursor.getString(_cursorIndexOfProductId);
        }
        if (_cursor.isNull(_cursorIndexOfShareName)) {
          _item.shareName = null;
        } else {
          _item.shareName = _cursor.getString(_cursorIndexOfShareName);
        }
        // Items are appended in cursor order, so the list keeps SQLite's row order.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Same cleanup as findByDeviceId: the cursor is closed, then the pooled statement is
      // returned, on success or on any exception.
      _cursor.close();
      _statement.release();
    }
  }
}
