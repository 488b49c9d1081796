/*
 * Room converters that store one nullable Message as a Gson JSON string column and parse it back
 * through matching TypeTokens.
 */
package com.taltadex.kidzoon.Room.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.kidzoon.models.Message

class MessageConverters {

    companion object {

        @TypeConverter
        fun fromObject(value: Message?): String {
            // Null is stored as ""; toObject maps "" back to null.
            if (value == null)
                return ""

            val gson = Gson()
            val type = object : TypeToken<Message?>() {

            }.type
            return gson.toJson(value, type)
        }

        @TypeConverter
        fun toObject(value: String): Message? {
            // An empty column becomes null without invoking Gson.
            if (value.isEmpty())
                return null

            val gson = Gson()
            val type = object : TypeToken<Message?>() {

            }.type
            // Malformed JSON makes fromJson throw, while a stored JSON null literal yields null.
            return gson.fromJson(value, type)
        }

    }

}
