/*
 * Stores notifications in tbl_notification through Room and streams them back as RxJava lists. The
 * constructor builds one insert adapter and two reusable delete statements over the shared
 * database: one clears the table and the other removes a single id. Each write runs in its own
 * transaction and commits only when its statement completes. The read method takes no parameters,
 * orders rows by descending id, and re-emits the full mapped list whenever the table changes.
 */
package com.taltadex.kidzoon.Room.Dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltadex.kidzoon.models.NotificationData;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class NotificationDao_Impl implements NotificationDao {
  private final RoomDatabase db;

  /**
   * Maps NotificationData onto a 17-placeholder INSERT OR REPLACE, with positions following the
   * column list in createQuery.
   */
  private final EntityInsertionAdapter __insertionAdapterOfNotificationData;

  /**
   * Parameterless statement that removes every notification.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Statement that removes the row with one given id; delete(int) binds its single placeholder.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  public NotificationDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfNotificationData = new EntityInsertionAdapter<NotificationData>(db) {
      @Override
      public String createQuery() {
        // A row clashing on a primary key or unique constraint is replaced rather than rejected,
        // so saving the same notification twice keeps only the newer copy.
        return "INSERT OR REPLACE INTO `tbl_notification`(`id`,`itIsRead`,`notifyType`,`title`,`enTitle`,`description`,`enDescription`,`attribute`,`value`,`createdAt`,`fromUserId`,`name`,`image`,`gender`,`readAt`,`updatedAt`,`from_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationData value) {
        // Nulls become SQL NULL. id, itIsRead, value, fromUserId and from_id are bound as
        // integers, and all other fields are bound as text.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getItIsRead() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getItIsRead());
        }
        if (value.getNotifyType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNotifyType());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getEnTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEnTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getEnDescription() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEnDescription());
        }
        if (value.getAttribute() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAttribute());
        }
        if (value.getValue() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getValue());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCreatedAt());
        }
        if (value.getFromUserId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getFromUserId());
        }
        if (value.getName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getName());
        }
        if (value.getImage() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getImage());
        }
        if (value.getGender() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getGender());
        }
        if (value.getReadAt() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getReadAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUpdatedAt());
        }
        // from_id is a column separate from fromUserId, and each is bound from its own getter.
        if (value.getFrom_id() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getFrom_id());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_notification";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_notification where id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<NotificationData> data) {
    // The transaction makes a list insert atomic: a failure on any row skips
    // setTransactionSuccessful, so endTransaction rolls back the rows already inserted.
    db.beginTransaction();
    try {
      __insertionAdapterOfNotificationData.insert(data);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final NotificationData notification) {
    // Same commit-or-rollback pattern, applied to one notification.
    db.beginTransaction();
    try {
      __insertionAdapterOfNotificationData.insert(notification);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete() {
    // The cached statement is taken here and released in finally, so it is returned to the cache
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void delete(final int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
    db.beginTransaction();
    try {
      // Example: delete(42) binds 42 and removes only the row whose id is 42. An id with no
      // matching row deletes nothing and still commits.
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDelete_1.release(_stmt);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Flowable<List<NotificationData>> all() {
    // Descending order puts the row with the highest id first.
    final String _sql = "Select * from tbl_notification order by id desc";
    // Zero bind arguments, because the query has no placeholders. The same object is reused by
    // every re-run of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs the callable on subscription and again after each reported change to
    // tbl_notification, emitting the whole list each time.
    return RxRoom.createFlowable(db, new String[]{"tbl_notification"}, new Callable<List<NotificationData>>() {
      @Override
      public List<NotificationData> call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          // Column positions are resolved once per run; a missing column makes
          // getColumnIndexOrThrow throw.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfItIsRead = _cursor.getColumnIndexOrThrow("itIsRead");
          final int _cursorIndexOfNotifyType = _cursor.getColumnIndexOrThrow("notifyType");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfEnTitle = _cursor.getColumnIndexOrThrow("enTitle");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfEnDescription = _cursor.getColumnIndexOrThrow("enDescription");
          final int _cursorIndexOfAttribute = _cursor.getColumnIndexOrThrow("attribute");
          final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfFromUserId = _cursor.getColumnIndexOrThrow("fromUserId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
          final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
          final int _cursorIndexOfReadAt = _cursor.getColumnIndexOrThrow("readAt");
          final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
          final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("from_id");
          // Sized to the row count, so an empty table produces an empty list rather than null.
          final List<NotificationData> _result = new ArrayList<NotificationData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NotificationData _item;
            _item = new NotificationData();
            final Integer _tmpId;
            // The isNull check keeps a NULL id as null instead of letting getInt report 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpItIsRead;
            if (_cursor.isNull(_cursorIndexOfItIsRead)) {
              _tmpItIsRead = null;
            } else {
              _tmpItIsRead = _cursor.getInt(_cursorIndexOfItIsRead);
            }
            _item.setItIsRead(_tmpItIsRead);
            _item.setNotifyType(_cursor.getString(_cursorIndexOfNotifyType));
            _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
            _item.setEnTitle(_cursor.getString(_cursorIndexOfEnTitle));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setEnDescription(_cursor.getString(_cursorIndexOfEnDescription));
            _item.setAttribute(_cursor.getString(_cursorIndexOfAttribute));
            // value is nullable in the same way, so a missing value stays null rather than
            // becoming 0.
            final Integer _tmpValue;
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getInt(_cursorIndexOfValue);
            }
            _item.setValue(_tmpValue);
            _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            final Integer _tmpFromUserId;
            if (_cursor.isNull(_cursorIndexOfFromUserId)) {
              _tmpFromUserId = null;
            } else {
              _tmpFromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
            }
            _item.setFromUserId(_tmpFromUserId);
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setImage(_cursor.getString(_cursorIndexOfImage));
            _item.setGender(_cursor.getString(_cursorIndexOfGender));
            _item.setReadAt(_cursor.getString(_cursorIndexOfReadAt));
            _item.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
            // from_id is read through its own setter, independently of fromUserId.
            final Integer _tmpFrom_id;
            if (_cursor.isNull(_cursorIndexOfFromId)) {
              _tmpFrom_id = null;
            } else {
              _tmpFrom_id = _cursor.getInt(_cursorIndexOfFromId);
            }
            _item.setFrom_id(_tmpFrom_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally, even when building a row fails.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query object for reuse once the callable is collected.
        _statement.release();
      }
    });
  }
}
