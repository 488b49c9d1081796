/*
 * Persists the friends list in tbl_friends through a Room database, with per-friend chat fields
 * such as last message, unread count and block flag. The constructor builds one insert adapter and
 * five reusable statements. Each write method borrows its statement, binds the arguments, runs it
 * in its own transaction and gives it back. all emits the whole table as a Flowable, newest
 * createdAt first, and emits again when Room sees tbl_friends change, so updates made here reach
 * its subscribers. getUnreadCount reads one friend's count as a Single that fails when there is no
 * count.
 */
package com.taltadex.kidzoon.Room.Dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltadex.kidzoon.models.Friend;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FriendDao_Impl implements FriendDao {
    private final RoomDatabase db;

    /**
     * Turns each Friend into one row of the 12-column INSERT and is shared by every insert call.
     */
    private final EntityInsertionAdapter insertionAdapterOfFriend;

    /**
     * Clears the whole table, unlike preparedStmtOfDeleteFriend below, which removes one id. Like
     * the other SharedSQLiteStatement fields, it compiles its SQL once, is lent out by acquire and
     * is taken back by release.
     */
    private final SharedSQLiteStatement preparedStmtOfDelete;

    private final SharedSQLiteStatement preparedStmtOfDeleteFriend;

    private final SharedSQLiteStatement preparedStmtOfUpdateBlockStatus;

    private final SharedSQLiteStatement preparedStmtOfUpdateLastMessage;

    private final SharedSQLiteStatement preparedStmtOfUpdateUnreadCount;

    public FriendDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapterOfFriend = new EntityInsertionAdapter<Friend>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE lets a row that clashes on a unique key overwrite the stored one.
                // Re-inserting a friend therefore replaces its unread count, last message and
                // block flag with the incoming values rather than keeping the stored ones.
                return "INSERT OR REPLACE INTO `tbl_friends`(`id`,`level`,`image`,`gender`,`name`,`lastStatus`,`lastConnectedAt`,`unreadCount`,`lastMessage`,`createdAt`,`iBlocked`,`chat_enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Friend friend) {
                // Slots are 1-based and follow the INSERT column order. Every field is a nullable
                // object, so each is checked and stored as NULL when absent. The numeric ones (id,
                // level, unreadCount, iBlocked) are unboxed with intValue only after that check.
                if (friend.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindLong(1, friend.getId().intValue());
                }
                if (friend.getLevel() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindLong(2, friend.getLevel().intValue());
                }
                if (friend.getImage() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, friend.getImage());
                }
                if (friend.getGender() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, friend.getGender());
                }
                if (friend.getName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, friend.getName());
                }
                if (friend.getLastStatus() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, friend.getLastStatus());
                }
                if (friend.getLastConnectedAt() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, friend.getLastConnectedAt());
                }
                if (friend.getUnreadCount() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindLong(8, friend.getUnreadCount().intValue());
                }
                // The value read through getStrMessage goes to the lastMessage column in slot 9.
                if (friend.getStrMessage() == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    supportSQLiteStatement.bindString(9, friend.getStrMessage());
                }
                if (friend.getCreatedAt() == null) {
                    supportSQLiteStatement.bindNull(10);
                } else {
                    supportSQLiteStatement.bindString(10, friend.getCreatedAt());
                }
                if (friend.getIBlocked() == null) {
                    supportSQLiteStatement.bindNull(11);
                } else {
                    supportSQLiteStatement.bindLong(11, friend.getIBlocked().intValue());
                }
                if (friend.getChat_enabled() == null) {
                    supportSQLiteStatement.bindNull(12);
                } else {
                    // chat_enabled is bound as text, not as a number.
                    supportSQLiteStatement.bindString(12, friend.getChat_enabled());
                }
            }
        };
        this.preparedStmtOfUpdateLastMessage = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Slot order: 1 lastMessage, 2 createdAt, 3 id.
                return "Update tbl_friends set lastMessage=?, createdAt=? where id=?";
            }
        };
        this.preparedStmtOfUpdateUnreadCount = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "Update tbl_friends set unreadCount=? where id=?";
            }
        };
        this.preparedStmtOfDelete = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM tbl_friends";
            }
        };
        this.preparedStmtOfDeleteFriend = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM tbl_friends where id=?";
            }
        };
        this.preparedStmtOfUpdateBlockStatus = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "Update tbl_friends set iBlocked=? where id=?";
            }
        };
    }

    @Override
    public void insert(List<Friend> list) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfFriend.insert(list);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * lastMessage and createdAt may each be null and are then stored as NULL. friendId selects
     * the row by id. An unknown id changes nothing and raises no error.
     */
    @Override
    public void updateLastMessage(String lastMessage, String createdAt, int friendId) {
        SupportSQLiteStatement acquire = this.preparedStmtOfUpdateLastMessage.acquire();
        // Binding happens inside the try, so a failing bind still reaches the finally that
        // releases the statement.
        this.db.beginTransaction();
        try {
            if (lastMessage == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, lastMessage);
            }
            if (createdAt == null) {
                acquire.bindNull(2);
            } else {
                acquire.bindString(2, createdAt);
            }
            // createdAt is also the sort key of all. Because it is text, it sorts by string
            // comparison, so a new value can move this friend to another place in that order.
            acquire.bindLong(3, friendId);
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfUpdateLastMessage.release(acquire);
        }
    }

    /**
     * The new unreadCount replaces the stored count and is not added to it.
     */
    @Override
    public void updateUnreadCount(int unreadCount, int friendId) {
        SupportSQLiteStatement acquire = this.preparedStmtOfUpdateUnreadCount.acquire();
        this.db.beginTransaction();
        try {
            // Binds 1 unreadCount and 2 friendId, matching the SET placeholder and then the WHERE
            // placeholder. If the id matches no row, nothing changes.
            acquire.bindLong(1, unreadCount);
            acquire.bindLong(2, friendId);
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfUpdateUnreadCount.release(acquire);
        }
    }

    @Override
    public void delete() {
        // Follows the same borrow, execute and release pattern as the updates, with no arguments,
        // so every friend row is removed.
        SupportSQLiteStatement acquire = this.preparedStmtOfDelete.acquire();
        this.db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDelete.release(acquire);
        }
    }

    @Override
    public void deleteFriend(int friendId) {
        SupportSQLiteStatement acquire = this.preparedStmtOfDeleteFriend.acquire();
        this.db.beginTransaction();
        try {
            // Removes the rows whose id equals friendId. An unknown id deletes nothing and raises
            // no error.
            acquire.bindLong(1, friendId);
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteFriend.release(acquire);
        }
    }

    /**
     * status is the new iBlocked value.
     */
    @Override
    public void updateBlockStatus(int status, int friendId) {
        SupportSQLiteStatement acquire = this.preparedStmtOfUpdateBlockStatus.acquire();
        this.db.beginTransaction();
        try {
            // The int passed in is stored as given; the code sets no range on it.
            acquire.bindLong(1, status);
            acquire.bindLong(2, friendId);
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfUpdateBlockStatus.release(acquire);
        }
    }

    @Override
    public Flowable<List<Friend>> all() {
        // Sorts in DESC order on the text column createdAt. SQLite treats NULL as the smallest
        // value, so rows with a NULL createdAt come last.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from tbl_friends order by createdAt DESC", 0);
        return RxRoom.createFlowable(this.db, new String[]{"tbl_friends"}, new Callable<List<Friend>>() {
            @Override
            protected void finalize() {
                // Returns the shared query to Room only when this callable is finalized, because
                // every re-run of call reuses it.
                acquire.release();
            }

            @Override
            public List<Friend> call() throws Exception {
                Cursor query = FriendDao_Impl.this.db.query(acquire);
                try {
                    // Indexes are looked up by column name, so a column missing from the table
                    // throws IllegalArgumentException before any row is read.
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
                    int columnIndexOrThrow2 = query.getColumnIndexOrThrow("level");
                    int columnIndexOrThrow3 = query.getColumnIndexOrThrow("image");
                    int columnIndexOrThrow4 = query.getColumnIndexOrThrow("gender");
                    int columnIndexOrThrow5 = query.getColumnIndexOrThrow("name");
                    int columnIndexOrThrow6 = query.getColumnIndexOrThrow("lastStatus");
                    int columnIndexOrThrow7 = query.getColumnIndexOrThrow("lastConnectedAt");
                    int columnIndexOrThrow8 = query.getColumnIndexOrThrow("unreadCount");
                    int columnIndexOrThrow9 = query.getColumnIndexOrThrow("lastMessage");
                    int columnIndexOrThrow10 = query.getColumnIndexOrThrow("createdAt");
                    int columnIndexOrThrow11 = query.getColumnIndexOrThrow("iBlocked");
                    int columnIndexOrThrow12 = query.getColumnIndexOrThrow("chat_enabled");
                    ArrayList<Friend> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        // Unlike Country, Friend is filled through setters. Integer columns are
                        // checked with isNull first, so a NULL comes back as a null Integer rather
                        // than a number. Text columns come back null directly from getString.
                        Friend friend = new Friend();
                        friend.setId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                        friend.setLevel(query.isNull(columnIndexOrThrow2) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow2)));
                        friend.setImage(query.getString(columnIndexOrThrow3));
                        friend.setGender(query.getString(columnIndexOrThrow4));
                        friend.setName(query.getString(columnIndexOrThrow5));
                        friend.setLastStatus(query.getString(columnIndexOrThrow6));
                        friend.setLastConnectedAt(query.getString(columnIndexOrThrow7));
                        friend.setUnreadCount(query.isNull(columnIndexOrThrow8) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow8)));
                        // The lastMessage column is read back into the field set by setStrMessage,
                        // mirroring slot 9 of the insert.
                        friend.setStrMessage(query.getString(columnIndexOrThrow9));
                        friend.setCreatedAt(query.getString(columnIndexOrThrow10));
                        friend.setIBlocked(query.isNull(columnIndexOrThrow11) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow11)));
                        friend.setChat_enabled(query.getString(columnIndexOrThrow12));
                        arrayList.add(friend);
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            }
        });
    }

    @Override
    public Single<Integer> getUnreadCount(int friendId) {
        // One bind slot for the id. The id is bound when getUnreadCount is called, not when the
        // Single is subscribed.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("Select unreadCount from tbl_friends where id=?", 1);
        acquire.bindLong(1, friendId);
        // Single.fromCallable runs the query only on subscription, on the subscribing thread
        // unless subscribeOn says otherwise, and delivers a thrown exception as onError.
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            protected void finalize() {
                acquire.release();
            }

            @Override
            public Integer call() throws Exception {
                Cursor query = FriendDao_Impl.this.db.query(acquire);
                try {
                    Integer num = null;
                    // Only the first row counts. With no row, or with a NULL unreadCount, num
                    // stays null. For example, an absent id 7 gives no row, and id 7 with
                    // unreadCount NULL gives a row where isNull(0) is true; both end in the
                    // exception below. Id 7 with a count of 3 returns 3.
                    if (query.moveToFirst()) {
                        if (!query.isNull(0)) {
                            num = Integer.valueOf(query.getInt(0));
                        }
                    }
                    if (num != null) {
                        return num;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("Query returned empty result set: ");
                    sb.append(acquire.getSql());
                    // Fails the Single with the SQL text in the message, so a missing count
                    // reaches the caller as an error, not as 0.
                    throw new EmptyResultSetException(sb.toString());
                } finally {
                    // Closing in finally frees the cursor on both the value path and the exception
                    // path.
                    query.close();
                }
            }
        });
    }
}
