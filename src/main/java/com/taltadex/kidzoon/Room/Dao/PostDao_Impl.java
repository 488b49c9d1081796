/*
 * Keeps Post records in the tbl_post table and reads them back as a stream that refreshes itself.
 * The constructor ties one insert adapter and seven reusable write statements to the same
 * RoomDatabase. Each write method follows the same order: acquire its statement, bind the
 * arguments, run it inside a transaction, then end the transaction and release the statement in a
 * finally block. all() wraps a query in an RxJava Flowable that runs it again whenever tbl_post
 * changes, and turns every cursor row into a Post column by column. The column order in the INSERT
 * text has to match the bind indexes in the adapter, and the names read in all() have to match the
 * table's columns.
 */
package com.taltadex.kidzoon.Room.Dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltadex.kidzoon.models.Post;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PostDao_Impl implements PostDao {
  // Database that every statement and query here runs against; it also provides the transactions
  // and the table change tracking that all() relies on.
  private final RoomDatabase __db;

  // Declared with a raw type but holds an adapter for Post; both insert overloads share it.
  private final EntityInsertionAdapter __insertionAdapterOfPost;

  // Clears every row of tbl_post; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Deletes one row by id; the _1 suffix only separates it from the no-argument delete statement
  // above.
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  // Deletes every row whose userId matches the bound value.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPostsByUserId;

  // This statement and the three below each bind the new value at index 1 and the post id at index
  // 2.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLike;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSharesCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCommentCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePostMessage;

  // Only SQL text is supplied here through createQuery; each SharedSQLiteStatement compiles its
  // query when it is first acquired, not in this constructor.
  public PostDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPost = new EntityInsertionAdapter<Post>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an insert that clashes with an existing key deletes the old row and
        // writes the new one, so every column is overwritten, including likes, shares or comments
        // set earlier by the update methods; there are 27 columns and 27 placeholders.
        return "INSERT OR REPLACE INTO `tbl_post`(`id`,`localId`,`privacy`,`itIsShared`,`itIsVideo`,`itIsImage`,`itIsYoutube`,`itIsGif`,`likes`,`likeData`,`shares`,`comments`,`reportData`,`itIsHashtag`,`message`,`createdAt`,`userId`,`postedBy`,`postedByImage`,`postedByGender`,`originalMessage`,`originalUserId`,`originalCreatedAt`,`originalPrivacy`,`originalPostedBy`,`originalPostedByImage`,`strMedia`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Post value) {
        // The null check comes before bindLong because unboxing a null Integer would throw a
        // NullPointerException; an id of 42 is bound as 42L.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getLocalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLocalId());
        }
        if (value.getPrivacy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPrivacy());
        }
        if (value.getItIsShared() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getItIsShared());
        }
        if (value.getItIsVideo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getItIsVideo());
        }
        if (value.getItIsImage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getItIsImage());
        }
        if (value.getItIsYoutube() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getItIsYoutube());
        }
        if (value.getItIsGif() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getItIsGif());
        }
        if (value.getLikes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getLikes());
        }
        if (value.getLikeData() == null) {
          stmt.bindNull(10);
        } else {
          // likeData, reportData and the other String fields are stored as text exactly as the
          // Post holds them.
          stmt.bindString(10, value.getLikeData());
        }
        if (value.getShares() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getShares());
        }
        if (value.getComments() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getComments());
        }
        if (value.getReportData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getReportData());
        }
        if (value.getItIsHashtag() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getItIsHashtag());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMessage());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCreatedAt());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getUserId());
        }
        if (value.getPostedBy() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPostedBy());
        }
        if (value.getPostedByImage() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getPostedByImage());
        }
        if (value.getPostedByGender() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getPostedByGender());
        }
        if (value.getOriginalMessage() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getOriginalMessage());
        }
        if (value.getOriginalUserId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getOriginalUserId());
        }
        if (value.getOriginalCreatedAt() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getOriginalCreatedAt());
        }
        if (value.getOriginalPrivacy() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getOriginalPrivacy());
        }
        if (value.getOriginalPostedBy() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getOriginalPostedBy());
        }
        if (value.getOriginalPostedByImage() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getOriginalPostedByImage());
        }
        // strMedia is the 27th and last placeholder; adding a column means extending the column
        // list, the placeholder list and this chain together.
        if (value.getStrMedia() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getStrMedia());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so this removes every post in the table.
        final String _query = "DELETE FROM tbl_post";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_post where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPostsByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row with a NULL userId never matches, because in SQL NULL = ? is never true.
        final String _query = "DELETE FROM tbl_post where  userId=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLike = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new likes value and placeholder 2 is the id in the WHERE clause;
        // updateLike binds them in that order.
        final String _query = "Update tbl_post set likes=? where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSharesCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update tbl_post set shares=? where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCommentCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update tbl_post set comments=? where id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePostMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update tbl_post set message=? where id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<Post> posts) {
    // The transaction makes the whole list commit together: if the third of five inserts throws,
    // endTransaction runs without setTransactionSuccessful and the first two are rolled back.
    __db.beginTransaction();
    try {
      // The adapter runs its INSERT once for each element of the list; an empty list inserts
      // nothing and still commits.
      __insertionAdapterOfPost.insert(posts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Post post) {
    // A single insert also gets its own transaction, so the row becomes visible and all() is
    // notified only once it commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPost.insert(post);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    // The statement is acquired before the transaction begins and released only after it ends, in
    // finally, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // The count of affected rows is ignored, so deleting from an empty table is not treated as
      // an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void delete(final int post_id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // An id that matches no row changes nothing and raises no error.
      _stmt.bindLong(_argIndex, post_id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete_1.release(_stmt);
    }
  }

  @Override
  public void deleteAllPostsByUserId(final int user_id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPostsByUserId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Every row with this userId is removed in one statement, so the transaction commits all of
      // them or none.
      _stmt.bindLong(_argIndex, user_id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPostsByUserId.release(_stmt);
    }
  }

  @Override
  public void updateLike(final int postId, final int likes) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLike.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding order follows the SQL text: updateLike(7, 3) binds 3 at index 1 and 7 at index 2,
      // which gives likes=3 where id=7; swapping the two would set the likes of post 3 to 7.
      _stmt.bindLong(_argIndex, likes);
      _argIndex = 2;
      // Only the likes column changes; the other columns of the row, including likeData, keep
      // their values.
      _stmt.bindLong(_argIndex, postId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLike.release(_stmt);
    }
  }

  @Override
  public void updateSharesCount(final int postId, final int shares) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSharesCount.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The shares count goes in first and the post id second, the same pattern as updateLike.
      _stmt.bindLong(_argIndex, shares);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, postId);
      // An unknown postId updates zero rows without any error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSharesCount.release(_stmt);
    }
  }

  @Override
  public void updateCommentCount(final int postId, final int commentCount) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCommentCount.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The comment count takes index 1 and the post id index 2, to match the SET and WHERE
      // placeholders.
      _stmt.bindLong(_argIndex, commentCount);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, postId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCommentCount.release(_stmt);
    }
  }

  @Override
  public void updatePostMessage(final int postId, final String postMessage) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePostMessage.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null postMessage writes SQL NULL into message instead of throwing, because bindString
      // cannot take a null.
      if (postMessage == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, postMessage);
      }
      _argIndex = 2;
      // The post id always goes at index 2, after the message, whichever branch bound the message.
      _stmt.bindLong(_argIndex, postId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePostMessage.release(_stmt);
    }
  }

  @Override
  public Flowable<List<Post>> all() {
    // Posts come out with the highest id first, and rows with a NULL id sort last, since SQLite
    // ranks NULL lowest.
    final String _sql = "Select * from tbl_post ORDER by id DESC";
    // The query is taken from a shared pool with zero bind arguments and is held until the
    // finalize below releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing tbl_post makes RxRoom run this Callable again and emit a fresh list every time that
    // table is invalidated, for example after updateLike or insert commits.
    return RxRoom.createFlowable(__db, new String[]{"tbl_post"}, new Callable<List<Post>>() {
      @Override
      public List<Post> call() throws Exception {
        // Every emission runs the query again from scratch, so each subscriber gets a full
        // snapshot rather than a diff.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws
          // IllegalArgumentException if a column is missing from the result.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
          final int _cursorIndexOfPrivacy = _cursor.getColumnIndexOrThrow("privacy");
          final int _cursorIndexOfItIsShared = _cursor.getColumnIndexOrThrow("itIsShared");
          final int _cursorIndexOfItIsVideo = _cursor.getColumnIndexOrThrow("itIsVideo");
          final int _cursorIndexOfItIsImage = _cursor.getColumnIndexOrThrow("itIsImage");
          final int _cursorIndexOfItIsYoutube = _cursor.getColumnIndexOrThrow("itIsYoutube");
          final int _cursorIndexOfItIsGif = _cursor.getColumnIndexOrThrow("itIsGif");
          final int _cursorIndexOfLikes = _cursor.getColumnIndexOrThrow("likes");
          final int _cursorIndexOfLikeData = _cursor.getColumnIndexOrThrow("likeData");
          final int _cursorIndexOfShares = _cursor.getColumnIndexOrThrow("shares");
          final int _cursorIndexOfComments = _cursor.getColumnIndexOrThrow("comments");
          final int _cursorIndexOfReportData = _cursor.getColumnIndexOrThrow("reportData");
          final int _cursorIndexOfItIsHashtag = _cursor.getColumnIndexOrThrow("itIsHashtag");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfPostedBy = _cursor.getColumnIndexOrThrow("postedBy");
          final int _cursorIndexOfPostedByImage = _cursor.getColumnIndexOrThrow("postedByImage");
          final int _cursorIndexOfPostedByGender = _cursor.getColumnIndexOrThrow("postedByGender");
          final int _cursorIndexOfOriginalMessage = _cursor.getColumnIndexOrThrow("originalMessage");
          final int _cursorIndexOfOriginalUserId = _cursor.getColumnIndexOrThrow("originalUserId");
          final int _cursorIndexOfOriginalCreatedAt = _cursor.getColumnIndexOrThrow("originalCreatedAt");
          final int _cursorIndexOfOriginalPrivacy = _cursor.getColumnIndexOrThrow("originalPrivacy");
          final int _cursorIndexOfOriginalPostedBy = _cursor.getColumnIndexOrThrow("originalPostedBy");
          final int _cursorIndexOfOriginalPostedByImage = _cursor.getColumnIndexOrThrow("originalPostedByImage");
          final int _cursorIndexOfStrMedia = _cursor.getColumnIndexOrThrow("strMedia");
          // The list is sized to the row count up front, so an empty table produces an empty list
          // and never null.
          final List<Post> _result = new ArrayList<Post>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Post _item;
            _item = new Post();
            final Integer _tmpId;
            // The isNull check keeps a missing number as null; without it getInt would return 0,
            // which could not be told apart from a stored zero.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpLocalId;
            // String columns are read directly without the isNull branch that the Integer columns
            // use.
            _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
            _item.setLocalId(_tmpLocalId);
            final String _tmpPrivacy;
            _tmpPrivacy = _cursor.getString(_cursorIndexOfPrivacy);
            _item.setPrivacy(_tmpPrivacy);
            final Integer _tmpItIsShared;
            if (_cursor.isNull(_cursorIndexOfItIsShared)) {
              _tmpItIsShared = null;
            } else {
              _tmpItIsShared = _cursor.getInt(_cursorIndexOfItIsShared);
            }
            _item.setItIsShared(_tmpItIsShared);
            final Integer _tmpItIsVideo;
            if (_cursor.isNull(_cursorIndexOfItIsVideo)) {
              _tmpItIsVideo = null;
            } else {
              _tmpItIsVideo = _cursor.getInt(_cursorIndexOfItIsVideo);
            }
            _item.setItIsVideo(_tmpItIsVideo);
            final Integer _tmpItIsImage;
            if (_cursor.isNull(_cursorIndexOfItIsImage)) {
              _tmpItIsImage = null;
            } else {
              _tmpItIsImage = _cursor.getInt(_cursorIndexOfItIsImage);
            }
            _item.setItIsImage(_tmpItIsImage);
            final Integer _tmpItIsYoutube;
            if (_cursor.isNull(_cursorIndexOfItIsYoutube)) {
              _tmpItIsYoutube = null;
            } else {
              _tmpItIsYoutube = _cursor.getInt(_cursorIndexOfItIsYoutube);
            }
            _item.setItIsYoutube(_tmpItIsYoutube);
            final Integer _tmpItIsGif;
            if (_cursor.isNull(_cursorIndexOfItIsGif)) {
              _tmpItIsGif = null;
            } else {
              _tmpItIsGif = _cursor.getInt(_cursorIndexOfItIsGif);
            }
            _item.setItIsGif(_tmpItIsGif);
            final Integer _tmpLikes;
            // likes, shares and comments follow the same null rule, so a post inserted with null
            // counts reads back with null counts, not 0.
            if (_cursor.isNull(_cursorIndexOfLikes)) {
              _tmpLikes = null;
            } else {
              _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            }
            _item.setLikes(_tmpLikes);
            final String _tmpLikeData;
            _tmpLikeData = _cursor.getString(_cursorIndexOfLikeData);
            _item.setLikeData(_tmpLikeData);
            final Integer _tmpShares;
            if (_cursor.isNull(_cursorIndexOfShares)) {
              _tmpShares = null;
            } else {
              _tmpShares = _cursor.getInt(_cursorIndexOfShares);
            }
            _item.setShares(_tmpShares);
            final Integer _tmpComments;
            if (_cursor.isNull(_cursorIndexOfComments)) {
              _tmpComments = null;
            } else {
              _tmpComments = _cursor.getInt(_cursorIndexOfComments);
            }
            _item.setComments(_tmpComments);
            final String _tmpReportData;
            _tmpReportData = _cursor.getString(_cursorIndexOfReportData);
            _item.setReportData(_tmpReportData);
            final Integer _tmpItIsHashtag;
            if (_cursor.isNull(_cursorIndexOfItIsHashtag)) {
              _tmpItIsHashtag = null;
            } else {
              _tmpItIsHashtag = _cursor.getInt(_cursorIndexOfItIsHashtag);
            }
            _item.setItIsHashtag(_tmpItIsHashtag);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreatedAt(_tmpCreatedAt);
            final Integer _tmpUserId;
            // userId goes through the same isNull check, so a post with no owner keeps a null
            // userId.
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            }
            _item.setUserId(_tmpUserId);
            final String _tmpPostedBy;
            _tmpPostedBy = _cursor.getString(_cursorIndexOfPostedBy);
            _item.setPostedBy(_tmpPostedBy);
            final String _tmpPostedByImage;
            _tmpPostedByImage = _cursor.getString(_cursorIndexOfPostedByImage);
            _item.setPostedByImage(_tmpPostedByImage);
            final String _tmpPostedByGender;
            _tmpPostedByGender = _cursor.getString(_cursorIndexOfPostedByGender);
            _item.setPostedByGender(_tmpPostedByGender);
            final String _tmpOriginalMessage;
            _tmpOriginalMessage = _cursor.getString(_cursorIndexOfOriginalMessage);
            _item.setOriginalMessage(_tmpOriginalMessage);
            final Integer _tmpOriginalUserId;
            if (_cursor.isNull(_cursorIndexOfOriginalUserId)) {
              _tmpOriginalUserId = null;
            } else {
              _tmpOriginalUserId = _cursor.getInt(_cursorIndexOfOriginalUserId);
            }
            _item.setOriginalUserId(_tmpOriginalUserId);
            final String _tmpOriginalCreatedAt;
            _tmpOriginalCreatedAt = _cursor.getString(_cursorIndexOfOriginalCreatedAt);
            _item.setOriginalCreatedAt(_tmpOriginalCreatedAt);
            final String _tmpOriginalPrivacy;
            _tmpOriginalPrivacy = _cursor.getString(_cursorIndexOfOriginalPrivacy);
            _item.setOriginalPrivacy(_tmpOriginalPrivacy);
            final String _tmpOriginalPostedBy;
            _tmpOriginalPostedBy = _cursor.getString(_cursorIndexOfOriginalPostedBy);
            _item.setOriginalPostedBy(_tmpOriginalPostedBy);
            final String _tmpOriginalPostedByImage;
            _tmpOriginalPostedByImage = _cursor.getString(_cursorIndexOfOriginalPostedByImage);
            _item.setOriginalPostedByImage(_tmpOriginalPostedByImage);
            final String _tmpStrMedia;
            _tmpStrMedia = _cursor.getString(_cursorIndexOfStrMedia);
            _item.setStrMedia(_tmpStrMedia);
            // A fresh Post is created for each row, so no object is shared between emissions.
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping a row throws, and that exception is then passed
          // to the Flowable as an error.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
