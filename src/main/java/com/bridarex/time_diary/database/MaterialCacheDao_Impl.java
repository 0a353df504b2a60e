/*
 * Implements the material cache DAO on Room. The constructor builds one reusable insert-or-replace
 * statement and one delete-by-id statement. insert and deleteAll each run their statement inside a
 * database transaction that commits only if no exception escapes. queryAll reads every row of
 * material_cache back into new entity objects, mapping SQL NULL text to null fields. All three
 * methods refuse to run during a suspending transaction, and the adapters share the single
 * RoomDatabase passed in.
 */
package com.bridarex.time_diary.database;

import android.database.Cursor;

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

public final class MaterialCacheDao_Impl implements MaterialCacheDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MaterialCacheEntity> __insertionAdapterOfMaterialCacheEntity;

  private final EntityDeletionOrUpdateAdapter<MaterialCacheEntity> __deletionAdapterOfMaterialCacheEntity;

  public MaterialCacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMaterialCacheEntity = new EntityInsertionAdapter<MaterialCacheEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns the next autoincrement id, while any
        // other id targets that row and OR REPLACE overwrites it if present; for example, id 0
        // adds a fresh row and id 5 rewrites row 5.
        return "INSERT OR REPLACE INTO `material_cache` (`id`,`uri`,`createTime`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MaterialCacheEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getUri() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUri());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCreateTime());
        }
      }
    };
    this.__deletionAdapterOfMaterialCacheEntity = new EntityDeletionOrUpdateAdapter<MaterialCacheEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id alone, so the entity's other fields play no part.
        return "DELETE FROM `material_cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MaterialCacheEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Long insert(final MaterialCacheEntity user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted or replacing row, which for an id of 0 is the newly
      // assigned id.
      final Long _result = __insertionAdapterOfMaterialCacheEntity.insertAndReturnId(user);
      // Commit happens only because success is marked here; if the insert throws, endTransaction
      // rolls back instead.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<MaterialCacheEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Sums the rows removed for each entity, so an id not in the table adds 0 and an empty list
      // returns 0; the single transaction makes the batch all-or-nothing.
      final int _result = __deletionAdapterOfMaterialCacheEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MaterialCacheEntity> queryAll() {
    final String _sql = "SELECT * FROM material_cache";
    // The query takes zero bind arguments, and the pooled query object is released in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, and a missing column throws
      // rather than reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      // An empty table yields an empty list, never null.
      final List<MaterialCacheEntity> _result = new ArrayList<MaterialCacheEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MaterialCacheEntity _item;
        _item = new MaterialCacheEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setUri(_cursor.isNull(_cursorIndexOfUri) ? null : _cursor.getString(_cursorIndexOfUri));
        _item.setCreateTime(_cursor.isNull(_cursorIndexOfCreateTime) ? null : _cursor.getString(_cursorIndexOfCreateTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // The database maps this DAO to this empty list of required converters.
    return Collections.emptyList();
  }
}
