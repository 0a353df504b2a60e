/*
 * Each write method runs one adapter call inside a transaction that commits only if the call
 * returns. Each read method binds its arguments into a pooled RoomSQLiteQuery and hands it to the
 * shared query(), which maps every cursor row to a new entity and then releases the statement. The
 * insert and update adapters bind through the same bindColumns, so their first eight positions
 * line up. first() turns the one-row lookups into an entity or null.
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

import com.bridarex.baselib.database.entity.MediaFileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the `media_file_table` table, in the form of DeviceInfoDaoImpl. Every value reaches
 * SQL as a bound parameter.
 */
public final class MediaFileDaoImpl implements MediaFileDao {
  /**
   * The database and the three adapters are set once in the constructor; each adapter holds its
   * own SQL statement for this table.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<MediaFileEntity> __insertionAdapterOfMediaFileEntity;

  public final EntityDeletionOrUpdateAdapter<MediaFileEntity> __deletionAdapterOfMediaFileEntity;

  public final EntityDeletionOrUpdateAdapter<MediaFileEntity> __updateAdapterOfMediaFileEntity;

  public MediaFileDaoImpl(RoomDatabase __db_) {
    this.__db = __db_;
    // OR REPLACE makes a row that clashes on a unique column be overwritten instead of the insert
    // failing.
    this.__insertionAdapterOfMediaFileEntity = new EntityInsertionAdapter<MediaFileEntity>(__db_) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an entity with _id 0 get a new key.
        return "INSERT OR REPLACE INTO `media_file_table` (`_id`,`fileName`,`deviceId`,`timestamp`,`imgUrl`,`videoTotalTime`,`createTimeDay`,`isDownload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MediaFileEntity entity) {
        // Sharing bindColumns with the update adapter keeps positions 1 to 8 in the same order as
        // both column lists.
        bindColumns(statement, entity);
      }
    };
    this.__deletionAdapterOfMediaFileEntity = new EntityDeletionOrUpdateAdapter<MediaFileEntity>(__db_) {
      @Override
      public String createQuery() {
        return "DELETE FROM `media_file_table` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MediaFileEntity entity) {
        // Only the key is bound, so a delete matches by _id alone and the entity's other fields
        // play no part.
        statement.bindLong(1, entity.get_id());
      }
    };
    this.__updateAdapterOfMediaFileEntity = new EntityDeletionOrUpdateAdapter<MediaFileEntity>(__db_) {
      @Override
      public String createQuery() {
        // With OR ABORT a constraint clash throws, and the transaction in update is then never
        // marked successful, so it rolls back.
        return "UPDATE OR ABORT `media_file_table` SET `_id` = ?,`fileName` = ?,`deviceId` = ?,`timestamp` = ?,`imgUrl` = ?,`videoTotalTime` = ?,`createTimeDay` = ?,`isDownload` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MediaFileEntity entity) {
        bindColumns(statement, entity);
        // Position 9 is the WHERE key; position 1 writes the same _id back, so the row keeps its
        // key.
        statement.bindLong(9, entity.get_id());
      }
    };
  }

  /** Binds the eight columns in table order, a null String as SQL NULL. */
  private static void bindColumns(SupportSQLiteStatement statement, MediaFileEntity entity) {
    // _id is bound as it stands: in the insert statement nullif turns 0 into NULL, in the update
    // statement it both sets and matches the key.
    statement.bindLong(1, entity.get_id());
    bindString(statement, 2, entity.getFileName());
    bindString(statement, 3, entity.getDeviceId());
    statement.bindLong(4, entity.getTimestamp());
    bindString(statement, 5, entity.getImgUrl());
    bindString(statement, 6, entity.getVideoTotalTime());
    bindString(statement, 7, entity.getCreateTimeDay());
    // Stored as 1 or 0; query reads any nonzero value back as true.
    statement.bindLong(8, entity.isDownload() ? 1 : 0);
  }

  private static void bindString(SupportSQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * Every column maps to a long or a String, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final MediaFileEntity mediaFile) {
    // If the adapter call throws, setTransactionSuccessful is skipped and endTransaction in
    // finally rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row, or of the row that replaced a clashing one.
      final long _result = __insertionAdapterOfMediaFileEntity.insertAndReturnId(mediaFile);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<MediaFileEntity> mediaFiles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list shares one transaction: if any row throws, none of the list is kept.
      __insertionAdapterOfMediaFileEntity.insert(mediaFiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final MediaFileEntity mediaFile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows changed, 0 when no row has the entity's _id.
      final int _total = __updateAdapterOfMediaFileEntity.handle(mediaFile);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final MediaFileEntity mediaFile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __deletionAdapterOfMediaFileEntity.handle(mediaFile);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<MediaFileEntity> mediaFiles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple adds up the rows deleted across the list; three entities of which one is
      // already gone give 2.
      final int _total = __deletionAdapterOfMediaFileEntity.handleMultiple(mediaFiles);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MediaFileEntity> queryAll() {
    // With no ORDER BY the rows come back in whatever order SQLite reads them.
    return query(RoomSQLiteQuery.acquire("SELECT * FROM media_file_table", 0));
  }

  @Override
  public MediaFileEntity queryByUrl(final String imgUrl) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media_file_table WHERE imgUrl = ? LIMIT 1", 1);
    // A null imgUrl binds NULL, and imgUrl = NULL is never true in SQL, so a null argument finds
    // no row and the method returns null.
    bindArg(_statement, 1, imgUrl);
    return first(query(_statement));
  }

  @Override
  public MediaFileEntity queryByFileName(final String fileName) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media_file_table WHERE fileName = ? LIMIT 1", 1);
    bindArg(_statement, 1, fileName);
    return first(query(_statement));
  }

  @Override
  public List<MediaFileEntity> queryPage(final int limit, final int offset) {
    // Page n of size 20 is limit 20, offset 20 * n; rows with equal timestamps have no set order
    // among them, so they can shift between pages.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media_file_table ORDER BY timestamp DESC LIMIT ? OFFSET ?", 2);
    _statement.bindLong(1, limit);
    _statement.bindLong(2, offset);
    return query(_statement);
  }

  @Override
  public List<MediaFileEntity> queryPageByDevice(final String deviceId, final int limit, final int offset) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media_file_table WHERE deviceId = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?", 3);
    // The WHERE runs before ORDER BY and LIMIT, so offset 40 skips that device's 40 newest rows,
    // not the table's.
    bindArg(_statement, 1, deviceId);
    _statement.bindLong(2, limit);
    _statement.bindLong(3, offset);
    return query(_statement);
  }

  private static void bindArg(RoomSQLiteQuery statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * An empty result gives null; the LIMIT 1 queries never return more than one row.
   */
  private static MediaFileEntity first(List<MediaFileEntity> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  private List<MediaFileEntity> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // The column indexes are looked up once per query, and a missing column throws before any row
    // is read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfImgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imgUrl");
      final int _cursorIndexOfVideoTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTotalTime");
      final int _cursorIndexOfCreateTimeDay = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimeDay");
      final int _cursorIndexOfIsDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownload");
      // Sized to the cursor's row count, so the list does not grow while rows are added.
      final List<MediaFileEntity> _result = new ArrayList<MediaFileEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MediaFileEntity _item = new MediaFileEntity();
        _item.set_id(_cursor.getLong(_cursorIndexOfId));
        _item.setFileName(_cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName));
        _item.setDeviceId(_cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId));
        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
        _item.setImgUrl(_cursor.isNull(_cursorIndexOfImgUrl) ? null : _cursor.getString(_cursorIndexOfImgUrl));
        _item.setVideoTotalTime(_cursor.isNull(_cursorIndexOfVideoTotalTime) ? null : _cursor.getString(_cursorIndexOfVideoTotalTime));
        _item.setCreateTimeDay(_cursor.isNull(_cursorIndexOfCreateTimeDay) ? null : _cursor.getString(_cursorIndexOfCreateTimeDay));
        _item.setDownload(_cursor.getInt(_cursorIndexOfIsDownload) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns the query to Room's pool
      // even when mapping throws; the statement is not used again after this.
      _cursor.close();
      _statement.release();
    }
  }
}
