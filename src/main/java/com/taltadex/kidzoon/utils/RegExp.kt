package com.taltadex.kidzoon.utils

/**
 * Input checks.
 */
object RegExp {
    // 3 to 30 letters, digits, dots or underscores
    private val USER_NAME = Regex("^[A-Za-z0-9._]{3,30}$")

    fun chkEmpty(text: String?): Boolean = text == null || text.trim().isEmpty()

    fun isValidUserName(userName: String): Boolean = USER_NAME.matches(userName)
}
