package com.taltadex.kidzoon.utils

/**
 * App-wide settings and keys. The server addresses are settings: a system property points them
 * at the server to use, and tests assign them before the first call.
 */
object Constants {

    // Backend HTTP base, socket.io server and GIF search base
    var SERVER_URL: String = System.getProperty("kidzoon.server", "http://localhost:8080/")
    var SOCKET_URL: String = System.getProperty("kidzoon.socket", "http://localhost:8081")
    var GIF_URL: String = System.getProperty("kidzoon.gif", "http://localhost:8080/tenor/v1/")

    val API_URL get() = SERVER_URL + "api/"

    // Public base of the bucket named "kidzoon"; uploaded files are read back from these folders
    val AWS_URL get() = SERVER_URL + "kidzoon/"
    const val USER_IMAGE_PATH = "uploads/users/"
    val USER_IMAGE_URL get() = AWS_URL + USER_IMAGE_PATH
    val MEDIA_IMAGE_URL get() = AWS_URL + "uploads/media/image/"
    val MEDIA_VIDEO_URL get() = AWS_URL + "uploads/media/video/"
    val MEDIA_AUDIO_URL get() = AWS_URL + "uploads/media/audio/"
    val LEVEL_URL get() = AWS_URL + "uploads/levels/"

    // Preference keys
    const val KEY_TOKEN = "token"
    const val KEY_PREF_USER_LANGUAGE = "user_language"

    // Post privacy values, as the server names them
    const val PRIVACY_PUBLIC = "public"
    const val PRIVACY_FRIENDS = "friends"
    const val PRIVACY_ONLY_ME = "only_me"
    const val PRIVACY_FRIENDS_EXCEPT = "friends_except"
    const val PRIVACY_SPECIFIC_FRIENDS = "specific_friends"

    // HTTP codes the server answers with
    const val REPONSE_CODE_TOKEN_EXPIRED = 401
    const val REPONSE_CODE_UNPROCESSABLE_ENTITY = 422
    const val REPONSE_CODE_BLACKLISTED = 403
}
