package com.taltadex.kidzoon.PhotoFullPopupWindow

/**
 * The zoomable image view is one class; this name points at it.
 */
typealias TouchImageView = com.taltadex.kidzoon.utils.PictureZoomer.TouchImageView
