package com.taltadex.kidzoon.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row to the left uncovers the buttons that instantiateUnderlayButton gives for it,
 * at the row's right end, the first button rightmost. A tap on a button calls its listener with
 * the row's adapter position; a tap anywhere else closes the row again. The helper attaches
 * itself to the list when it is made.
 */
abstract class SwipeHelper(context: Context, private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    // Each button is 80dp wide.
    private val buttonWidth = 80 * context.resources.displayMetrics.density
    private var swipedPos = -1
    private var buttons: MutableList<UnderlayButton> = ArrayList()

    init {
        // Added before the ItemTouchHelper, so a tap on a button is seen first and does not pick
        // the open row up again.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (swipedPos < 0 || e.actionMasked != MotionEvent.ACTION_DOWN) return false
                if (buttonAt(e.x, e.y) != null) return true
                close()
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                if (e.actionMasked != MotionEvent.ACTION_UP) return
                val pos = swipedPos
                val button = buttonAt(e.x, e.y)
                close()
                if (button != null) button.listener.onClick(pos)
            }
        })
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val pos = viewHolder.adapterPosition
        if (swipedPos != pos) close()
        swipedPos = pos
        buttons = buttonsFor(viewHolder)
    }

    /** Half of the buttons' width uncovers the row. */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float =
        0.5f * buttonsFor(viewHolder).size * buttonWidth / viewHolder.itemView.width.coerceAtLeast(1)

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var translationX = dX
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val rowButtons = if (viewHolder.adapterPosition == swipedPos) buttons else buttonsFor(viewHolder)
            // The row moves at most the buttons' width, however far it is dragged.
            translationX = dX * rowButtons.size * buttonWidth / viewHolder.itemView.width.coerceAtLeast(1)
            val item = viewHolder.itemView
            var right = item.right.toFloat()
            val width = -translationX / rowButtons.size.coerceAtLeast(1)
            for (button in rowButtons) {
                button.draw(c, RectF(right - width, item.top.toFloat(), right, item.bottom.toFloat()), recyclerView.context)
                right -= width
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun buttonsFor(viewHolder: RecyclerView.ViewHolder): MutableList<UnderlayButton> {
        val list = ArrayList<UnderlayButton>()
        instantiateUnderlayButton(viewHolder, list)
        return list
    }

    /** The button under (x, y) of the open row, laid out from the row's right end. */
    private fun buttonAt(x: Float, y: Float): UnderlayButton? {
        val item = recyclerView.findViewHolderForAdapterPosition(swipedPos)?.itemView ?: return null
        if (y < item.top || y > item.bottom) return null
        val index = ((item.right - x) / buttonWidth).toInt()
        return if (x <= item.right && index in buttons.indices) buttons[index] else null
    }

    /** Puts the open row back in place. */
    private fun close() {
        val pos = swipedPos
        swipedPos = -1
        buttons = ArrayList()
        if (pos >= 0) recyclerView.adapter?.notifyItemChanged(pos)
    }

    fun interface UnderlayButtonClickListener {
        fun onClick(pos: Int)
    }

    class UnderlayButton(
        private val text: String,
        private val imageResId: Int,
        private val color: Int,
        val listener: UnderlayButtonClickListener
    ) {
        /** The button's colour with its text in white, under its icon when it has one. */
        fun draw(c: Canvas, rect: RectF, context: Context) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = color
            c.drawRect(rect, paint)
            paint.color = Color.WHITE
            paint.textSize = rect.height().coerceAtMost(rect.width()) / 5
            paint.textAlign = Paint.Align.CENTER
            var textY = rect.centerY() - (paint.descent() + paint.ascent()) / 2
            val icon = if (imageResId != 0) ContextCompat.getDrawable(context, imageResId) else null
            if (icon != null) {
                val size = (rect.height().coerceAtMost(rect.width()) / 3).toInt()
                val left = (rect.centerX() - size / 2).toInt()
                val top = (rect.centerY() - size).toInt()
                icon.setBounds(left, top, left + size, top + size)
                icon.draw(c)
                textY = rect.centerY() + paint.textSize * 1.5f
            }
            c.drawText(text, rect.centerX(), textY, paint)
        }
    }
}
