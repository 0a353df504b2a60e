/*
 * Stores and reads UploadRecord rows in the cloud_upload table of a Room database, mapping each
 * record to fifteen columns. The constructor builds three adapters that hold the insert,
 * delete-by-id and update statements. Each write method runs one of them inside a transaction that
 * commits only if the adapter call returns normally. The blocking read methods bind their
 * arguments, walk a cursor and copy every column into a new UploadRecord through its setters, then
 * close the cursor and release the statement in a finally block. observeAll wraps the same row
 * mapping in LiveData that reruns the query when cloud_upload changes.
 */
package com.bridarex.cloud.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements UploadFileDao on top of Room. Its only state is the database handle and three
 * statement adapters, all final and set once in the constructor, so every call shares them.
 */
public final class CloudUploadDaoImpl implements UploadFileDao {
  /**
   * Every method reads or writes through this database: it supplies the write methods'
   * transactions, the query cursors and the invalidation tracker behind observeAll.
   */
  public final RoomDatabase __db;

  /**
   * Writes one row per record with INSERT OR REPLACE. insertAll and insert both use it, so
   * inserting a record whose id conflicts with an existing row overwrites that row instead of
   * failing.
   */
  public final EntityInsertionAdapter<UploadRecord> __insertionAdapterOfUploadRecord;

  /**
   * Deletes by id alone. Only rowId is bound, so the other fields of the passed record play no
   * part in which row is removed.
   */
  public final EntityDeletionOrUpdateAdapter<UploadRecord> __deletionAdapterOfUploadRecord;

  /**
   * Rewrites all fifteen columns of the row whose id equals the record's rowId. update is its only
   * caller.
   */
  public final EntityDeletionOrUpdateAdapter<UploadRecord> __updateAdapterOfUploadRecord;

  /**
   * Builds all three adapters against the given database before any method can run, so no write
   * method ever sees an unset adapter.
   */
  public CloudUploadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadRecord = new EntityInsertionAdapter<UploadRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL for the id column, so a record still at 0 does
        // not claim id 0. Example: rowId 0 writes NULL for id, while rowId 7 with row 7 present
        // replaces the old row 7 under OR REPLACE.
        return "INSERT OR REPLACE INTO `cloud_upload` (`id`,`userId`,`deviceId`,`babyId`,`cloudImg`,`cloudVideo`,`cloudUrl`,`img`,`video`,`secretName`,`thumbnail`,`timestamp`,`date`,`uploadTimestamp`,`uploadStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UploadRecord entity) {
        // Positions 1 to 15 follow the column list in createQuery, so a column added, removed or
        // moved there must move here too. Several fields land in differently named columns:
        // rowId in id, mediaType in cloudImg, subType in cloudVideo, createTime in timestamp and
        // updateTime in uploadTimestamp.
        statement.bindLong(1, entity.getRowId());
        // bindString is never given null: each nullable String field is bound with bindNull when
        // its getter returns null, and the readers turn that NULL back into a null field.
        if (entity.getUserId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeviceId());
        }
        if (entity.getBabyId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBabyId());
        }
        // mediaType and subType are primitives, bound as longs with no null case. The readers
        // fetch them with getInt, so a stored value has to fit in an int to read back unchanged.
        statement.bindLong(5, entity.getMediaType());
        statement.bindLong(6, entity.getSubType());
        if (entity.getCloudUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCloudUrl());
        }
        if (entity.getImg() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getImg());
        }
        if (entity.getVideo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getVideo());
        }
        if (entity.getSecretName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSecretName());
        }
        if (entity.getThumbnail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getThumbnail());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getDate() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDate());
        }
        // updateTime is a primitive long and is always bound as is. Unlike rowId at position 1, a
        // 0 here is stored as 0, not NULL.
        statement.bindLong(14, entity.getUpdateTime());
        statement.bindLong(15, entity.getUploadStatus());
      }
    };
    this.__deletionAdapterOfUploadRecord = new EntityDeletionOrUpdateAdapter<UploadRecord>(__db) {
      @Override
      public String createQuery() {
        // Matches on the id column only. No other column narrows which row is removed.
        return "DELETE FROM `cloud_upload` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UploadRecord entity) {
        // rowId is bound as is, without the insert's nullif step, so a record still at rowId 0
        // only removes a row whose id is 0, if one exists.
        statement.bindLong(1, entity.getRowId());
      }
    };
    this.__updateAdapterOfUploadRecord = new EntityDeletionOrUpdateAdapter<UploadRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw and undo this statement. id is set to the same
        // value the WHERE clause matches, so the row's key does not change.
        return "UPDATE OR ABORT `cloud_upload` SET `id` = ?,`userId` = ?,`deviceId` = ?,`babyId` = ?,`cloudImg` = ?,`cloudVideo` = ?,`cloudUrl` = ?,`img` = ?,`video` = ?,`secretName` = ?,`thumbnail` = ?,`timestamp` = ?,`date` = ?,`uploadTimestamp` = ?,`uploadStatus` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UploadRecord entity) {
        // Positions 1 to 15 mirror the insert binder and this SET list. A column change has to be
        // made in both createQuery strings, in both binders and in every reader's mapping
        // together.
        statement.bindLong(1, entity.getRowId());
        if (entity.getUserId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUserId());
        }
        if (entity.getDeviceId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDeviceId());
        }
        if (entity.getBabyId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBabyId());
        }
        statement.bindLong(5, entity.getMediaType());
        statement.bindLong(6, entity.getSubType());
        if (entity.getCloudUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCloudUrl());
        }
        if (entity.getImg() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getImg());
        }
        if (entity.getVideo() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getVideo());
        }
        if (entity.getSecretName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSecretName());
        }
        if (entity.getThumbnail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getThumbnail());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCreateTime());
        }
        if (entity.getDate() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDate());
        }
        statement.bindLong(14, entity.getUpdateTime());
        statement.bindLong(15, entity.getUploadStatus());
        // The sixteenth argument is the WHERE id, again taken from rowId. A record whose rowId
        // matches no row changes nothing, and handle reports 0.
        statement.bindLong(16, entity.getRowId());
      }
    };
  }

  /**
   * Returns an empty list because every field maps to a String, int or long that binds directly,
   * so no type converter is required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final List<UploadRecord> records) {
    // Room's check that this blocking call is not made while a suspending transaction is open. It
    // throws before any statement runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is bound and executed in turn on the shared statement. If id is unique, two
      // records sharing a non-zero rowId leave only the later one stored.
      __insertionAdapterOfUploadRecord.insert(records);
      // Marked successful only after every insert returns. If one throws, this line is skipped,
      // endTransaction rolls back, and none of the list's records stay stored.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UploadRecord findByBabyAndImage(final String userId, final String img) {
    // LIKE is used here rather than =. SQLite's LIKE ignores ASCII case and treats % and _ in the
    // arguments as wildcards, so an argument holding those characters can match more rows.
    // Example: img 'a_b' also matches 'axb'.
    final String _sql = "SELECT * FROM cloud_upload WHERE userId LIKE ? AND img LIKE ?";
    // The 2 passed to acquire is the argument count and matches the two placeholders. The
    // statement comes from a shared pool, which is why the finally block releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument binds NULL, and LIKE NULL is never true, so a null userId or img always
    // makes this method return null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (img == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, img);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread. false and null mean the cursor is used directly, with
    // no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, not position, so the column order of SELECT * does not matter.
      // A missing column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
      // The column strings decide the mapping, whatever the local names say: cloudImg feeds
      // setMediaType, cloudVideo feeds setSubType, deviceId feeds setDeviceId, img feeds setImg
      // and timestamp feeds setCreateTime.
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudImg");
      final int _cursorIndexOfUploadType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudVideo");
      final int _cursorIndexOfCachePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudUrl");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
      final int _cursorIndexOfSecretName = CursorUtil.getColumnIndexOrThrow(_cursor, "secretName");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadTimestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final UploadRecord _result;
      // moveToFirst reads only the first row. With several matches and no ORDER BY, SQLite decides
      // which row comes first, so callers cannot count on a particular one.
      if(_cursor.moveToFirst()) {
        _result = new UploadRecord();
        final long _tmpRecordId;
        // id is read as a long with no null check. This is the value that later update and delete
        // calls bind to find the same row.
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _result.setRowId(_tmpRecordId);
        final String _tmpUserId;
        // Each String column is tested with isNull first, so a NULL stored by the binders'
        // bindNull branch comes back as a null field.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpRemotePath;
        if (_cursor.isNull(_cursorIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
        }
        _result.setDeviceId(_tmpRemotePath);
        final String _tmpBabyId;
        if (_cursor.isNull(_cursorIndexOfBabyId)) {
          _tmpBabyId = null;
        } else {
          _tmpBabyId = _cursor.getString(_cursorIndexOfBabyId);
        }
        _result.setBabyId(_tmpBabyId);
        final int _tmpFileType;
        // The int and long fields are copied without an isNull check, unlike the String fields
        // around them.
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _result.setMediaType(_tmpFileType);
        final int _tmpUploadType;
        _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
        _result.setSubType(_tmpUploadType);
        final String _tmpCachePath;
        if (_cursor.isNull(_cursorIndexOfCachePath)) {
          _tmpCachePath = null;
        } else {
          _tmpCachePath = _cursor.getString(_cursorIndexOfCachePath);
        }
        _result.setCloudUrl(_tmpCachePath);
        final String _tmpThumbPath;
        if (_cursor.isNull(_cursorIndexOfThumbPath)) {
          _tmpThumbPath = null;
        } else {
          _tmpThumbPath = _cursor.getString(_cursorIndexOfThumbPath);
        }
        _result.setImg(_tmpThumbPath);
        final String _tmpVideoPath;
        if (_cursor.isNull(_cursorIndexOfVideoPath)) {
          _tmpVideoPath = null;
        } else {
          _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
        }
        _result.setVideo(_tmpVideoPath);
        final String _tmpSecretName;
        if (_cursor.isNull(_cursorIndexOfSecretName)) {
          _tmpSecretName = null;
        } else {
          _tmpSecretName = _cursor.getString(_cursorIndexOfSecretName);
        }
        _result.setSecretName(_tmpSecretName);
        final String _tmpThumbnail;
        if (_cursor.isNull(_cursorIndexOfThumbnail)) {
          _tmpThumbnail = null;
        } else {
          _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        }
        _result.setThumbnail(_tmpThumbnail);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          // timestamp is read as a String into createTime, just as the binders write it, while
          // uploadTimestamp below is read as a long into updateTime.
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        _result.setCreateTime(_tmpCreateTime);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        _result.setDate(_tmpDate);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _result.setUpdateTime(_tmpUpdateTime);
        final int _tmpStatus;
        // uploadStatus is read back as an int. queryUnfinished filters on this same column.
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setUploadStatus(_tmpStatus);
      } else {
        // When no row matches, the result is null rather than an empty record, so callers must
        // check it before use.
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when a column lookup throws. The cursor is closed before the statement goes back
      // to the pool, and the statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int update(final UploadRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __updateAdapterOfUploadRecord.handle(record);
      // Committed only if handle returns. An ABORT from a constraint failure throws past this
      // line, and the transaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final UploadRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __deletionAdapterOfUploadRecord.handle(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<UploadRecord> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any single delete throws, the commit mark is skipped and none of the list's deletions
      // remain.
      int _result = __deletionAdapterOfUploadRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insert(final UploadRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUploadRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UploadRecord> queryUnfinished() {
    // The test is strictly less than 2: statuses 0 and 1, and any negative value, are included,
    // while 2 and above are left out. Example: rows with statuses 0, 2 and 1 give two records.
    final String _sql = "SELECT * FROM cloud_upload WHERE uploadStatus < 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudImg");
      final int _cursorIndexOfUploadType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudVideo");
      final int _cursorIndexOfCachePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudUrl");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
      final int _cursorIndexOfSecretName = CursorUtil.getColumnIndexOrThrow(_cursor, "secretName");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadTimestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      // getCount walks the query to its end to size the list. The count serves only as the initial
      // capacity.
      final List<UploadRecord> _result = new ArrayList<UploadRecord>(_cursor.getCount());
      // moveToNext starts before the first row, so each row is visited once. No rows gives an
      // empty list, never null.
      while(_cursor.moveToNext()) {
        final UploadRecord _item;
        _item = new UploadRecord();
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRowId(_tmpRecordId);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpRemotePath;
        if (_cursor.isNull(_cursorIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
        }
        _item.setDeviceId(_tmpRemotePath);
        final String _tmpBabyId;
        if (_cursor.isNull(_cursorIndexOfBabyId)) {
          _tmpBabyId = null;
        } else {
          _tmpBabyId = _cursor.getString(_cursorIndexOfBabyId);
        }
        _item.setBabyId(_tmpBabyId);
        final int _tmpFileType;
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.setMediaType(_tmpFileType);
        final int _tmpUploadType;
        _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
        _item.setSubType(_tmpUploadType);
        final String _tmpCachePath;
        if (_cursor.isNull(_cursorIndexOfCachePath)) {
          _tmpCachePath = null;
        } else {
          _tmpCachePath = _cursor.getString(_cursorIndexOfCachePath);
        }
        _item.setCloudUrl(_tmpCachePath);
        final String _tmpThumbPath;
        if (_cursor.isNull(_cursorIndexOfThumbPath)) {
          _tmpThumbPath = null;
        } else {
          _tmpThumbPath = _cursor.getString(_cursorIndexOfThumbPath);
        }
        _item.setImg(_tmpThumbPath);
        final String _tmpVideoPath;
        if (_cursor.isNull(_cursorIndexOfVideoPath)) {
          _tmpVideoPath = null;
        } else {
          _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
        }
        _item.setVideo(_tmpVideoPath);
        final String _tmpSecretName;
        if (_cursor.isNull(_cursorIndexOfSecretName)) {
          _tmpSecretName = null;
        } else {
          _tmpSecretName = _cursor.getString(_cursorIndexOfSecretName);
        }
        _item.setSecretName(_tmpSecretName);
        final String _tmpThumbnail;
        if (_cursor.isNull(_cursorIndexOfThumbnail)) {
          _tmpThumbnail = null;
        } else {
          _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        }
        _item.setThumbnail(_tmpThumbnail);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        _item.setDate(_tmpDate);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.setUpdateTime(_tmpUpdateTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setUploadStatus(_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<UploadRecord>> observeAll() {
    final String _sql = "SELECT * FROM cloud_upload";
    // The statement is acquired once and reused by every rerun of call(), so it is released only
    // in finalize, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the invalidation tracker which writes trigger a reload, so inserts,
    // updates and deletes on cloud_upload through this class refresh observers. false means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"cloud_upload"}, false, new Callable<List<UploadRecord>>() {
      @Override
      public List<UploadRecord> call() throws Exception {
        // Each reload opens a fresh cursor on the shared statement. There is no
        // assertNotSuspendingTransaction here because Room, not the caller, decides when call
        // runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
          final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudImg");
          final int _cursorIndexOfUploadType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudVideo");
          final int _cursorIndexOfCachePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudUrl");
          final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
          final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
          final int _cursorIndexOfSecretName = CursorUtil.getColumnIndexOrThrow(_cursor, "secretName");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadTimestamp");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
          final List<UploadRecord> _result = new ArrayList<UploadRecord>(_cursor.getCount());
          // The per-row mapping is the same in all five readers, so a change to one column's
          // handling must be copied to each of them.
          while(_cursor.moveToNext()) {
            final UploadRecord _item;
            _item = new UploadRecord();
            final long _tmpRecordId;
            _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
            _item.setRowId(_tmpRecordId);
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            _item.setUserId(_tmpUserId);
            final String _tmpRemotePath;
            if (_cursor.isNull(_cursorIndexOfRemotePath)) {
              _tmpRemotePath = null;
            } else {
              _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
            }
            _item.setDeviceId(_tmpRemotePath);
            final String _tmpBabyId;
            if (_cursor.isNull(_cursorIndexOfBabyId)) {
              _tmpBabyId = null;
            } else {
              _tmpBabyId = _cursor.getString(_cursorIndexOfBabyId);
            }
            _item.setBabyId(_tmpBabyId);
            final int _tmpFileType;
            _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
            _item.setMediaType(_tmpFileType);
            final int _tmpUploadType;
            _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
            _item.setSubType(_tmpUploadType);
            final String _tmpCachePath;
            if (_cursor.isNull(_cursorIndexOfCachePath)) {
              _tmpCachePath = null;
            } else {
              _tmpCachePath = _cursor.getString(_cursorIndexOfCachePath);
            }
            _item.setCloudUrl(_tmpCachePath);
            final String _tmpThumbPath;
            if (_cursor.isNull(_cursorIndexOfThumbPath)) {
              _tmpThumbPath = null;
            } else {
              _tmpThumbPath = _cursor.getString(_cursorIndexOfThumbPath);
            }
            _item.setImg(_tmpThumbPath);
            final String _tmpVideoPath;
            if (_cursor.isNull(_cursorIndexOfVideoPath)) {
              _tmpVideoPath = null;
            } else {
              _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
            }
            _item.setVideo(_tmpVideoPath);
            final String _tmpSecretName;
            if (_cursor.isNull(_cursorIndexOfSecretName)) {
              _tmpSecretName = null;
            } else {
              _tmpSecretName = _cursor.getString(_cursorIndexOfSecretName);
            }
            _item.setSecretName(_tmpSecretName);
            final String _tmpThumbnail;
            if (_cursor.isNull(_cursorIndexOfThumbnail)) {
              _tmpThumbnail = null;
            } else {
              _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            }
            _item.setThumbnail(_tmpThumbnail);
            final String _tmpCreateTime;
            if (_cursor.isNull(_cursorIndexOfCreateTime)) {
              _tmpCreateTime = null;
            } else {
              _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
            }
            _item.setCreateTime(_tmpCreateTime);
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            _item.setDate(_tmpDate);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            _item.setUpdateTime(_tmpUpdateTime);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setUploadStatus(_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. Releasing the shared statement now would leave the
          // next reload without a bound query.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public UploadRecord findByBabyAndRemote(final String userId, final String babyId) {
    final String _sql = "SELECT * FROM cloud_upload WHERE userId LIKE ? AND babyId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (babyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, babyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudImg");
      final int _cursorIndexOfUploadType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudVideo");
      final int _cursorIndexOfCachePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudUrl");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
      final int _cursorIndexOfSecretName = CursorUtil.getColumnIndexOrThrow(_cursor, "secretName");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadTimestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final UploadRecord _result;
      // Only the first row the cursor yields is returned. Other rows matching the same userId and
      // babyId are ignored.
      if(_cursor.moveToFirst()) {
        _result = new UploadRecord();
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _result.setRowId(_tmpRecordId);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpRemotePath;
        if (_cursor.isNull(_cursorIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
        }
        _result.setDeviceId(_tmpRemotePath);
        final String _tmpBabyId;
        if (_cursor.isNull(_cursorIndexOfBabyId)) {
          _tmpBabyId = null;
        } else {
          _tmpBabyId = _cursor.getString(_cursorIndexOfBabyId);
        }
        _result.setBabyId(_tmpBabyId);
        final int _tmpFileType;
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _result.setMediaType(_tmpFileType);
        final int _tmpUploadType;
        _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
        _result.setSubType(_tmpUploadType);
        final String _tmpCachePath;
        if (_cursor.isNull(_cursorIndexOfCachePath)) {
          _tmpCachePath = null;
        } else {
          _tmpCachePath = _cursor.getString(_cursorIndexOfCachePath);
        }
        _result.setCloudUrl(_tmpCachePath);
        final String _tmpThumbPath;
        if (_cursor.isNull(_cursorIndexOfThumbPath)) {
          _tmpThumbPath = null;
        } else {
          _tmpThumbPath = _cursor.getString(_cursorIndexOfThumbPath);
        }
        _result.setImg(_tmpThumbPath);
        final String _tmpVideoPath;
        if (_cursor.isNull(_cursorIndexOfVideoPath)) {
          _tmpVideoPath = null;
        } else {
          _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
        }
        _result.setVideo(_tmpVideoPath);
        final String _tmpSecretName;
        if (_cursor.isNull(_cursorIndexOfSecretName)) {
          _tmpSecretName = null;
        } else {
          _tmpSecretName = _cursor.getString(_cursorIndexOfSecretName);
        }
        _result.setSecretName(_tmpSecretName);
        final String _tmpThumbnail;
        if (_cursor.isNull(_cursorIndexOfThumbnail)) {
          _tmpThumbnail = null;
        } else {
          _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        }
        _result.setThumbnail(_tmpThumbnail);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        _result.setCreateTime(_tmpCreateTime);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        _result.setDate(_tmpDate);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _result.setUpdateTime(_tmpUpdateTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setUploadStatus(_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UploadRecord> queryAll() {
    final String _sql = "SELECT * FROM cloud_upload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "babyId");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudImg");
      final int _cursorIndexOfUploadType = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudVideo");
      final int _cursorIndexOfCachePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudUrl");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "video");
      final int _cursorIndexOfSecretName = CursorUtil.getColumnIndexOrThrow(_cursor, "secretName");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadTimestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadStatus");
      final List<UploadRecord> _result = new ArrayList<UploadRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadRecord _item;
        _item = new UploadRecord();
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRowId(_tmpRecordId);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpRemotePath;
        if (_cursor.isNull(_cursorIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
        }
        _item.setDeviceId(_tmpRemotePath);
        final String _tmpBabyId;
        if (_cursor.isNull(_cursorIndexOfBabyId)) {
          _tmpBabyId = null;
        } else {
          _tmpBabyId = _cursor.getString(_cursorIndexOfBabyId);
        }
        _item.setBabyId(_tmpBabyId);
        final int _tmpFileType;
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.setMediaType(_tmpFileType);
        final int _tmpUploadType;
        _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
        _item.setSubType(_tmpUploadType);
        final String _tmpCachePath;
        if (_cursor.isNull(_cursorIndexOfCachePath)) {
          _tmpCachePath = null;
        } else {
          _tmpCachePath = _cursor.getString(_cursorIndexOfCachePath);
        }
        _item.setCloudUrl(_tmpCachePath);
        final String _tmpThumbPath;
        if (_cursor.isNull(_cursorIndexOfThumbPath)) {
          _tmpThumbPath = null;
        } else {
          _tmpThumbPath = _cursor.getString(_cursorIndexOfThumbPath);
        }
        _item.setImg(_tmpThumbPath);
        final String _tmpVideoPath;
        if (_cursor.isNull(_cursorIndexOfVideoPath)) {
          _tmpVideoPath = null;
        } else {
          _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
        }
        _item.setVideo(_tmpVideoPath);
        final String _tmpSecretName;
        if (_cursor.isNull(_cursorIndexOfSecretName)) {
          _tmpSecretName = null;
        } else {
          _tmpSecretName = _cursor.getString(_cursorIndexOfSecretName);
        }
        _item.setSecretName(_tmpSecretName);
        final String _tmpThumbnail;
        if (_cursor.isNull(_cursorIndexOfThumbnail)) {
          _tmpThumbnail = null;
        } else {
          _tmpThumbnail = _cursor.getString(_cursorIndexOfThumbnail);
        }
        _item.setThumbnail(_tmpThumbnail);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        _item.setDate(_tmpDate);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.setUpdateTime(_tmpUpdateTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setUploadStatus(_tmpStatus);
        _result.add(_item);
      }
      // An empty table returns an empty list, not null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
