/*
 * Attached popup listing three text options; tapping one closes the popup and passes its index to
 * onSelected: 0 for editView, 1 for moreView, 2 for deleteView.
 */
package com.bridarex.cloud.dialog

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.lxj.xpopup.core.AttachPopupView
import com.bridarex.cloud.R

@SuppressLint("ViewConstructor")
class CloudDirPopupView(context: Context) : AttachPopupView(context) {

    /**
     * Must be assigned before any option is tapped, since the one-argument constructor leaves it
     * unset.
     */
    lateinit var onSelected: ((Int) -> Unit)

    constructor(context: Context, onSelected: ((Int) -> Unit)) : this(context){
        this.onSelected = onSelected
    }

    override fun getImplLayoutId(): Int {
        return R.layout.cloud_dialog_dir_selelct
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<AppCompatTextView>(R.id.editView).setOnClickListener {
            // The popup is dismissed before the callback runs.
            dismiss()
            onSelected.invoke(0)
        }
        findViewById<AppCompatTextView>(R.id.moreView).setOnClickListener {
            dismiss()
            onSelected.invoke(1)
        }
        findViewById<AppCompatTextView>(R.id.deleteView).setOnClickListener {
            dismiss()
            onSelected.invoke(2)
        }
    }
}
