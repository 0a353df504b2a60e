/*
 * Shows the device's live camera stream and lets the user draw a region over it: a polygon fence
 * area in mode 3 or a rectangular mosaic area in mode 4. The mode comes from the launching intent.
 * Drawing is re-armed each time the window gains focus, and submitting turns the drawn points or
 * rectangle into fractions of the monitor's measured size. Those fractions are sent as a
 * comma-separated command through TencentIOT.sendCmdSync, and then the screen finishes. Streaming
 * starts from the monitor's surface callback installed in onResume and stops in onPause, while the
 * command callback is unregistered in onStop and registered again in onRestart.
 */
package com.bridarex.baby2plus.activity

import android.graphics.Point
import android.graphics.RectF
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.babypro2.view.DrawViewPro
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.WindowFlagUtils
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import androidx.core.content.ContextCompat
import audio.AudioState

class Baby2PlusPaintingFrameActivity : BaseActivity2(), ViewSwitcher.ViewFactory {
    /**
     * Read from the "MODE" extra and stays 0 when no extras exist. 3 selects polygon drawing and 4
     * the rectangle, and sendRectArea also knows 2.
     */
    private var mode = 0
    var submitButton: ImageView? = null
    var cancelButton: ImageView? = null
    var drawView: DrawViewPro? = null
    var monitor: TencentMonitor? = null
    private var resetButton: ImageView? = null
    /**
     * Kept in a field so an earlier popup can be dismissed before a new one is shown, and again in
     * onDestroy.
     */
    var instructionPopup: PopupWindow? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_painting_frame
    }

    /**
     * initState dereferences the buttons and the monitor, so those views must already be bound by
     * onLayoutInit.
     */
    override fun onPostInit() {
        super.onPostInit()
        readModeFromIntent()
        initState()

        // Only a warning: setup and callback registration continue when offline.
        if (!NetworkUtils.isConnected()) ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))

        // This is unregistered in onStop and registered again in onRestart. Device commands that
        // pass JsonUtil.isJsonString are handed to Baby2PlusApp.
        TencentIOT.instance.registerCallback(commandCallback)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        this.submitButton = findViewById<ImageView>(R.id.iv_tijiao)
        this.cancelButton = findViewById(R.id.iv_quxiao)
        this.drawView = findViewById(R.id.pro_myTestView)
        this.monitor = findViewById<TencentMonitor>(R.id.monitor)
        resetButton = findViewById(R.id.iv_reset)

        setLandscape()
    }

    /**
     * Factory for ViewSwitcher; each call yields a fresh plain TextView.
     */
    override fun makeView(): View {
        return TextView(this)
    }

    /**
     * When the "no longer remind" preference is true, the popup is skipped and submit/cancel are
     * shown at once. Otherwise they become visible only through the popup's confirm or close
     * handlers.
     */
    private fun showDrawInstruction(imageRes: Int, tipsRes: Int, titleRes: Int) {
        if (SpUtils.getBoolean(this, "live_view_draw_person_detecting_area_instruction")) {
            submitButton!!.visibility = View.VISIBLE
            cancelButton!!.visibility = View.VISIBLE
            return
        }

        // setupDrawMode runs on every focus gain, so this can be reached repeatedly; dismissing
        // first keeps popups from stacking.
        instructionPopup?.dismiss()
        val view = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null)
        instructionPopup = PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, false)

        instructionPopup!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.table_shape))
        instructionPopup!!.isOutsideTouchable = false
        val ivInstruction: AppCompatImageView = view.findViewById(R.id.iv_instruction)
        val tvTitle = view.findViewById<TextView>(R.id.tv_tips_title)
        val tvInstruction = view.findViewById<TextView>(R.id.tv_instruction)
        val clContent: ConstraintLayout = view.findViewById(R.id.cl_content)
        val ctvNoLonger = view.findViewById<CheckedTextView>(R.id.ctv_no_longer_remind)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
        val ivClose = view.findViewById<ImageView>(R.id.iv_close)
        GlideProvider
            .getRequestManager(this.currentActivity)
        ?.load(imageRes)?.override(500, 500)?.into(ivInstruction)
        tvInstruction.setText(tipsRes)
        tvTitle.setText(titleRes)
        ivClose.visibility = View.VISIBLE
        // A density of 0 makes Resources use the current configuration's density.
        clContent.setBackground(this.currentActivity.resources.getDrawableForDensity(R.drawable.shape_dialog_baby_info_bg, 0, null))
        tvTitle.setTextColor(currentActivity.resources.getColor(R.color.color_30,
            null))
        tvInstruction.setTextColor(currentActivity.resources.getColor(R.color.version_name_text_black,
            null))
        ctvNoLonger.setTextColor(currentActivity.resources.getColor(R.color.device_tv_no_camera_color,
            null))
        ctvNoLonger.setOnClickListener { v: View -> this.toggleInstructionCheck(v) }
        // Confirm and close behave the same: both save the checkbox and reveal the buttons.
        btnConfirm.setOnClickListener { v -> this.onInstructionConfirmed(ctvNoLonger, this, v) }
        ivClose.setOnClickListener { v -> this.onInstructionClosed(ctvNoLonger, this, v) }
        instructionPopup!!.showAtLocation(this.drawView, Gravity.CENTER, 0, 0)
    }

    private fun toggleInstructionCheck(v: View) {
        val view = v as CheckedTextView
        view.setChecked(!view.isChecked())
    }

    fun onInstructionConfirmed(view: CheckedTextView, activity: Baby2PlusPaintingFrameActivity, view1: View) {
        // Storing the unchecked state as false means the popup appears again on the next focus
        // gain.
        SpUtils.putBoolean(activity, "live_view_draw_person_detecting_area_instruction", view.isChecked)
        activity.submitButton!!.setVisibility(View.VISIBLE)
        activity.cancelButton!!.setVisibility(View.VISIBLE)
        activity.instructionPopup!!.dismiss()
    }

    fun onInstructionClosed(view: CheckedTextView, activity: Baby2PlusPaintingFrameActivity, view1: View) {
        SpUtils.putBoolean(activity, "live_view_draw_person_detecting_area_instruction", view.isChecked)
        activity.submitButton!!.setVisibility(View.VISIBLE)
        activity.cancelButton!!.setVisibility(View.VISIBLE)
        activity.instructionPopup!!.dismiss()
    }

    /**
     * Runs on every focus gain, including a return from another screen, so the draw flags are
     * reset each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setupDrawMode()
        }
    }

    private fun setupDrawMode() {
        // Drawing is refused only when ACCOUNT is non-empty and parses to a non-zero number. For
        // example "0" or "" proceeds, while "2" shows the not_support toast.
        val checkAccountType =
            SpUtils.getString(this.currentActivity, "ACCOUNT") != null && SpUtils
                .getString(this.currentActivity, "ACCOUNT").isNotEmpty() && SpUtils
                .getString(this.currentActivity, "ACCOUNT").toInt() != 0
        if (checkAccountType) {
            ToastUtil.showDefault(this.currentActivity, this.currentActivity.resources.getString(R.string.not_support))
            return
        }
        this.drawView!!.visibility = View.VISIBLE
        this.drawView!!.setFlag(this.mode)
        this.drawView!!.setDrawFlag(true)
        this.drawView!!.invalidate()
        if (mode == 3) {
            showDrawInstruction(R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence)
        } else if (mode == 4) {
            // Initial mosaic box is a 600 px square centred on the screen. On a 1920x1080 screen
            // it becomes RectF(660, 240, 1260, 840).
            val radius = 300f
            val right = (ScreenUtils.getScreenWidth(this) / 2f) + radius
            val bottom = (ScreenUtils.getScreenHeight(this) / 2f) + radius
            val centerX = (ScreenUtils.getScreenWidth(this) / 2f)
            val centerY = (ScreenUtils.getScreenHeight(this) / 2f)
            drawView!!.setUnTrackedRectF(RectF(centerX - radius, centerY - radius, right, bottom))
        }

    }

    private fun readModeFromIntent() {
        // A missing intent or missing extras leaves mode at 0, and getInt also yields 0 when the
        // key is absent.
        val intent = getIntent() ?: return
        val bundle = intent.extras ?: return
        mode = bundle.getInt("MODE")
    }

    /**
     * Only commandRequest acts; stream, message and SEI data are ignored here.
     */
    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(id: String?, msg: ByteArray?, length: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
            }
        }
        override fun avDataRecvHandle(id: String?, msg: ByteArray?, length: Int) {

        }
        override fun onInfoSEI(info: String?) {
        }
    }

    /**
     * The render listener is cleared before stopping the stream so the start hook installed in
     * onResume no longer fires for this pause.
     */
    override fun onPause() {
        super.onPause()
        AudioState.voiceMode = 6
        ResolutionDialog.getInstance(this).release()
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.instance.stopStream()
        monitor?.detach()
    }

    /**
     * Each resume re-marks this as the app's current activity and asks the device for online
     * status and AI mode. It also reinstalls the surface listener that onPause removed.
     */
    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)

        monitor!!.setClickable(true)
        sendCommand("CHECK_ONLINE")
        sendCommand("GetAIMode")

        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.instance.startStream(monitor, "high", 0, isKEY = true)
            }

            override fun render() {}

            override fun destroy() {

            }
        })
    }

    /**
     * Pairs with onStop so device commands are only handled while the activity is started.
     */
    override fun onRestart() {
        super.onRestart()
        TencentIOT.instance.registerCallback(commandCallback)
    }

    override fun onStop() {
        super.onStop()
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onDestroy() {
        instructionPopup?.dismiss()
        super.onDestroy()
    }

    /**
     * Pivot values are pixel offsets within the monitor view.
     */
    fun setPivot(f: Float, f1: Float) {
        monitor!!.pivotX = f
        monitor!!.pivotY = f1
    }

    private fun setLandscapeOrientation() {
        // The extra layout flags are applied only when the base class reports full screen.
        if (isFullScreen()) {
            // SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            WindowFlagUtils.addWindowExtraFlags(this, 1280)
        }
    }

    /**
     * Order: the monitor's scale and pivot first, then window flags, then click listeners.
     */
    private fun initState() {
        resetScaleAndPivot()
        setLandscapeOrientation()
        setupWindowAndListeners()
    }

    /**
     * Every command targets the product and device currently held in Baby2PlusApp.
     */
    private fun sendCommand(s: String) {
        TencentIOT.instance.sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            s,
            0)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_tijiao -> {
                // Branches on the view's own flag, which setupDrawMode copied from mode. A
                // successful send finishes the activity, and the view cleanup below still runs
                // before the screen closes.
                if (this.drawView!!.flag == 4) {
                    val rectF = this.drawView!!.rectF
                    if (rectF == null) {
                        ToastUtil.showDefault(this, this.currentActivity.resources.getString(R.string.baby_dangerous_tips_commit))
                        return
                    } else {
                        sendRectArea(rectF)
                    }
                }
                if (this.drawView!!.flag == 3) {
                    val polygon = this.drawView!!.points.size
                    // A polygon needs at least three points; with fewer, a prompt is shown and the
                    // screen stays.
                    if (polygon < 3) {
                        ToastUtil.showDefault(this, this.currentActivity.resources.getString(R.string.live_view_activity_commit_motion_detection_area_prompt))
                        return
                    } else {
                        // Passing 3 rather than 1 routes the points to ADD_FENCE_AREA.
                        sendPolygonArea(this.drawView!!.points, 3)
                    }
                }
                submitButton!!.visibility = View.GONE
                cancelButton!!.visibility = View.GONE
                drawView!!.clearPoints()
                drawView!!.invalidate()
                drawView!!.visibility = View.GONE
                drawView!!.setDrawFlag(false)
            }

            R.id.iv_quxiao -> {
                // With a finished polygon, cancel only clears it so the user can redraw. With
                // fewer than three points, it leaves the screen.
                if (drawView!!.points.size >= 3) {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                } else {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                    finish()
                }
            }

            R.id.iv_reset -> {
                // Reset sends full-frame defaults without finishing. The fence string follows
                // sendPolygonArea's format: four points (0,0), (0,1), (1,0), (1,1). The mosaic
                // string follows SET_MOSAIC's left, top, right, bottom order, 0, 0, 1.0, 1.0.
                when (mode) {
                    3 -> {
                        val sb = StringBuilder()
                        sb.append(",0,4,0,0,0,1,1,0,1,1")
                        sendCommand("ADD_FENCE_AREA$sb")
                    }

                    4 -> {
                        val stringBuilder = StringBuilder()
                        stringBuilder.append(",0,0,1.0,1.0")
                        sendCommand("SET_MOSAIC$stringBuilder")
                    }
                }
            }
        }

    }

    /**
     * Builds ",0,N,x1,y1,...", where each coordinate is divided by the monitor's measured size. On
     * a 1000x500 monitor, point (250, 100) becomes 0.25,0.2. An i of 1 sends DANGEROUS_AREA and
     * any other value sends ADD_FENCE_AREA, and then the activity finishes.
     */
    fun sendPolygonArea(points: ArrayList<Point>, i: Int) {
        val width = monitor!!.measuredWidth
        val height = monitor!!.measuredHeight

        val point = StringBuilder()
        point.append(",0")

        point.append(",")
        point.append(points.size)

        for (pt in points) {
            point.append(",")
            point.append(pt.x / width.toFloat())
            point.append(",")
            point.append(pt.y / height.toFloat())
        }

        if (1 == i) {
            sendCommand("DANGEROUS_AREA$point")
        } else {
            sendCommand("ADD_FENCE_AREA$point")
        }
        finish()
    }

    /**
     * Coordinate order depends on mode: mode 2 sends left, right, top, bottom, and mode 4 sends
     * left, top, right, bottom. Any other mode sends an empty command. On a 1920x1080 monitor,
     * RectF(660, 240, 1260, 840) gives 0.34375, about 0.222, 0.65625, about 0.778.
     */
    fun sendRectArea(rectF: RectF) {
        val width = monitor!!.measuredWidth
        val height = monitor!!.measuredHeight
        val rectLeftStr = ((rectF.left / width.toFloat()).toString())
        val rectRightStr = ((rectF.right.toFloat() / width.toFloat()).toString())
        val rectTopStr = ((rectF.top.toFloat() / height.toFloat()).toString())
        val rectBottomStr = ((rectF.bottom.toFloat() / height.toFloat()).toString())


        sendCommand(
            when (mode) {
                2 -> "UWPJK_RECTANGLE,$rectLeftStr,$rectRightStr,$rectTopStr,$rectBottomStr"
                4 -> "SET_MOSAIC,$rectLeftStr,$rectTopStr,$rectRightStr,$rectBottomStr"
                else -> ""
            }
        )

        finish()
    }

    /**
     * Keeps the screen on and full screen. The activity itself handles the three buttons' clicks
     * in onClick.
     */
    private fun setupWindowAndListeners() {
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        submitButton!!.setOnClickListener(this)
        cancelButton!!.setOnClickListener(this)
        resetButton!!.setOnClickListener(this)
    }

    /**
     * Restores scale 1 and centres the pivot by halving the size with shr 1, so 1920x1080 gives a
     * pivot of (960, 540). Before layout, width and height are 0, which puts the pivot at (0, 0).
     */
    fun resetScaleAndPivot() {
        monitor?.scaleX = 1.0f
        monitor?.scaleY = 1.0f
        val i = (monitor?.width ?: 0) shr 1
        setPivot(i.toFloat(), ((monitor?.height ?: 0) shr 1).toFloat())
    }
}
