package com.taltadex.kidzoon.utils.PictureZoomer

import android.view.View
import java.io.File

/**
 * The full screen zoomable view of PhotoFullPopupWindow, for an image file on this device.
 */
class ImageFullPopupWindow(anchor: View, file: File) : PhotoFullPopupWindow(anchor, file)
