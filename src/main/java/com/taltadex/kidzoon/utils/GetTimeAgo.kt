package com.taltadex.kidzoon.utils

import android.content.Context

/**
 * How long ago a moment was, as short text: "just now", "5 minutes ago", "yesterday", ...
 */
object GetTimeAgo {
    private const val MINUTE = 60 * 1000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    /** time is in milliseconds; a time not after 0 has no text. */
    fun getTimeAgo(time: Long, ctx: Context): String? {
        if (time <= 0) return null
        // A server clock slightly ahead of this one still reads as now.
        val diff = System.currentTimeMillis() - time
        return when {
            diff < MINUTE -> "just now"
            diff < 2 * MINUTE -> "a minute ago"
            diff < HOUR -> "${diff / MINUTE} minutes ago"
            diff < 2 * HOUR -> "an hour ago"
            diff < DAY -> "${diff / HOUR} hours ago"
            diff < 2 * DAY -> "yesterday"
            diff < 30 * DAY -> "${diff / DAY} days ago"
            diff < 365 * DAY -> plural(diff / (30 * DAY), "month")
            else -> plural(diff / (365 * DAY), "year")
        }
    }

    private fun plural(n: Long, unit: String) = if (n == 1L) "a $unit ago" else "$n ${unit}s ago"
}
