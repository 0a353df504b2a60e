/*
 * Shows a right-side, full-height panel of up to three resolution rows and reports the tapped row
 * to a ResolutionListener as 0, 1 or 2. Instances are cached per Context. Callers get one through
 * `getInstance`, chain `setConfig`, `setListener` and `setAvailable`, then call
 * `showResolutionMenu` or `showResolutionTexts`. `showResolutionMenu` labels rows from the device
 * type. `showResolutionTexts` takes the labels from the caller. Either show call builds a fresh
 * Dialog, highlights the row at `selectedIndex`, and shows it with system bars hidden. A row tap
 * or `dismiss` closes the dialog and `release` drops the cached entry, so the next `getInstance`
 * for that context builds a new object.
 */
package com.bridarex.device.dialog

import androidx.core.content.ContextCompat

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.device.R
import java.util.concurrent.ConcurrentHashMap
import listener.ResolutionListener

class ResolutionDialog(private val context: Context) {
    /**
     * Has no initializer. The `init` block further down sets it to null before anything else can
     * read it.
     */
    private  var dialog: Dialog?
    private  var listener: ResolutionListener? = null
    private var deviceType: String? = null
    /**
     * Row to highlight: 0 is the first (FHD) row, 1 the HD row, 2 the SD row. For the "baby"
     * device type, 1 highlights the SD row instead.
     */
    private var selectedIndex: Int = 0
    /**
     * Read only for device type "37". There, false adds a dimmed "unavailable" line under the
     * first row.
     */
    private var available: Boolean = true

    fun setConfig(config: Int, deviceType: String): ResolutionDialog  {
        this.selectedIndex = config
        this.deviceType = deviceType
        return this
    }

    fun setListener(listener: ResolutionListener?): ResolutionDialog {
        this.listener = listener
        return this
    }

    fun setAvailable(available: Boolean): ResolutionDialog {
        this.available = available
        return this
    }



    fun getColor(@ColorRes resId: Int):Int{
        return ContextCompat.getColor(context,resId)
    }

    fun getText(@StringRes resId: Int):String{
        return context.resources.getString(resId)
    }

    /**
     * The immersive-sticky flag keeps the status and navigation bars hidden. A swipe reveals them
     * only briefly.
     */
    fun hideSystemUi(v: View) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        v.systemUiVisibility = flags
    }


    /**
     * `dismiss` runs first and clears the dialog and cache entry through `release`. The listener
     * field is not cleared by `release`, so it is still notified with the index.
     */
    private fun onFhdClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(0)
    }

    private fun onHdClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(1)
    }

    private fun onSdClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(2)
    }

    fun showResolutionMenu() {
        // Each call replaces any earlier Dialog reference. A panel that is already showing is not
        // dismissed here.
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.popup_device_realplay_resolution_full, FrameLayout(context), false)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)
        dialog?.let {
            it.window?.let { window ->
                val lp = window.attributes
                window.setGravity(Gravity.END)
                window.setWindowAnimations(R.style.DialogRightAnimationStyle)
                window.setType(1000)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                // `setLayout` fills the window first. The `lp` width and height below then
                // override it once `setAttributes(lp)` runs.
                window.setLayout(-1, -1)
                // Width is 30% of ScreenUtils.getScreenWidth(). For 2400 that gives 720.
                lp.width = (ScreenUtils.getScreenWidth() * 0.3).toInt()
                // For example, a 1080-tall screen with a 60 px status bar gives 1140, so the panel
                // also covers the status bar area.
                lp.height = ScreenUtils.getScreenHeight() + BarUtils.getStatusBarHeight()

                val fhdText = it.findViewById<TextView>(R.id.FHD_item_resolution)
                val hdText = it.findViewById<TextView>(R.id.HD_item_resolution)
                val sdText = it.findViewById<TextView>(R.id.SD_item_resolution)
//                当前设备类型然后更改文案
                deviceType?.let { type ->
                    when (type) {
                        "37" -> {
                            if (available) {
                                fhdText.setText(getText(R.string.baby_monitor_resolution_4k))
                            } else {
                                // Builds a two-line label: the resolution in white at 13sp, then
                                // the unavailable note in dimmed white at 10sp.
                                SpanUtils.with(fhdText)
                                    .append(getText(R.string.baby_monitor_resolution_4k))
                                    .setForegroundColor(getColor(R.color.white))
                                    .setFontSize(13, true)
                                    .appendLine()
                                    .append(getText(R.string.baby_resolution_unavailable))
                                    .setForegroundColor(getColor(R.color.white30))
                                    .setFontSize(10, true)
                                    .create()
                            }
                            hdText.setText(getText(R.string.baby_monitor_resolution_1080))
                        }
                        "31" -> {
                            fhdText.setText(getText(R.string.baby_monitor_resolution_4k))
                            hdText.setText(getText(R.string.baby_monitor_resolution_1080))
                        }
                        "5","9","32","30" -> {
                            fhdText.setText(getText(R.string.baby_monitor_resolution_2k))
                            hdText.setText(getText(R.string.baby_monitor_resolution_1080))
                        }
                        "33","34" -> {
                            fhdText.setText(getText(R.string.baby_monitor_resolution_3k))
                            hdText.setText(getText(R.string.baby_monitor_resolution_1080))
                        }
                    }
                }
                window.setAttributes(lp)
                // "baby" hides the HD row, leaving two choices. Index 0 highlights the first row,
                // 1 highlights the SD row, and 2 highlights nothing.
                if (deviceType == "baby") {
                    hdText.visibility = View.GONE
                    if (selectedIndex == 0) {
                        fhdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                    } else if (selectedIndex == 1) {
                        sdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                    }
                } else {
                    // An index outside 0..2 leaves every row in its default colour.
                    when(selectedIndex){
                        0 -> {
                            fhdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                        }
                        1 -> {
                            hdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                        }
                        2-> {
                            sdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                        }
                    }
                }

                // Inside these lambdas `this` is the ResolutionDialog, because the enclosing `let`
                // blocks use `it` and `window`.
                fhdText.setOnClickListener { v -> onFhdClicked(this, v) }

                hdText.setOnClickListener { v -> onHdClicked(this, v) }

                sdText.setOnClickListener { v -> onSdClicked(this, v) }
                val window = it.window!!
                // The window stays non-focusable while it is shown and the immersive flags are
                // applied to its decor view. Only afterwards is it made focusable again.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                it.show()
                val decorView = it.window!!.decorView
                hideSystemUi(decorView)
                val window2 = it.window!!
                window2.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }
    }

    private fun onFhdTextClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(0)
    }

    private fun onHdTextClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(1)
    }

    private fun onSdTextClicked(dialog: ResolutionDialog, view: View) {
        dialog.dismiss()
        dialog.listener?.onResolutionSelected(2)
    }

    /**
     * The caller supplies the three labels directly, and no device-type logic applies. For
     * example, ("4K", null, "SD") shows only the first and third rows.
     */
    fun showResolutionTexts(value1: String?, value2: String?, value3: String?) {
        dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.popup_device_realplay_resolution_full, FrameLayout(context), false)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        dialog?.let {
            it.window?.let { window ->
                val lp = window.attributes
                window.setGravity(Gravity.END)
                window.setWindowAnimations(R.style.DialogRightAnimationStyle)
                window.setType(1000)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                window.setLayout(-1, -1)
                lp.width = (ScreenUtils.getScreenWidth() * 0.3).toInt()
                lp.height = ScreenUtils.getScreenHeight() + BarUtils.getStatusBarHeight()

                val fhdText = it.findViewById<TextView>(R.id.FHD_item_resolution)
                val hdText = it.findViewById<TextView>(R.id.HD_item_resolution)
                val sdText = it.findViewById<TextView>(R.id.SD_item_resolution)

                // `TextUtils.isEmpty` treats both null and "" as empty, and hides the row.
                if (TextUtils.isEmpty(value1)) {
                    fhdText.visibility = View.GONE
                } else {
                    fhdText.visibility = View.VISIBLE
                    fhdText.setText(value1)
                }
                if (TextUtils.isEmpty(value2)) {
                    hdText.visibility = View.GONE
                } else {
                    hdText.visibility = View.VISIBLE
                    hdText.setText(value2)
                }
                if (TextUtils.isEmpty(value3)) {
                    sdText.visibility = View.GONE
                } else {
                    sdText.visibility = View.VISIBLE
                    sdText.setText(value3)
                }
                window.setAttributes(lp)

               // The highlight is applied even to a hidden row. A selected index pointing at a
               // hidden row therefore shows no highlighted option.
               when(selectedIndex){
                   0 -> {
                       fhdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                   }
                   1 -> {
                       hdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                   }
                   2-> {
                       sdText.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                   }
               }

                fhdText.setOnClickListener { v -> onFhdTextClicked(this, v) }

                hdText.setOnClickListener { v -> onHdTextClicked(this, v) }

                sdText.setOnClickListener { v -> onSdTextClicked(this, v) }

                // Any exception from showing the window is printed and swallowed. The dialog then
                // may not appear, but no error reaches the caller.
                try {
                    val window = it.window!!
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    it.show()
                    val decorView = it.window!!.decorView
                    hideSystemUi(decorView)
                    val window2 = it.window!!
                    window2.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Closes the window only if it is showing, but always runs `release`. Calling it twice is
     * harmless.
     */
    fun dismiss(){
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        release()
    }

    /**
     * Also false before any show call and after `release`, since `dialog` is null then.
     */
    fun isShowing(): Boolean{
        return if(dialog != null && dialog!!.isShowing)
            true
        else
            false
    }

    /**
     * Removes only this context's entry. After this, getInstance builds a new dialog for this
     * context.
     */
    fun release(){
        dialog = null
        instances.remove(context)
    }

    /**
     * Construction runs dismiss(), so creating an instance also removes this context's entry.
     */
    init {
        dialog = null
        dismiss()
    }

    companion object {
        /**
         * Keyed by Context, so each context gets at most one cached panel until `release` removes
         * it.
         */
        private val instances = ConcurrentHashMap<Context, ResolutionDialog>()

        @JvmStatic
        fun getInstance(context: Context): ResolutionDialog {
            // Calls with the same context return the same object until a dismiss or release. For
            // example, two calls from one activity share one instance, and after a dismiss the
            // next call creates a new one.
            var instance = instances[context]
            if (instance == null) {
                instance = ResolutionDialog(context)
                // `putIfAbsent` keeps the first stored instance if another thread raced in. That
                // stored instance is returned and the newly built one is dropped.
                val existing = instances.putIfAbsent(context, instance)
                if (existing != null) {
                    instance = existing
                }
            }
            return instance
        }
    }
}
