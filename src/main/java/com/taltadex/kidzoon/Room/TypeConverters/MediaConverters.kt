/*
 * Room converters that store a Media list as a Gson JSON string and parse it back, with anonymous
 * TypeToken subclasses keeping the generic element type at runtime.
 */
package com.taltadex.kidzoon.Room.TypeConverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltadex.kidzoon.models.Media

class MediaConverters{

    companion object {
        @TypeConverter
        fun fromList(value: ArrayList<Media>): String {
            // An empty list is stored as "", which toList reads back as null, not an empty list.
            if (value.isEmpty())
                return ""

            val gson = Gson()
            val type = object : TypeToken<ArrayList<Media>>() {

            }.type
            return gson.toJson(value, type)
        }

        @TypeConverter
        fun toList(value: String): List<Media>? {
            // Returns before Gson runs, so the empty marker never reaches the parser.
            if (value.isEmpty())
                return null

            val gson = Gson()
            val type = object : TypeToken<List<Media>>() {

            }.type
            // Malformed JSON makes fromJson throw rather than return null.
            return gson.fromJson(value, type)
        }

    }

}
