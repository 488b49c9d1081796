// Stand-in (stubs/) for uCrop's crop screen (see UCrop.kt). It shows nothing: it cuts the middle
// of the source image to the asked ratio, scales it down to the max size when one is given,
// writes it as JPEG to the output uri and answers RESULT_OK with that uri, or RESULT_CANCELED
// when the source can't be read or the output can't be written.
package com.yalantis.ucrop

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.min
import kotlin.math.roundToInt

class UCropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)
        val output: Uri? = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)
        val done = try {
            source != null && output != null && crop(source, output)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (done) setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        else setResult(RESULT_CANCELED)
        finish()
    }

    private fun crop(source: Uri, output: Uri): Boolean {
        val image = open(source).use { BitmapFactory.decodeStream(it) } ?: return false
        val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        var width = image.width
        var height = image.height
        if (ratioX > 0f && ratioY > 0f) {
            // the largest rectangle of that ratio that fits the image
            if (width * ratioY > height * ratioX) width = (height * ratioX / ratioY).roundToInt().coerceAtLeast(1)
            else height = (width * ratioY / ratioX).roundToInt().coerceAtLeast(1)
        }
        var result = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
        val maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0)
        val maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0)
        if (maxX > 0 && maxY > 0 && (width > maxX || height > maxY)) {
            val scale = min(maxX.toFloat() / width, maxY.toFloat() / height)
            result = Bitmap.createScaledBitmap(result, (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1), true)
        }
        return create(output).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    // A uri without a scheme is a plain file path.
    private fun isFile(uri: Uri) = uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE

    private fun open(uri: Uri): InputStream =
        if (isFile(uri)) FileInputStream(File(uri.path!!)) else contentResolver.openInputStream(uri)!!

    private fun create(uri: Uri): OutputStream =
        if (isFile(uri)) FileOutputStream(File(uri.path!!)) else contentResolver.openOutputStream(uri)!!
}
