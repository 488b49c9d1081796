package com.taltadex.kidzoon.models

/**
 * One page of users found by name, with the total number found.
 */
class SearchUser {
    var data: List<Friend>? = null
    var total: Int = 0
}
