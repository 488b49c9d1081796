/*
 * Keeps the friend list with each friend's last message, unread count and block flag. Each update
 * or single delete targets one row by id, and changes nothing when no row has that id.
 */
package com.taltadex.kidzoon.Room.Dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltadex.kidzoon.models.Friend;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface FriendDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Friend> list);

    @Query("Update tbl_friends set lastMessage=:lastMessage, createdAt=:createdAt where id=:friendId")
    void updateLastMessage(String lastMessage, String createdAt, int friendId);

    @Query("Update tbl_friends set unreadCount=:unreadCount where id=:friendId")
    void updateUnreadCount(int unreadCount, int friendId);

    @Query("DELETE FROM tbl_friends")
    void delete();

    @Query("DELETE FROM tbl_friends where id=:friendId")
    void deleteFriend(int friendId);

    @Query("Update tbl_friends set iBlocked=:status where id=:friendId")
    void updateBlockStatus(int status, int friendId);

    /**
     * updateLastMessage also sets createdAt, so a new message can reorder this list; the column is
     * sorted by its stored value, as text for a String column.
     */
    @Query("SELECT * from tbl_friends order by createdAt DESC")
    Flowable<List<Friend>> all();

    /**
     * With no row for friendId, Room's Single fails with EmptyResultSetException instead of
     * emitting a value.
     */
    @Query("Select unreadCount from tbl_friends where id=:friendId")
    Single<Integer> getUnreadCount(int friendId);
}
