/*
 * Implements VipDao on a RoomDatabase. Two statement adapters, built once in the constructor,
 * write entities through bindColumns, and getByUserId maps the first cursor row back to a
 * VipInfoEntity. Each call first asserts that it is not inside a suspending transaction. A write
 * commits only if its statement returns, so a thrown error leaves endTransaction to roll it back.
 */
package store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for happy_music_user, in the form Room's compiler writes (the build runs no annotation
 * processor). Writes run in their own transaction.
 */
public final class VipDao_Impl implements VipDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VipInfoEntity> __insertionAdapterOfVipInfoEntity;

  private final EntityDeletionOrUpdateAdapter<VipInfoEntity> __updateAdapterOfVipInfoEntity;

  public VipDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVipInfoEntity = new EntityInsertionAdapter<VipInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, so SQLite picks the id, as for a new row; OR
        // ABORT makes a clashing key fail the call.
        return "INSERT OR ABORT INTO `happy_music_user` (`id`,`userId`,`phone`,`memberExpirationTime`,`isMemberExpiration`,`systemTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VipInfoEntity entity) {
        bindColumns(statement, entity);
      }
    };
    this.__updateAdapterOfVipInfoEntity = new EntityDeletionOrUpdateAdapter<VipInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, id included, and the row is matched by the id bound at
        // position 7, the same value bound at position 1.
        return "UPDATE OR ABORT `happy_music_user` SET `id` = ?,`userId` = ?,`phone` = ?,`memberExpirationTime` = ?,`isMemberExpiration` = ?,`systemTimestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VipInfoEntity entity) {
        bindColumns(statement, entity);
        statement.bindLong(7, entity.getId());
      }
    };
  }

  /**
   * Binds positions 1 to 6 in the column order that both statements share; bindString takes no
   * null, so every string field must be set before a write.
   */
  private static void bindColumns(SupportSQLiteStatement statement, VipInfoEntity entity) {
    statement.bindLong(1, entity.getId());
    statement.bindString(2, entity.getUserId());
    statement.bindString(3, entity.getPhone());
    statement.bindString(4, entity.getMemberExpirationTime());
    // The flag is stored as 1 or 0 and read back as true for any non-zero value.
    statement.bindLong(5, entity.isMemberExpiration() ? 1 : 0);
    statement.bindString(6, entity.getSystemTimestamp());
  }

  @Override
  public long insert(final VipInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id; if the insert throws, setTransactionSuccessful is skipped and
      // the transaction rolls back.
      final long _result = __insertionAdapterOfVipInfoEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final VipInfoEntity entity) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed: 0 when no row has the entity's id.
      _total += __updateAdapterOfVipInfoEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VipInfoEntity getByUserId(final String userId) {
    final String _sql = "SELECT * FROM happy_music_user WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a missing column throws here instead of being misread.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfMemberExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "memberExpirationTime");
      final int _cursorIndexOfIsMemberExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "isMemberExpiration");
      final int _cursorIndexOfSystemTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "systemTimestamp");
      // Only the first matching row is mapped; any further rows for the same userId are ignored,
      // and no row gives null.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final VipInfoEntity _result = new VipInfoEntity();
      _result.setId(_cursor.getLong(_cursorIndexOfId));
      _result.setUserId(_cursor.getString(_cursorIndexOfUserId));
      _result.setPhone(_cursor.getString(_cursorIndexOfPhone));
      _result.setMemberExpirationTime(_cursor.getString(_cursorIndexOfMemberExpirationTime));
      _result.setMemberExpiration(_cursor.getInt(_cursorIndexOfIsMemberExpiration) != 0);
      _result.setSystemTimestamp(_cursor.getString(_cursorIndexOfSystemTimestamp));
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, the null return included.
      _cursor.close();
      _statement.release();
    }
  }
}
