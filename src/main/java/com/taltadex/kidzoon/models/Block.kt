/*
 * Holds the profile data of one blocked user as mutable fields.
 */
package com.taltadex.kidzoon.models

/**
 * remarks is typed Any, so it accepts a value of any type.
 */
data class Block (
    var blocked_user_id: Int,
    var created_at: String,
    var gender: String,
    var image: String,
    var last_connected_at: String,
    var last_status: String,
    var level: Int,
    var name: String,
    var remarks: Any,
    var report_list: String
)
