package com.taltadex.kidzoon.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object ImageUtils {

    /**
     * A file path for a picked uri: the path itself for file uris, the media store's path when it
     * has one, else a copy of the content in the app's cache. Null when nothing can be read.
     */
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val resolver = context.contentResolver
        try {
            @Suppress("DEPRECATION")
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                val index = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && c.moveToFirst()) c.getString(index)?.let { if (File(it).canRead()) return it }
            }
        } catch (e: Exception) {
            // no readable path column; the content is copied below
        }
        return try {
            var name = "picked_" + System.currentTimeMillis()
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.let { name = File(it).name }
            }
            val target = File(context.cacheDir, name)
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return null
            target.path
        } catch (e: Exception) {
            null
        }
    }
}
