/*
 * Makes a next-step view clickable and fully opaque once the watched text becomes non-empty.
 */
package com.bridarex.babyprotencent.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class WifiAccountTextWatcher(private val nextStep: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Text that becomes empty changes nothing, so the view keeps its enabled state.
        if (s.isNotEmpty()) {
            nextStep!!.isClickable = true
            nextStep!!.alpha = 1f
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

}
