package com.taltadex.kidzoon.utils

import com.github.nkzawa.socketio.client.Socket

/**
 * State shared by all screens for the running app: who this device is, which language the server
 * answers in, the socket, and the token refresh in progress. Callers read the first three both
 * as fields and through getters, so both forms exist.
 */
object AppSession {
    @JvmField var deviceId: String = ""
    @JvmField var deviceType: String = "android"
    @JvmField var locale: String = "en"
    var localeEnglish: Boolean = true
    var mSocket: Socket? = null
    var isRefreshingToken: Boolean = false
    var userToken: String = ""

    fun getDeviceId(): String = deviceId
    fun getDeviceType(): String = deviceType
    fun getLocale(): String = locale
}
