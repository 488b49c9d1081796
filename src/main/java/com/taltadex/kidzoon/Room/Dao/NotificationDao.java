/*
 * Stores notifications: the two delete overloads clear everything or one id, inserts overwrite a
 * notification with the same key, and all() lists the highest id first.
 */
package com.taltadex.kidzoon.Room.Dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltadex.kidzoon.models.NotificationData;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface NotificationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<NotificationData> data);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(NotificationData notification);

    @Query("DELETE FROM tbl_notification")
    void delete();

    @Query("DELETE FROM tbl_notification where id=:id")
    void delete(int id);

    @Query("Select * from tbl_notification order by id desc")
    Flowable<List<NotificationData>> all();
}
