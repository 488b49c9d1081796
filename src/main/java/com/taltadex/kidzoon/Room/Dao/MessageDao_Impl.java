/*
 * Persists chat messages in the tbl_messages table through Room and exposes them as a live RxJava
 * stream. The constructor builds one insert adapter and two reusable delete statements over the
 * shared database. Each write method runs inside its own transaction and commits only if its
 * statement finishes without throwing. The conversation query and its matching delete select rows
 * by a user pair in either sender/receiver order, so the two ids may be passed in any order. The
 * read method returns a Flowable that re-runs its query whenever tbl_messages changes and maps
 * every row back into a Message.
 */
package com.taltadex.kidzoon.Room.Dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltadex.kidzoon.models.Message;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MessageDao_Impl implements MessageDao {
  /**
   * Shared database handle; every transaction, query and statement in this class goes through it.
   */
  private final RoomDatabase db;

  /**
   * Turns Message objects into rows; its statement has 16 placeholders, bound in the column order
   * of the INSERT below.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessage;

  /**
   * Reusable statement that empties the whole table, acquired and released around each delete()
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable statement that removes one two-user conversation; deleteMessageById fills its four
   * placeholders on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessageById;

  public MessageDao_Impl(RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a new row that clashes with an existing row on a primary key or unique
        // constraint deletes the old row instead of failing, so saving a message again overwrites
        // the stored copy.
        return "INSERT OR REPLACE INTO `tbl_messages`(`id`,`senderId`,`receiverId`,`message`,`mediaType`,`directory`,`originalFilename`,`filename`,`extension`,`mimeType`,`duration`,`size`,`readAt`,`deliveredAt`,`createdAt`,`localId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Placeholder positions are 1-based and follow the column list above. A null field is
        // bound as SQL NULL, the three ids go through bindLong, and every other field, including
        // duration, size and the timestamps, is stored as text.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getSenderId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getSenderId());
        }
        if (value.getReceiverId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getReceiverId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        if (value.getMediaType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMediaType());
        }
        if (value.getDirectory() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDirectory());
        }
        if (value.getOriginalFilename() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getOriginalFilename());
        }
        if (value.getFilename() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFilename());
        }
        if (value.getExtension() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExtension());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMimeType());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDuration());
        }
        if (value.getSize() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSize());
        }
        if (value.getReadAt() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getReadAt());
        }
        if (value.getDeliveredAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDeliveredAt());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCreatedAt());
        }
        if (value.getLocalId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLocalId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_messages";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessageById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from tbl_messages where (receiverId=? and senderId=?) or (receiverId=? and senderId=?)";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<Message> data) {
    // The transaction makes a list insert all-or-nothing: if one row throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written.
    db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(data);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final Message message) {
    // Same commit-or-rollback pattern, applied to a single message.
    db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(message);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete() {
    // acquire hands back the cached compiled statement when it is free. It is released in finally
    // so later calls can reuse it even if the delete throws.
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
  public void deleteMessageById(final int firstUserId, final int userId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessageById.acquire();
    db.beginTransaction();
    try {
      // Both directions of the conversation between the two users
      int _argIndex = 1;
      // Example: firstUserId 5 and userId 9 bind receiverId=5,senderId=9 and then
      // receiverId=9,senderId=5, so calling with 9 and 5 instead deletes exactly the same rows.
      _stmt.bindLong(_argIndex, firstUserId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, userId);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, firstUserId);
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteMessageById.release(_stmt);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Flowable<List<Message>> all(final int firstUserId, final int userId) {
    // Rows come back in ascending id order.
    final String _sql = "SELECT * from tbl_messages where (receiverId=? and senderId=?) or (receiverId=? and senderId=?)  order by id";
    // Four bind slots are reserved. The values are bound once here, so every later re-run of the
    // query reuses the same two user ids.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // Both directions of the conversation between the two users
    int _argIndex = 1;
    _statement.bindLong(_argIndex, firstUserId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, firstUserId);
    // Room calls the callable when the stream is subscribed and again each time tbl_messages is
    // reported as changed, emitting a fresh list each time.
    return RxRoom.createFlowable(db, new String[]{"tbl_messages"}, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        // The same bound query object is executed on every re-run, so it stays alive until
        // finalize releases it.
        final Cursor _cursor = db.query(_statement);
        try {
          // Column positions are looked up once per run. getColumnIndexOrThrow throws if a column
          // is missing from the result.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSenderId = _cursor.getColumnIndexOrThrow("senderId");
          final int _cursorIndexOfReceiverId = _cursor.getColumnIndexOrThrow("receiverId");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfMediaType = _cursor.getColumnIndexOrThrow("mediaType");
          final int _cursorIndexOfDirectory = _cursor.getColumnIndexOrThrow("directory");
          final int _cursorIndexOfOriginalFilename = _cursor.getColumnIndexOrThrow("originalFilename");
          final int _cursorIndexOfFilename = _cursor.getColumnIndexOrThrow("filename");
          final int _cursorIndexOfExtension = _cursor.getColumnIndexOrThrow("extension");
          final int _cursorIndexOfMimeType = _cursor.getColumnIndexOrThrow("mimeType");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfReadAt = _cursor.getColumnIndexOrThrow("readAt");
          final int _cursorIndexOfDeliveredAt = _cursor.getColumnIndexOrThrow("deliveredAt");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
          // Capacity is set to the row count. A conversation with no rows yields an empty list,
          // not null.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            final Integer _tmpId;
            // Integer columns check isNull first because getInt would turn SQL NULL into 0. The
            // text columns below need no such check, since getString returns null for NULL.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
            }
            _item.setSenderId(_tmpSenderId);
            final Integer _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getInt(_cursorIndexOfReceiverId);
            }
            _item.setReceiverId(_tmpReceiverId);
            _item.setMessage(_cursor.getString(_cursorIndexOfMessage));
            _item.setMediaType(_cursor.getString(_cursorIndexOfMediaType));
            _item.setDirectory(_cursor.getString(_cursorIndexOfDirectory));
            _item.setOriginalFilename(_cursor.getString(_cursorIndexOfOriginalFilename));
            _item.setFilename(_cursor.getString(_cursorIndexOfFilename));
            _item.setExtension(_cursor.getString(_cursorIndexOfExtension));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setDuration(_cursor.getString(_cursorIndexOfDuration));
            _item.setSize(_cursor.getString(_cursorIndexOfSize));
            _item.setReadAt(_cursor.getString(_cursorIndexOfReadAt));
            _item.setDeliveredAt(_cursor.getString(_cursorIndexOfDeliveredAt));
            _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
            _item.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query object for reuse once the callable is garbage-collected.
        _statement.release();
      }
    });
  }
}
