/*
 * Stores and reads rows of tbl_country through a Room database. The constructor builds one insert
 * adapter and one reusable delete statement, both tied to the same database. insert and delete use
 * these inside their own transactions. all returns a Flowable that runs the select and emits a
 * fresh list of Country objects, then runs it again whenever Room reports a change to tbl_country.
 * Writes through insert or delete therefore reach subscribers of all as new emissions.
 */
package com.taltadex.kidzoon.Room.Dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.taltadex.kidzoon.models.Country;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class CountryDao_Impl implements CountryDao {
    private final RoomDatabase db;

    /**
     * Writes each Country as one row; it is built once in the constructor and reused by every
     * insert call.
     */
    private final EntityInsertionAdapter insertionAdapterOfCountry;

    /**
     * Holds one compiled DELETE statement. delete borrows it with acquire and hands it back with
     * release, so repeated clears don't compile the SQL again.
     */
    private final SharedSQLiteStatement preparedStmtOfDelete;

    public CountryDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapterOfCountry = new EntityInsertionAdapter<Country>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that clashes with an existing one on a unique key
                // overwrite it instead of failing, so inserting the same list twice leaves one
                // copy of each clashing row.
                return "INSERT OR REPLACE INTO `tbl_country`(`dial_code`,`en_name`,`flag`,`id`,`name`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Country country) {
                // Placeholders are 1-based and follow the column order of the INSERT: dial_code 1,
                // en_name 2, flag 3, id 4, name 5. Each null string is bound as SQL NULL.
                if (country.getDial_code() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, country.getDial_code());
                }
                if (country.getEn_name() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, country.getEn_name());
                }
                if (country.getFlag() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, country.getFlag());
                }
                // id is bound with no null check, so it is always stored as an integer.
                supportSQLiteStatement.bindLong(4, country.getId());
                if (country.getName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, country.getName());
                }
            }
        };
        this.preparedStmtOfDelete = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM tbl_country";
            }
        };
    }

    @Override
    public void insert(List<Country> list) {
        // The whole list goes in one transaction. If any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of this call. An empty list commits with
        // no change.
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfCountry.insert(list);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete() {
        // The statement is acquired before the transaction and released in the finally after
        // endTransaction, so it goes back for reuse even when the delete throws.
        SupportSQLiteStatement acquire = this.preparedStmtOfDelete.acquire();
        this.db.beginTransaction();
        try {
            // Removes every row of tbl_country. The row count this call returns is discarded.
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDelete.release(acquire);
        }
    }

    @Override
    public Flowable<List<Country>> all() {
        // The query has no arguments, hence 0 bind slots. It is acquired once and shared by every
        // run of the callable below.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("Select * from tbl_country", 0);
        return RxRoom.createFlowable(this.db, new String[]{"tbl_country"}, new Callable<List<Country>>() {
            @Override
            protected void finalize() {
                acquire.release();
            }

            @Override
            public List<Country> call() throws Exception {
                // Runs each time the Flowable queries again. Column indexes are looked up by name,
                // so the table's column order doesn't matter, and a missing column throws
                // IllegalArgumentException.
                Cursor query = CountryDao_Impl.this.db.query(acquire);
                try {
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("dial_code");
                    int columnIndexOrThrow2 = query.getColumnIndexOrThrow("en_name");
                    int columnIndexOrThrow3 = query.getColumnIndexOrThrow("flag");
                    int columnIndexOrThrow4 = query.getColumnIndexOrThrow("id");
                    int columnIndexOrThrow5 = query.getColumnIndexOrThrow("name");
                    // getCount sizes the list up front. An empty table gives an empty list, not
                    // null.
                    ArrayList<Country> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        // The arguments follow the Country constructor order: dial_code, en_name,
                        // flag, id, name.
                        arrayList.add(new Country(query.getString(columnIndexOrThrow), query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getInt(columnIndexOrThrow4), query.getString(columnIndexOrThrow5)));
                    }
                    return arrayList;
                } finally {
                    // Closing in finally frees the cursor even when a column lookup or a row read
                    // throws.
                    query.close();
                }
            }
        });
    }
}
