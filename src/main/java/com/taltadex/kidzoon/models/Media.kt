/*
 * Describes one media attachment, with the gif, image, video and youtube flags held as Ints;
 * isLoading defaults to false and file may be null.
 */
package com.taltadex.kidzoon.models

import java.io.File
import java.io.Serializable

data class Media(
    var directory: String,
    var duration: String,
    var extension: String,
    var filename: String,
    var is_gif: Int,
    var is_image: Int,
    var is_video: Int,
    var is_youtube: Int,
    var mime_type: String,
    var size: String,
    var thumb: String,
    var isLoading: Boolean = false,
    var file: File?
):Serializable
