/*
 * An edit text that shows a clear icon at its right edge only while it is focused and holds text,
 * and that empties itself when the icon is tapped. It listens to its own focus and text changes to
 * toggle the icon, rebuilding the drawables from a snapshot taken at construction, and hit-tests
 * each ACTION_UP before passing the event to the base class.
 */
package com.bridarex.baselib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.bridarex.baselib.R

class ClearEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr), View.OnFocusChangeListener, TextWatcher {

    @JvmField
    var clearIconDrawable: Drawable? = null

    @JvmField
    var clearNotifyCallback: (() -> Unit)? = null

    @JvmField
    var hasFocus = false

    /**
     * This snapshot is taken before init runs, so the left, top and bottom drawables from
     * attributes are reused each time the right one is toggled.
     */
    @JvmField
    val compoundDrawables = getCompoundDrawables()

    init {
        init(context)
    }

    private fun init(context: Context) {
        clearIconDrawable = compoundDrawables[2]
        clearIconDrawable = ContextCompat.getDrawable(context, R.drawable.login_ic_clear)
        // Bounds are required because setCompoundDrawables draws with each drawable's existing
        // bounds.
        clearIconDrawable?.setBounds(0, 0, clearIconDrawable!!.intrinsicWidth,
            clearIconDrawable!!.intrinsicHeight)
        setClearIconVisibility(false)
        // Because the view is its own focus listener, replacing onFocusChangeListener from outside
        // stops the icon from following focus.
        onFocusChangeListener = this
        addTextChangedListener(this)
    }

    private fun setClearIconVisibility(visible: Boolean) {
        val right: Drawable? = if (visible) clearIconDrawable else null
        setCompoundDrawables(compoundDrawables[0],
            compoundDrawables[1],
            right,
            compoundDrawables[3])
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        this.hasFocus = hasFocus
        if (hasFocus) {
            setClearIconVisibility(text!!.isNotEmpty())
        } else {
            setClearIconVisibility(false)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (hasFocus) {
            setClearIconVisibility(s.isNotEmpty())
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (clearIconDrawable != null) {
                val eventX = event.x
                val eventY = event.y
                val width = width
                val height = height
                // Example: width 300, paddingRight 10, a 40 px icon and compoundDrawablePadding 10
                // give totalPaddingRight 60, so x must fall between 250 and 290. With the icon
                // hidden, totalPaddingRight is 10 and the range is empty.
                if (eventX > width - (totalPaddingRight - compoundDrawablePadding) &&
                    eventX < width - paddingRight && eventY > paddingTop &&
                    eventY < height - paddingBottom) {
                    setText("")
                    // The event is turned into a cancel before super receives it, so the base view
                    // does not handle the tap as an ordinary release.
                    event.action = MotionEvent.ACTION_CANCEL
                    clearNotifyCallback?.invoke()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun setClearNotifyEvent(onClearNotifyEvent: () -> Unit) {
        this.clearNotifyCallback = onClearNotifyEvent
    }
}
