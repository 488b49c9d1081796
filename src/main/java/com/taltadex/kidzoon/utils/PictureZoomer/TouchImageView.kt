package com.taltadex.kidzoon.utils.PictureZoomer

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose image fits the view and can be zoomed: pinch to zoom (up to 4 times),
 * double tap to zoom in 2 times at the tapped point or back out, drag to move a zoomed image.
 * The image never moves away from the view's edges.
 */
open class TouchImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // zoom and pan, applied on top of the matrix that fits the image into the view
    private val zoom = Matrix()
    private val values = FloatArray(9)
    private var ready = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (scale() > 1f) {
                zoom.reset()
                applyZoom()
            } else {
                zoomBy(DOUBLE_TAP_ZOOM, e.x, e.y)
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scale() <= 1f) return false
            zoom.postTranslate(-distanceX, -distanceY)
            applyZoom()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent) = performClick()
    })

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // This also runs while the view is being built, before the fields above exist.
        if (ready) {
            zoom.reset()
            applyZoom()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        zoom.reset()
        applyZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // A zoomed image keeps the drag, so a scrolling parent doesn't take it.
        if (scale() > 1f) parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    private fun scale(): Float {
        zoom.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val current = scale()
        val target = (current * factor).coerceIn(1f, MAX_ZOOM)
        zoom.postScale(target / current, target / current, focusX, focusY)
        applyZoom()
    }

    /** Sets the image matrix: the image fitted and centred, then zoomed and moved. */
    private fun applyZoom() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val fit = Matrix()
        fit.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
        )
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val total = Matrix(fit)
        total.postConcat(zoom)
        total.mapRect(rect)
        // A side smaller than the view stays centred; a larger one may not uncover an edge.
        val dx = when {
            rect.width() <= width -> (width - rect.width()) / 2 - rect.left
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> (height - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        zoom.postTranslate(dx, dy)
        total.postTranslate(dx, dy)
        imageMatrix = total
    }

    companion object {
        private const val MAX_ZOOM = 4f
        private const val DOUBLE_TAP_ZOOM = 2f
    }
}
