/*
 * Turns a dimmed button on as soon as the watched text becomes non-empty, making it clickable and
 * fully opaque.
 */
package com.bridarex.baby4.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

internal class ButtonEnableWatcher(private val button: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * Never turns it off again, so clearing the text later leaves the button active.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) {
            button.isClickable = true
            button.alpha = 1f
        }
    }

    override fun afterTextChanged(s: Editable) {}
}
