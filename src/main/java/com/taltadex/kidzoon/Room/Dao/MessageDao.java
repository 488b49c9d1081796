/*
 * Stores chat messages. Both the query and the delete take one conversation as two user ids
 * matched in either direction, so swapping the two arguments selects the same rows.
 */
package com.taltadex.kidzoon.Room.Dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltadex.kidzoon.models.Message;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Message> data);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Message message);

    @Query("DELETE FROM tbl_messages")
    void delete();

    @Query("DELETE from tbl_messages where (receiverId=:firstUserId and senderId=:userId) or (receiverId=:userId and senderId=:firstUserId)")
    void deleteMessageById(int firstUserId, int userId);

    /**
     * Ascending id order; a message inserted again with the same id replaces its row and keeps its
     * place.
     */
    @Query("SELECT * from tbl_messages where (receiverId=:firstUserId and senderId=:userId) or (receiverId=:userId and senderId=:firstUserId)  order by id")
    Flowable<List<Message>> all(int firstUserId, int userId);
}
