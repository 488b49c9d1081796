package com.taltadex.kidzoon.models

import java.io.Serializable

class NotificationSetting : Serializable {
    /**
     * Starts empty rather than null; image stays null until it is set.
     */
    var settingName: String = ""
    var image: Int? = null

    /**
     * 1 while notifications of this kind are sent, 0 when the user switched them off.
     */
    var enabled: Int = 1
}
