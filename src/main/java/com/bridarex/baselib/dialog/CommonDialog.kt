/*
 * Builds and shows a configurable dialog through a fluent builder, and also offers two stand-alone
 * static dialogs for delete and Wi-Fi status. The setters store text, colors, gravity, size,
 * padding and button visibility in fields. show() inflates dialog_common, applies those fields,
 * falls back to resource strings and colors when the cancel or confirm text is empty, and routes
 * button clicks to the listener. getOrCreate hands out a shared instance and replaces it once its
 * Activity is finishing or destroyed; dismissDialog clears both the current Dialog and that shared
 * instance.
 */
package com.bridarex.baselib.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.R
import com.bridarex.baselib.util.ScreenUtils
import listener.DeleteListener
import listener.DialogActionListener

/**
 * mContext supplies resources and inflation and is the Dialog's context. When it is an Activity,
 * show() checks that the Activity is not finishing or destroyed before showing.
 */
class CommonDialog(
    val mContext: Context
) {

    /**
     * An empty or null title hides the title view in show() and pushes the content down by 30dp
     * instead.
     */
    private var title: String? = null
    private var content: String? = null
    /**
     * An empty cancelText or confirmText makes show() use the default string and resource color,
     * and the stored cancelColor or confirmColor is ignored.
     */
    private var cancelText: String? = null
    private var confirmText: String? = null

    /**
     * Each text setter stores its color along with the text, so the default 0 (fully transparent)
     * is never paired with shown text.
     */
    private var titleColor: Int = 0
    private var contentColor: Int = 0
    private var cancelColor: Int = 0
    private var confirmColor: Int = 0

    /**
     * Only used when above 0, as a top margin in pixels on ll_content.
     */
    private var contentTopMargin: Int = 0

    private var listener: DialogActionListener? = null

    /**
     * When true, show() keeps the window unfocusable while it appears, hides the system bars, and
     * then restores focusability.
     */
    private var immersive: Boolean = false

    /**
     * When true, neither an outside tap nor the back key closes the dialog. When false, only
     * outside-tap cancel is set, and back-key behaviour stays at the Dialog default.
     */
    private var persistent: Boolean = false

    /**
     * The Dialog currently built by show(). It is null before the first show and after
     * dismissDialog.
     */
    private var dialog: Dialog? = null
    private var contentGravity = Gravity.CENTER
    private var dialogGravity = Gravity.BOTTOM
    /**
     * contentTextSize is in sp. The two paddings are in dp and are converted to pixels through
     * ScreenUtils.dpToPx in show().
     */
    private var contentTextSize = 15f
    private var verticalPadding = 10f
    private var horizontalPadding = 35f

    /**
     * Computed once at construction: 85% of the width when the screen is portrait or square, 50%
     * when it is landscape. For example, 1080x2340 gives 918 px and 2340x1080 gives 1170 px. A
     * later rotation does not recompute it.
     */
    private var dialogWidth: Int = ScreenUtils.getScreenWidth(mContext)
        .let { width ->
            val height = ScreenUtils.getScreenHeight(mContext)
            (width * if (width <= height) 0.85 else 0.5).toInt()
        }

    /**
     * These control visibility only. A hidden button is GONE, so it takes no space.
     */
    private var showCancel = true
    private var showConfirm = true

    /**
     * Dismisses and cancels only a dialog that is showing, but always clears the dialog and the
     * shared instance, so the next getOrCreate builds a fresh object with default settings. It
     * also runs from the dismiss listener set in show(), so closing by back press or outside tap
     * clears the same fields.
     */
    fun dismissDialog() {
        dialog?.apply {
            if (isShowing) {
                dismiss()
                cancel()
            }
        }
        dialog = null
        instance = null
    }

    /**
     * Lays the content out behind the status and navigation bars and hides both. With sticky
     * immersive, a swipe reveals the bars only briefly.
     */
    private fun hideSystemUi(view: View) {
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    fun setImmersive(immersive: Boolean): CommonDialog {
        this.immersive = immersive
        return this
    }

    fun setButtonsVisible(showCancel: Boolean, showConfirm: Boolean): CommonDialog {
        this.showCancel = showCancel
        this.showConfirm = showConfirm
        return this
    }

    fun setListener(listener: DialogActionListener?): CommonDialog {
        this.listener = listener
        return this
    }

    /**
     * Uses dialog_content_color as the color and keeps the current gravity, size and padding.
     */
    fun setContent(content: String?): CommonDialog {
        val colorRes = mContext.resources.getColor(R.color.dialog_content_color, null)
        return setContentAndColor(content, colorRes)
    }

    fun setContentAndColor(content: String?, contentColor: Int): CommonDialog {
        this.content = content
        this.contentColor = contentColor
        return this
    }

    fun setContentWithGravity(
        content: String?,
        contentColor: Int,
        contentGravity: Int
    ): CommonDialog {
        this.content = content
        this.contentColor = contentColor
        this.contentGravity = contentGravity
        return this
    }

    /**
     * contentTextSize is in sp. horizontalPadding and verticalPadding are in dp and are applied to
     * both sides of their axis.
     */
    fun setContentFull(
        content: String?,
        contentColor: Int,
        contentGravity: Int,
        contentTextSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float
    ): CommonDialog {
        this.content = content
        this.contentColor = contentColor
        this.contentGravity = contentGravity
        this.contentTextSize = contentTextSize
        this.horizontalPadding = horizontalPadding
        this.verticalPadding = verticalPadding
        return this
    }

    fun setDialogGravity(dialogGravity: Int): CommonDialog {
        this.dialogGravity = dialogGravity
        return this
    }

    /**
     * Takes pixels and replaces the screen-based width computed at construction.
     */
    fun setDialogWidth(dialogWidth: Int): CommonDialog {
        this.dialogWidth = dialogWidth
        return this
    }

    /**
     * Delegates to setCancelTextAndColor with dialog_cancel_color, which stores the text again
     * together with the color.
     */
    fun setCancelText(cancelText: String?): CommonDialog {
        this.cancelText = cancelText
        val color = mContext.resources.getColor(R.color.dialog_cancel_color, null)
        return setCancelTextAndColor(cancelText, color)
    }

    fun setCancelTextAndColor(cancelText: String?, cancelColor: Int): CommonDialog {
        this.cancelText = cancelText
        this.cancelColor = cancelColor
        return this
    }

    fun setPersistent(persistent: Boolean): CommonDialog {
        this.persistent = persistent
        return this
    }

    fun setConfirmText(confirmText: String?): CommonDialog {
        val color = mContext.resources.getColor(R.color.dialog_confirm_color, null)
        return setConfirmTextAndColor(confirmText, color)
    }

    fun setConfirmTextAndColor(confirmText: String?, confirmColor: Int): CommonDialog {
        this.confirmText = confirmText
        this.confirmColor = confirmColor
        return this
    }

    fun setTitle(title: String?): CommonDialog {
        val color = mContext.resources.getColor(R.color.dialog_title_color, null)
        return setTitleAndColor(title, color)
    }

    fun setTitleAndColor(title: String?, titleColor: Int): CommonDialog {
        this.title = title
        this.titleColor = titleColor
        return this
    }

    fun show() {
        // 如果已经显示，则不重复显示
        if (dialog?.isShowing == true) return

        // A new Dialog is created on every show; the old reference is simply replaced. Settings on
        // this object carry over between shows.
        dialog = Dialog(mContext, R.style.BaseDialogFullStyle)

        // The throwaway FrameLayout parent lets the root's XML layout params be resolved without
        // attaching the view.
        val rootView = LayoutInflater.from(mContext)
            .inflate(R.layout.dialog_common, FrameLayout(mContext), false)

        dialog!!.setContentView(rootView)
        dialog!!.apply {
            if (persistent) {
                // 点击外部及返回键均无法关闭
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }else{
                setCanceledOnTouchOutside(true)
            }
        }


        // lp.width takes effect only once setAttributes is called further down, after the views
        // are looked up.
        val window = dialog!!.window!!
        val lp = window.attributes
        window.setGravity(dialogGravity)
        lp.width = dialogWidth

        val titleTv = rootView.findViewById<TextView>(R.id.dialogTitleTv)
        val contentTv = rootView.findViewById<TextView>(R.id.dialogContentTv)
        val surTv = rootView.findViewById<TextView>(R.id.dialogSureTv)
        val cancelTv = rootView.findViewById<TextView>(R.id.dialogCancelTv)
        val ll = rootView.findViewById<LinearLayout>(R.id.ll_content)
        window.setAttributes(lp)

        // 标题
        if (TextUtils.isEmpty(title)) {
            // This replaces contentTv's XML layout params with new LinearLayout params. The 30dp
            // top margin is converted with the screen density, e.g. 90 px at density 3.
            titleTv.visibility = View.GONE
            val lParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lParams.topMargin = (30 * mContext.resources.displayMetrics.density).toInt()
            contentTv.layoutParams = lParams
        } else {
            titleTv.text = title
            titleTv.setTextColor(titleColor)
            titleTv.visibility = View.VISIBLE
        }

        // These are RelativeLayout params, replacing ll_content's own; the margin is in raw
        // pixels.
        if (contentTopMargin > 0) {
            val lParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            lParams.topMargin = contentTopMargin
            ll.layoutParams = lParams
        }
        contentTv.text = content
        contentTv.setTextColor(contentColor)
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize)
        // Horizontal padding goes on the left and right and vertical padding on the top and
        // bottom, each converted from dp.
        contentTv.setPadding(
            ScreenUtils.dpToPx(mContext, horizontalPadding),
            ScreenUtils.dpToPx(mContext, verticalPadding),
            ScreenUtils.dpToPx(mContext, horizontalPadding),
            ScreenUtils.dpToPx(mContext, verticalPadding)
        )
        contentTv.gravity = contentGravity

        // 取消
        if (TextUtils.isEmpty(cancelText)) {
            // When cancelText is empty, cancelColor is ignored and the resource color is used.
            cancelTv.text = mContext.resources.getString(R.string.common_dialog_cancel)
            cancelTv.setTextColor(mContext.resources.getColor(R.color.dialog_cancel_color, null))
        } else {
            cancelTv.text = cancelText
            cancelTv.setTextColor(cancelColor)
        }

        // 确定
        if (TextUtils.isEmpty(confirmText)) {
            // This mirrors the cancel fallback, using the confirm string and dialog_confirm_color.
            surTv.text = mContext.resources.getString(R.string.common_dialog_confirm)
            surTv.setTextColor(mContext.resources.getColor(R.color.dialog_confirm_color, null))
        } else {
            surTv.text = confirmText
            surTv.setTextColor(confirmColor)
        }

        cancelTv.visibility = if (showCancel) View.VISIBLE else View.GONE
        surTv.visibility = if (showConfirm) View.VISIBLE else View.GONE

        // The listener receives the Dialog before dismissDialog nulls the field, so it can still
        // use it inside the callback.
        cancelTv.setOnClickListener {
            listener?.onCancel(dialog)
            dismissDialog()
        }
        surTv.setOnClickListener {
            listener?.onConfirm(dialog)
            dismissDialog()
        }

        // FLAG_NOT_FOCUSABLE during show stops the new window from taking focus, which would
        // otherwise bring the system bars back. The flag is cleared after the bars are hidden so
        // the buttons can receive input again.
        if (immersive) {
            dialog!!.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            // Showing a window on a finishing or destroyed Activity can throw, so show is skipped
            // then. hideSystemUi and clearFlags below still run on the unshown window.
            if (this@CommonDialog.mContext is Activity) {
                if (!this@CommonDialog.mContext.isFinishing && !this@CommonDialog.mContext.isDestroyed) {
                    dialog!!.show()
                }
            } else {
                dialog!!.show()
            }
            hideSystemUi(dialog!!.window!!.decorView)
            dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } else {
            if (this@CommonDialog.mContext is Activity) {
                if (!this@CommonDialog.mContext.isFinishing && !this@CommonDialog.mContext.isDestroyed) {
                    dialog!!.show()
                }
            } else {
                dialog!!.show()
            }
        }

        // Set after show, so any dismissal also resets the dialog and shared instance through
        // dismissDialog.
        dialog!!.setOnDismissListener { 
            dismissDialog()
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: CommonDialog? = null

        @JvmStatic
        fun getOrCreate(context: Context?): CommonDialog {
            if (instance == null || isStale(instance, context)) {
                synchronized(CommonDialog::class.java) {
                    if (instance == null || isStale(instance, context)) {
                        instance = CommonDialog(
                            context ?: Utils.getApp()
                        )
                    }
                }
            }
            return instance!!
        }

        // The finished screen itself still gets its dialog, so its onDestroy can dismiss it.
        private fun isStale(dialog: CommonDialog?, context: Context?): Boolean {
            // The contexts are compared by identity, and a context that is not an Activity is
            // never considered stale.
            val ctx = dialog?.mContext
            return ctx !== context && ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)
        }

        @JvmStatic
        fun showDeleteDialog(context: Context, listener: DeleteListener?) {
            val dialog = Dialog(context, R.style.BaseDialogFullStyle)

            val rootView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_delete, FrameLayout(context), false)
            dialog.setContentView(rootView)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setCancelable(true)

            // If there is no window, the method returns without showing anything.
            val window = dialog.window ?: return
            val lp = window.attributes
            window.setGravity(Gravity.BOTTOM)
            lp.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()

            val delete = rootView.findViewById<TextView>(R.id.delete)
            val cancelTv = rootView.findViewById<TextView>(R.id.cancel)
            window.setAttributes(lp)

            cancelTv.setOnClickListener {
                dialog.dismiss()
            }

            delete.setOnClickListener {
                listener?.onDelete("", "")
                dialog.dismiss()
            }

            dialog.show()
        }

        @JvmStatic
        fun showWiFiStatusDialog(
            context: Context,
            listener: DialogActionListener?
        ): Dialog? {
            return try {
                val dialog = Dialog(context, R.style.BaseDialogFullNoBgStyle)

                val rootView = LayoutInflater.from(context)
                    .inflate(R.layout.dialog_wifi_status, FrameLayout(context), false)
                dialog.setContentView(rootView)
                dialog.setCanceledOnTouchOutside(true)
                dialog.setCancelable(true)

                val window = dialog.window ?: return dialog
                val lp = window.attributes
                window.setGravity(Gravity.BOTTOM)
                lp.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()

                val info = rootView.findViewById<TextView>(R.id.wifiInfoState)
                val cancelIv = rootView.findViewById<AppCompatImageView>(R.id.cancel)
                window.setAttributes(lp)

                // The first string is plain white text. The second is underlined white text that
                // calls onConfirm when tapped; create() applies both to the info view.
                val builder = SpanUtils.with(info).apply {
                    append(context.getString(R.string.wifi_status_tips))
                        .setForegroundColor(ColorUtils.getColor(R.color.white))
                    append(context.getString(R.string.wifi_status_tips01))
                        .setSpans(WiFiStatusUnderlineSpan())
                        .setClickSpan(CommonDialogClickSpan(listener, dialog))
                }
                builder.create()

                cancelIv.setOnClickListener {
                    dialog.dismiss()
                }

                dialog.show()

                dialog
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Runs after super so the underline is kept while the color is forced to white, overriding
         * the usual link color.
         */
        private class WiFiStatusUnderlineSpan : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ColorUtils.getColor(R.color.white)
            }
        }

        /**
         * Holds the Dialog so a tap can pass it to onConfirm and then close it.
         */
        private class CommonDialogClickSpan(
            private val listener: DialogActionListener?,
            private val dialog: Dialog
        ) : ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onConfirm(dialog)
                dialog.dismiss()
            }
        }
    }
}
