/*
 * Caches the feed in tbl_post, highest id first. The update queries write the absolute count or
 * text they are given, so the caller passes the new total: updateLike(7, 12) sets post 7 to 12
 * likes, not 12 more. deleteAllPostsByUserId drops every cached post of one author.
 */
package com.taltadex.kidzoon.Room.Dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltadex.kidzoon.models.Post;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface PostDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Post> posts);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Post post);

    @Query("DELETE FROM tbl_post")
    void delete();

    @Query("DELETE FROM tbl_post where id=:post_id")
    void delete(int post_id);

    @Query("DELETE FROM tbl_post where  userId=:user_id")
    void deleteAllPostsByUserId(int user_id);

    @Query("Update tbl_post set likes=:likes where id=:postId")
    void updateLike(int postId, int likes);

    @Query("Update tbl_post set shares=:shares where id=:postId")
    void updateSharesCount(int postId, int shares);

    @Query("Update tbl_post set comments=:commentCount where id=:postId")
    void updateCommentCount(int postId, int commentCount);

    @Query("Update tbl_post set message=:postMessage where id=:postId")
    void updatePostMessage(int postId, String postMessage);

    @Query("Select * from tbl_post ORDER by id DESC")
    Flowable<List<Post>> all();
}
