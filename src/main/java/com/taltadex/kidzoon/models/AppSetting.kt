/*
 * Holds mutable version strings for Android and iOS, plus a count that may be null.
 */
package com.taltadex.kidzoon.models

data class AppSetting(
    var androidVersion: String,
    var iOSVersion: String,
    var count: Int?,
)
