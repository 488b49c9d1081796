package com.taltadex.kidzoon.models

import java.io.Serializable

class NotificationSetting : Serializable {
    /**
     * Starts empty rather than null; image stays null until it is set.
     */
    var settingName: String = ""
    var image: Int? = null
}
