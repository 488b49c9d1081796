/*
 * Single callback that receives a nullable list of notification data.
 */
package com.taltadex.kidzoon.Room.Listeners

import com.taltadex.kidzoon.models.NotificationData

interface NotificationListeners {
    fun onGetNotifications(notifications : List<NotificationData>?)
}
