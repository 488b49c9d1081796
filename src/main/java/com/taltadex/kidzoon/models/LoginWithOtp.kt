/*
 * Holds an id with a token; data class equality compares both fields.
 */
package com.taltadex.kidzoon.models

data class LoginWithOtp(
    var id: Int,
    var token: String
)
