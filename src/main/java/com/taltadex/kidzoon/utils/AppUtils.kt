package com.taltadex.kidzoon.utils

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import java.io.File
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object AppUtils {

    /** The server's date format; its times are UTC. */
    const val serverChatUTCDateTimeFormat = "yyyy-MM-dd HH:mm:ss"

    /** The time of day shown beside a chat message. */
    const val targetTimeFormat = "hh:mm a"

    /** Now, in the server's format. */
    val currentTimeInMongoFormat: String
        @JvmName("currentTimeInMongoFormat") get() = utcFormat(serverChatUTCDateTimeFormat).format(Date())

    fun getCurrentTimeInMongoFormat(): String = currentTimeInMongoFormat

    /** Milliseconds of a server date, or 0 when it can't be read. */
    fun convertDatetimeToTimeStamp(date: String): Long {
        return try {
            utcFormat(serverChatUTCDateTimeFormat).parse(date)?.time ?: 0
        } catch (e: ParseException) {
            0
        }
    }

    /** A UTC date in fromFormat, written in toFormat in this device's time zone. */
    fun convertDateFormat(date: String?, fromFormat: String, toFormat: String): String {
        if (date == null) return ""
        return try {
            val parsed = utcFormat(fromFormat).parse(date) ?: return date
            SimpleDateFormat(toFormat, Locale.getDefault()).format(parsed)
        } catch (e: ParseException) {
            date
        }
    }

    /** A play time as m:ss, or h:mm:ss from an hour on. */
    fun parseTime(millis: Long): String {
        val seconds = millis / 1000
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    private fun utcFormat(pattern: String): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    fun checkInternetConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** Like checkInternetConnection, and tells the user when the device is offline. */
    fun isInternetOn(activity: Activity, fragment: Fragment?, requestCode: Int): Boolean {
        if (checkInternetConnection(activity)) return true
        showToast(activity, "No internet connection", true)
        return false
    }

    /** Shows a spinner over the screen until the returned dialog is dismissed. */
    fun showProgress(activity: Activity): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(activity))
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        return dialog
    }

    fun showToast(context: Context, message: String, long: Boolean) {
        Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /** A date picker up to today; the picked date goes to onPicked as yyyy-MM-dd. */
    fun pickDate(activity: Activity, onPicked: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val picker = DatePickerDialog(activity, { _, year, month, day ->
            onPicked(String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, day))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        picker.datePicker.maxDate = calendar.timeInMillis
        picker.show()
    }

    fun showSnackBar(activity: Activity, view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isAppDebug(): Boolean =
        MyApplication.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun printLog(tag: String, message: String) {
        if (isAppDebug()) Log.d(tag, message)
    }

    /** Loads the image at url, showing placeholder until it arrives or when there is none. */
    fun setPicassoImage(url: String?, imageView: ImageView, placeholder: Int) {
        if (url.isNullOrEmpty()) imageView.setImageResource(placeholder)
        else Picasso.get().load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    fun setImage(imageView: ImageView, url: String?) {
        if (!url.isNullOrEmpty()) Picasso.get().load(url).into(imageView)
    }

    fun getFileSize(context: Context, file: File): Long = file.length()

    fun getMimeType(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.US))
            ?: URLConnection.guessContentTypeFromName(file.name)

    /** The extension with its dot, e.g. ".jpg", or null when the name has none. */
    fun getFileExtension(file: File): String? = if (file.extension.isEmpty()) null else "." + file.extension

    /** A new unique name that keeps the file's extension. */
    fun getFileNameForAWS(file: File): String {
        val ext = if (file.extension.isEmpty()) "" else "." + file.extension.lowercase(Locale.US)
        return "KZ_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ext
    }

    /** Length of a video in whole seconds, "0" when it can't be read. */
    fun getVideoDuration(context: Context, file: File): String = getMediaRuntime(file.path) ?: "0"

    /** Length of an audio or video file in whole seconds, or null when it can't be read. */
    fun getMediaRuntime(path: String): String? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.let { ((it + 500) / 1000).toString() }
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    /** Paths of the device's images, oldest first. */
    fun getAllShownImagesPath(activity: Activity): ArrayList<String> {
        val paths = ArrayList<String>()
        @Suppress("DEPRECATION")
        val column = MediaStore.MediaColumns.DATA
        activity.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(column), null, null,
            MediaStore.MediaColumns.DATE_ADDED + " ASC"
        )?.use { cursor ->
            val index = cursor.getColumnIndexOrThrow(column)
            while (cursor.moveToNext()) cursor.getString(index)?.let { paths.add(it) }
        }
        return paths
    }

    // Chat images are downloaded into the app's Downloads folder, audio into Downloads/Media/Audio.

    fun getDownloadedFile(context: Context, fileName: String?): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName ?: "")

    fun isFileDownloaded(context: Context, fileName: String): Boolean = getDownloadedFile(context, fileName).isFile

    fun getDownloadedAudioFile(context: Context, fileName: String): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Media/Audio/$fileName")

    fun isAudioDownloaded(context: Context, fileName: String): Boolean = getDownloadedAudioFile(context, fileName).isFile
}
