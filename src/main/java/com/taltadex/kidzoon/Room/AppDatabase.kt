/*
 * Declares the five cached tables and hands out one DAO for each. getAppDataBase builds the file
 * kidzoon.db on its first call and returns that same object afterwards.
 */
package com.taltadex.kidzoon.Room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.taltadex.kidzoon.Room.Dao.CountryDao
import com.taltadex.kidzoon.Room.Dao.FriendDao
import com.taltadex.kidzoon.Room.Dao.MessageDao
import com.taltadex.kidzoon.Room.Dao.NotificationDao
import com.taltadex.kidzoon.Room.Dao.PostDao
import com.taltadex.kidzoon.models.Country
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.models.Post

/**
 * The app's local cache. Room finds the generated AppDatabase_Impl beside this class; one
 * instance serves the whole process.
 */
@Database(entities = [Country::class, Post::class, Friend::class, Message::class, NotificationData::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun countryDao(): CountryDao
    abstract fun postDao(): PostDao
    abstract fun friendDao(): FriendDao
    abstract fun messageDao(): MessageDao
    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Set once, by the first getAppDataBase call, and never cleared.
         */
        private var INSTANCE: AppDatabase? = null

        @Synchronized
        fun getAppDataBase(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                // The application context keeps no Activity alive for the life of the process.
                INSTANCE = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "kidzoon.db").build()
            }
            return INSTANCE
        }
    }
}
