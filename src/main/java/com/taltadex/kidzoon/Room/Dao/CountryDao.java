/*
 * Caches countries in tbl_country: insert overwrites rows whose key matches, delete empties the
 * table, and all() emits the whole table again after each change.
 */
package com.taltadex.kidzoon.Room.Dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltadex.kidzoon.models.Country;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface CountryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Country> list);

    @Query("DELETE FROM tbl_country")
    void delete();

    @Query("Select * from tbl_country")
    Flowable<List<Country>> all();
}
