/*
 * Implements the Room database that stores countries, posts, friends, messages and notifications
 * in five SQLite tables. createOpenHelper wires a RoomOpenHelper delegate into the configured
 * SQLite helper factory. The delegate creates, drops and validates the tables at schema version 1,
 * and on open it records the connection and starts change tracking before any user callbacks run.
 * createInvalidationTracker registers the same five table names, so observers hear of writes to
 * them. clearAllTables empties all five tables in one transaction. One DAO per table is built
 * lazily, cached and shared by all callers of this database object.
 */
package com.taltadex.kidzoon.Room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.taltadex.kidzoon.Room.Dao.CountryDao;
import com.taltadex.kidzoon.Room.Dao.CountryDao_Impl;
import com.taltadex.kidzoon.Room.Dao.FriendDao;
import com.taltadex.kidzoon.Room.Dao.FriendDao_Impl;
import com.taltadex.kidzoon.Room.Dao.MessageDao;
import com.taltadex.kidzoon.Room.Dao.MessageDao_Impl;
import com.taltadex.kidzoon.Room.Dao.NotificationDao;
import com.taltadex.kidzoon.Room.Dao.NotificationDao_Impl;
import com.taltadex.kidzoon.Room.Dao.PostDao;
import com.taltadex.kidzoon.Room.Dao.PostDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field stays null until its getter first runs. volatile lets the unlocked first check
   * in the getter see an instance that was fully built inside the synchronized block.
   */
  private volatile CountryDao _countryDao;

  private volatile PostDao _postDao;

  private volatile FriendDao _friendDao;

  private volatile MessageDao _messageDao;

  private volatile NotificationDao _notificationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The two hash strings passed after the delegate are
    // what RoomOpenHelper checks against the row stored in room_master_table, so a schema change
    // needs new hashes here and in the INSERT below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every tbl_country column is NOT NULL. validateMigration expects exactly this, with
        // notNull true on all five columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_country` (`dial_code` TEXT NOT NULL, `en_name` TEXT NOT NULL, `flag` TEXT NOT NULL, `id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // strMedia is the only NOT NULL column. Because id is declared exactly INTEGER and is the
        // sole primary key, SQLite treats it as the rowid, so a row inserted with a null id gets
        // one assigned.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_post` (`id` INTEGER, `localId` TEXT, `privacy` TEXT, `itIsShared` INTEGER, `itIsVideo` INTEGER, `itIsImage` INTEGER, `itIsYoutube` INTEGER, `itIsGif` INTEGER, `likes` INTEGER, `likeData` TEXT, `shares` INTEGER, `comments` INTEGER, `reportData` TEXT, `itIsHashtag` INTEGER, `message` TEXT, `createdAt` TEXT, `userId` INTEGER, `postedBy` TEXT, `postedByImage` TEXT, `postedByGender` TEXT, `originalMessage` TEXT, `originalUserId` INTEGER, `originalCreatedAt` TEXT, `originalPrivacy` TEXT, `originalPostedBy` TEXT, `originalPostedByImage` TEXT, `strMedia` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // lastMessage is the only NOT NULL column here, and validateMigration must mark it the
        // same way or opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_friends` (`id` INTEGER, `level` INTEGER, `image` TEXT, `gender` TEXT, `name` TEXT, `lastStatus` TEXT, `lastConnectedAt` TEXT, `unreadCount` INTEGER, `lastMessage` TEXT NOT NULL, `createdAt` TEXT, `iBlocked` INTEGER, `chat_enabled` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_messages` (`id` INTEGER, `senderId` INTEGER, `receiverId` INTEGER, `message` TEXT, `mediaType` TEXT, `directory` TEXT, `originalFilename` TEXT, `filename` TEXT, `extension` TEXT, `mimeType` TEXT, `duration` TEXT, `size` TEXT, `readAt` TEXT, `deliveredAt` TEXT, `createdAt` TEXT, `localId` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_notification` (`id` INTEGER, `itIsRead` INTEGER, `notifyType` TEXT, `title` TEXT, `enTitle` TEXT, `description` TEXT, `enDescription` TEXT, `attribute` TEXT, `value` INTEGER, `createdAt` TEXT, `fromUserId` INTEGER, `name` TEXT, `image` TEXT, `gender` TEXT, `readAt` TEXT, `updatedAt` TEXT, `from_id` INTEGER, PRIMARY KEY(`id`))");
        // room_master_table is created last so the identity row can be written right after it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single identity row, which is overwritten
        // rather than duplicated. The hash must equal the first hash passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8075ad262cacc5e59f10cb2192d0b4ad\")");
      }

      // Drops only the five data tables and leaves room_master_table alone. IF EXISTS keeps a
      // partly created schema from making the drop fail before the tables are created again.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tbl_country`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_post`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_friends`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_messages`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_notification`");
      }

      // Runs user onCreate callbacks in the order they were registered. The null check covers a
      // database built without callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and change tracking is prepared before user onOpen callbacks run.
        // Callbacks can then query through this database and have their writes tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk. In each Column, the third argument is notNull and the fourth is the column's
        // position in the primary key, with 0 meaning not a key column. For example, tbl_country's
        // id is (INTEGER, true, 1), while every other table's id is (INTEGER, false, 1).
        final HashMap<String, TableInfo.Column> _columnsTblCountry = new HashMap<String, TableInfo.Column>(5);
        _columnsTblCountry.put("dial_code", new TableInfo.Column("dial_code", "TEXT", true, 0));
        _columnsTblCountry.put("en_name", new TableInfo.Column("en_name", "TEXT", true, 0));
        _columnsTblCountry.put("flag", new TableInfo.Column("flag", "TEXT", true, 0));
        _columnsTblCountry.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTblCountry.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblCountry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblCountry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblCountry = new TableInfo("tbl_country", _columnsTblCountry, _foreignKeysTblCountry, _indicesTblCountry);
        final TableInfo _existingTblCountry = TableInfo.read(_db, "tbl_country");
        // The first table that does not match throws with both shapes printed. The tables after it
        // are not checked in that run.
        if (! _infoTblCountry.equals(_existingTblCountry)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_country(com.taltadex.kidzoon.models.Country).\n"
                  + " Expected:\n" + _infoTblCountry + "\n"
                  + " Found:\n" + _existingTblCountry);
        }
        // Capacity 27 matches the 27 columns. Put order does not matter, because the comparison
        // goes by column name.
        final HashMap<String, TableInfo.Column> _columnsTblPost = new HashMap<String, TableInfo.Column>(27);
        _columnsTblPost.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTblPost.put("localId", new TableInfo.Column("localId", "TEXT", false, 0));
        _columnsTblPost.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
        _columnsTblPost.put("itIsShared", new TableInfo.Column("itIsShared", "INTEGER", false, 0));
        _columnsTblPost.put("itIsVideo", new TableInfo.Column("itIsVideo", "INTEGER", false, 0));
        _columnsTblPost.put("itIsImage", new TableInfo.Column("itIsImage", "INTEGER", false, 0));
        _columnsTblPost.put("itIsYoutube", new TableInfo.Column("itIsYoutube", "INTEGER", false, 0));
        _columnsTblPost.put("itIsGif", new TableInfo.Column("itIsGif", "INTEGER", false, 0));
        _columnsTblPost.put("likes", new TableInfo.Column("likes", "INTEGER", false, 0));
        _columnsTblPost.put("likeData", new TableInfo.Column("likeData", "TEXT", false, 0));
        _columnsTblPost.put("shares", new TableInfo.Column("shares", "INTEGER", false, 0));
        _columnsTblPost.put("comments", new TableInfo.Column("comments", "INTEGER", false, 0));
        _columnsTblPost.put("reportData", new TableInfo.Column("reportData", "TEXT", false, 0));
        _columnsTblPost.put("itIsHashtag", new TableInfo.Column("itIsHashtag", "INTEGER", false, 0));
        _columnsTblPost.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsTblPost.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        _columnsTblPost.put("userId", new TableInfo.Column("userId", "INTEGER", false, 0));
        _columnsTblPost.put("postedBy", new TableInfo.Column("postedBy", "TEXT", false, 0));
        _columnsTblPost.put("postedByImage", new TableInfo.Column("postedByImage", "TEXT", false, 0));
        _columnsTblPost.put("postedByGender", new TableInfo.Column("postedByGender", "TEXT", false, 0));
        _columnsTblPost.put("originalMessage", new TableInfo.Column("originalMessage", "TEXT", false, 0));
        _columnsTblPost.put("originalUserId", new TableInfo.Column("originalUserId", "INTEGER", false, 0));
        _columnsTblPost.put("originalCreatedAt", new TableInfo.Column("originalCreatedAt", "TEXT", false, 0));
        _columnsTblPost.put("originalPrivacy", new TableInfo.Column("originalPrivacy", "TEXT", false, 0));
        _columnsTblPost.put("originalPostedBy", new TableInfo.Column("originalPostedBy", "TEXT", false, 0));
        _columnsTblPost.put("originalPostedByImage", new TableInfo.Column("originalPostedByImage", "TEXT", false, 0));
        // Must stay true to match the NOT NULL on strMedia in the CREATE statement.
        _columnsTblPost.put("strMedia", new TableInfo.Column("strMedia", "TEXT", true, 0));
        // The empty sets state that the table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblPost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblPost = new TableInfo("tbl_post", _columnsTblPost, _foreignKeysTblPost, _indicesTblPost);
        final TableInfo _existingTblPost = TableInfo.read(_db, "tbl_post");
        if (! _infoTblPost.equals(_existingTblPost)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_post(com.taltadex.kidzoon.models.Post).\n"
                  + " Expected:\n" + _infoTblPost + "\n"
                  + " Found:\n" + _existingTblPost);
        }
        // The column names and types here must mirror the tbl_friends CREATE statement exactly, or
        // every open fails validation.
        final HashMap<String, TableInfo.Column> _columnsTblFriends = new HashMap<String, TableInfo.Column>(12);
        _columnsTblFriends.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTblFriends.put("level", new TableInfo.Column("level", "INTEGER", false, 0));
        _columnsTblFriends.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsTblFriends.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsTblFriends.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTblFriends.put("lastStatus", new TableInfo.Column("lastStatus", "TEXT", false, 0));
        _columnsTblFriends.put("lastConnectedAt", new TableInfo.Column("lastConnectedAt", "TEXT", false, 0));
        _columnsTblFriends.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", false, 0));
        _columnsTblFriends.put("lastMessage", new TableInfo.Column("lastMessage", "TEXT", true, 0));
        _columnsTblFriends.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        _columnsTblFriends.put("iBlocked", new TableInfo.Column("iBlocked", "INTEGER", false, 0));
        _columnsTblFriends.put("chat_enabled", new TableInfo.Column("chat_enabled", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblFriends = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblFriends = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblFriends = new TableInfo("tbl_friends", _columnsTblFriends, _foreignKeysTblFriends, _indicesTblFriends);
        final TableInfo _existingTblFriends = TableInfo.read(_db, "tbl_friends");
        if (! _infoTblFriends.equals(_existingTblFriends)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_friends(com.taltadex.kidzoon.models.Friend).\n"
                  + " Expected:\n" + _infoTblFriends + "\n"
                  + " Found:\n" + _existingTblFriends);
        }
        // Sixteen columns, none of them NOT NULL. id is the only key column.
        final HashMap<String, TableInfo.Column> _columnsTblMessages = new HashMap<String, TableInfo.Column>(16);
        _columnsTblMessages.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTblMessages.put("senderId", new TableInfo.Column("senderId", "INTEGER", false, 0));
        _columnsTblMessages.put("receiverId", new TableInfo.Column("receiverId", "INTEGER", false, 0));
        _columnsTblMessages.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsTblMessages.put("mediaType", new TableInfo.Column("mediaType", "TEXT", false, 0));
        _columnsTblMessages.put("directory", new TableInfo.Column("directory", "TEXT", false, 0));
        _columnsTblMessages.put("originalFilename", new TableInfo.Column("originalFilename", "TEXT", false, 0));
        _columnsTblMessages.put("filename", new TableInfo.Column("filename", "TEXT", false, 0));
        _columnsTblMessages.put("extension", new TableInfo.Column("extension", "TEXT", false, 0));
        _columnsTblMessages.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0));
        _columnsTblMessages.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
        _columnsTblMessages.put("size", new TableInfo.Column("size", "TEXT", false, 0));
        _columnsTblMessages.put("readAt", new TableInfo.Column("readAt", "TEXT", false, 0));
        _columnsTblMessages.put("deliveredAt", new TableInfo.Column("deliveredAt", "TEXT", false, 0));
        _columnsTblMessages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        _columnsTblMessages.put("localId", new TableInfo.Column("localId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblMessages = new TableInfo("tbl_messages", _columnsTblMessages, _foreignKeysTblMessages, _indicesTblMessages);
        final TableInfo _existingTblMessages = TableInfo.read(_db, "tbl_messages");
        if (! _infoTblMessages.equals(_existingTblMessages)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_messages(com.taltadex.kidzoon.models.Message).\n"
                  + " Expected:\n" + _infoTblMessages + "\n"
                  + " Found:\n" + _existingTblMessages);
        }
        // Seventeen columns. from_id and fromUserId are separate INTEGER columns and both must
        // exist on disk.
        final HashMap<String, TableInfo.Column> _columnsTblNotification = new HashMap<String, TableInfo.Column>(17);
        _columnsTblNotification.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTblNotification.put("itIsRead", new TableInfo.Column("itIsRead", "INTEGER", false, 0));
        _columnsTblNotification.put("notifyType", new TableInfo.Column("notifyType", "TEXT", false, 0));
        _columnsTblNotification.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsTblNotification.put("enTitle", new TableInfo.Column("enTitle", "TEXT", false, 0));
        _columnsTblNotification.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsTblNotification.put("enDescription", new TableInfo.Column("enDescription", "TEXT", false, 0));
        _columnsTblNotification.put("attribute", new TableInfo.Column("attribute", "TEXT", false, 0));
        _columnsTblNotification.put("value", new TableInfo.Column("value", "INTEGER", false, 0));
        _columnsTblNotification.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
        _columnsTblNotification.put("fromUserId", new TableInfo.Column("fromUserId", "INTEGER", false, 0));
        _columnsTblNotification.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTblNotification.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsTblNotification.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsTblNotification.put("readAt", new TableInfo.Column("readAt", "TEXT", false, 0));
        _columnsTblNotification.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0));
        _columnsTblNotification.put("from_id", new TableInfo.Column("from_id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblNotification = new TableInfo("tbl_notification", _columnsTblNotification, _foreignKeysTblNotification, _indicesTblNotification);
        final TableInfo _existingTblNotification = TableInfo.read(_db, "tbl_notification");
        if (! _infoTblNotification.equals(_existingTblNotification)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_notification(com.taltadex.kidzoon.models.NotificationData).\n"
                  + " Expected:\n" + _infoTblNotification + "\n"
                  + " Found:\n" + _existingTblNotification);
        }
      }
    }, "8075ad262cacc5e59f10cb2192d0b4ad", "17f29916b4e520f7d2d48b5c2f7846ce");
    // The helper opens the database file named by the configuration and routes create, upgrade and
    // open events to the RoomOpenHelper callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory chooses the concrete helper. Nothing is opened yet, and the callback
    // first fires when a database is requested from the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables, because observers are notified by table name when
    // writes touch them.
    return new InvalidationTracker(this, "tbl_country","tbl_post","tbl_friends","tbl_messages","tbl_notification");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless this database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five DELETEs share one transaction, so either every table is emptied or none is.
      // room_master_table keeps its identity row.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_country`");
      _db.execSQL("DELETE FROM `tbl_post`");
      _db.execSQL("DELETE FROM `tbl_friends`");
      _db.execSQL("DELETE FROM `tbl_messages`");
      _db.execSQL("DELETE FROM `tbl_notification`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so a failure before setTransactionSuccessful rolls the deletes back.
      super.endTransaction();
      // A full checkpoint moves write-ahead-log content into the main file before VACUUM compacts
      // it. Closing the cursor releases it at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call sits inside an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the fast path returns the cached DAO without a lock, and the re-check
   * under the lock stops two racing threads from each building one. All DAO getters lock on this
   * database object.
   */
  @Override
  public CountryDao countryDao() {
    if (_countryDao != null) {
      return _countryDao;
    } else {
      synchronized(this) {
        if(_countryDao == null) {
          _countryDao = new CountryDao_Impl(this);
        }
        return _countryDao;
      }
    }
  }

  /**
   * The post DAO is bound to this database instance and is never reset, not even by
   * clearAllTables.
   */
  @Override
  public PostDao postDao() {
    if (_postDao != null) {
      return _postDao;
    } else {
      synchronized(this) {
        if(_postDao == null) {
          _postDao = new PostDao_Impl(this);
        }
        return _postDao;
      }
    }
  }

  /**
   * Built at most once per database object, so every caller shares the same FriendDao_Impl.
   */
  @Override
  public FriendDao friendDao() {
    if (_friendDao != null) {
      return _friendDao;
    } else {
      synchronized(this) {
        if(_friendDao == null) {
          _friendDao = new FriendDao_Impl(this);
        }
        return _friendDao;
      }
    }
  }

  /**
   * Shares the database-wide lock with the other getters, so first-time creation of different DAOs
   * is serialized.
   */
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  /**
   * After the first call the volatile read alone returns the cached NotificationDao_Impl, with no
   * locking.
   */
  @Override
  public NotificationDao notificationDao() {
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }
}
