/*
 * Holds one user's profile as mutable properties, with equality, hashing and copy derived from
 * every field.
 */
package com.taltadex.kidzoon.models

/**
 * Only gender may be null; cover_image, last_connected_at and last_status are typed Any, so
 * readers must check their runtime type.
 */
data class ViewUser(
    var cover_image: Any,
    var created_at: String,
    var followers: Int,
    var following: Int,
    var friends: Int,
    var id: Int,
    var image: String,
    var is_following: Int,
    var gender: String?,
    var is_friend: Int,
    var is_invitation_received: Int,
    var is_invited: Int,
    var last_connected_at: Any,
    var last_status: Any,
    var level: Int,
    var name: String,
    var username: String
)
