// Stand-in (stubs/) for the AutoLinkTextView library (io.github.armcha.autolink), which no
// registry serves: a TextView that finds the links of the modes added to it (here hashtags) in
// the text it is given, colours them, applies the spans added for their mode and reports a tap
// on one to the onAutoLinkClick listener.
package io.github.armcha.autolink

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class AutoLinkTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    // These stay null while TextView's constructor sets the first text.
    private var modes: MutableSet<Mode>? = null
    private var spans: MutableMap<Mode, Array<out CharacterStyle>>? = null
    private var hashTagModeColor = Color.BLUE
    private var onAutoLinkClick: ((AutoLinkItem) -> Unit)? = null

    fun addAutoLinkMode(vararg modes: Mode) {
        (this.modes ?: mutableSetOf<Mode>().also { this.modes = it }).addAll(modes)
        movementMethod = LinkMovementMethod.getInstance()
    }

    /** The spans every link of mode gets, in place of any given before. */
    fun addSpan(mode: Mode, vararg spans: CharacterStyle) {
        (this.spans ?: mutableMapOf<Mode, Array<out CharacterStyle>>().also { this.spans = it })[mode] = spans
    }

    fun setHashTagModeColor(color: Int) {
        hashTagModeColor = color
    }

    fun onAutoLinkClick(body: (AutoLinkItem) -> Unit) {
        onAutoLinkClick = body
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        val modes = modes
        if (text.isNullOrEmpty() || modes.isNullOrEmpty()) {
            super.setText(text, type)
            return
        }
        val linked = SpannableString(text)
        for (mode in modes) {
            for (match in mode.regex.findAll(text)) {
                val start = match.range.first
                val end = match.range.last + 1
                val item = AutoLinkItem(match.value, match.value, mode)
                linked.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onAutoLinkClick?.invoke(item)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = hashTagModeColor
                        ds.isUnderlineText = false
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spans?.get(mode)?.forEach { linked.setSpan(CharacterStyle.wrap(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }
        }
        super.setText(linked, type)
    }
}

/** A kind of link the view finds. */
sealed class Mode(val regex: Regex)

/** "#" followed by letters, digits or "_", in any script. */
object MODE_HASHTAG : Mode(Regex("#[\\p{L}\\p{N}_]+"))

/** A tapped link: its text as found, its text as shown, and its mode. */
data class AutoLinkItem(val originalText: String, val transformedText: String, val mode: Mode)
