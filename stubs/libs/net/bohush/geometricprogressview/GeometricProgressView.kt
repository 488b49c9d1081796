// Stand-in (stubs/) for the geometricprogressview library (net.bohush.geometricprogressview),
// which no registry serves: an indeterminate progress indicator, drawn as a ring of dots in which
// a bright dot runs round while the view is shown.
package net.bohush.geometricprogressview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class GeometricProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val dot = size / 10
        val radius = size / 2 - dot
        val lit = ((SystemClock.uptimeMillis() / STEP_MS) % DOTS).toInt()
        for (i in 0 until DOTS) {
            val angle = 2 * Math.PI * i / DOTS - Math.PI / 2
            // the lit dot is full blue, the ones behind it fade out
            val age = (lit - i + DOTS) % DOTS
            paint.color = Color.argb(255 - age * 180 / DOTS, 0x1E, 0x88, 0xE5)
            canvas.drawCircle(width / 2f + radius * cos(angle).toFloat(), height / 2f + radius * sin(angle).toFloat(), dot, paint)
        }
        if (isShown) postInvalidateDelayed(STEP_MS)
    }

    private companion object {
        const val DOTS = 8
        const val STEP_MS = 100L
    }
}
