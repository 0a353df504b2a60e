/*
 * Shows a live camera stream from the cloud IoT connection in landscape and lets the user draw a
 * fence polygon (mode 3) or a mosaic rectangle (mode 4) over it on a DrawViewPro layer. The mode
 * comes from the launching intent, and drawing is enabled each time the window gains focus. Submit
 * turns the drawn shape into a command string with coordinates scaled to the monitor's measured
 * size, sends it to the device and finishes. Stream start and stop, and registering the command
 * callback, follow the activity lifecycle.
 */
package com.bridarex.baby2.activity

import android.graphics.Point
import android.graphics.RectF
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.babypro2.view.DrawViewPro
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.dialog.ResolutionDialog
import androidx.core.content.ContextCompat
import audio.AudioState
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

class Baby2PaintingFrameActivity : BaseActivity2(), ViewSwitcher.ViewFactory {

    /**
     * Drawing mode read from the intent extra "MODE"; 3 selects the fence polygon and 4 the mosaic
     * rectangle, while commitRect also handles 2.
     */
    private var mode: Int = 0
    private var monitor: TencentMonitor? = null
    private var drawView: DrawViewPro? = null
    private var submitButton: ImageView? = null
    private var cancelButton: ImageView? = null
    private var resetButton: ImageView? = null
    
    private var popupWindow: PopupWindow? = null

    private val commandCallback = CommandListener()

    /**
     * A nested class rather than an inner one, so it holds no reference to the activity. Only
     * commandRequest acts: strings that parse as JSON go to Baby2App.updateDeviceData, anything
     * else is dropped, and the other callbacks are no-ops.
     */
    private class CommandListener : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, dataLength: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, dataLength: Int) {
        }

        override fun onInfoSEI(sei: String?) {
        }
    }

    override fun onPostInit() {
        super.onPostInit()
        readIntentMode()
        setupViews()
        if (!ScreenUtils.isNetworkConnected(this)) {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
        }
        // Paired with the unregister in onStop and the re-register in onRestart, so device
        // commands are handled only while the activity is started.
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_painting_frame
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        submitButton = findViewById(R.id.iv_tijiao)
        cancelButton = findViewById(R.id.iv_quxiao)
        drawView = findViewById(R.id.pro_myTestView)
        monitor = findViewById(R.id.monitor)
        resetButton = findViewById(R.id.iv_reset)
        
        setLandscape()
    }

    private fun readIntentMode() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        // Bundle.getInt returns 0 when the key is missing, and 0 matches no branch in initDrawView
        // or the reset handler.
        mode = extras.getInt("MODE")
    }

    private fun setupViews() {
        resetScale()
        applySecureScreen()
        setupWindow()
    }

    fun setupWindow() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        
        // The activity itself is the click listener (see onClick), and these views must already be
        // assigned by onLayoutInit or the !! throws.
        submitButton!!.setOnClickListener(this)
        cancelButton!!.setOnClickListener(this)
        resetButton!!.setOnClickListener(this)
    }

    /**
     * Runs on every focus gain, so it can run more than once per visit.
     */
    fun initDrawView() {
        // A stored ACCOUNT value that is non-empty and parses to a non-zero integer blocks
        // drawing: a toast is shown and the draw layer stays hidden.
        if (SpUtils.getString(currentActivity, "ACCOUNT") != null &&
            SpUtils.getString(currentActivity, "ACCOUNT").isNotEmpty() &&
            Integer.parseInt(SpUtils.getString(currentActivity, "ACCOUNT")) != 0
        ) {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.not_support))
            return
        }

        drawView!!.visibility = View.VISIBLE
        drawView!!.setFlag(mode)
        drawView!!.setSelectable(true)
        drawView!!.invalidate()
        
        when (mode) {
            3 -> {
                showShapeInstruction(
                    R.drawable.live_view_dialog_draw_fence_area,
                    R.string.baby_fence_tips,
                    R.string.baby_fence
                )
            }
            4 -> {
                // Seeds a 600×600 rectangle centred on the screen; for a 2400×1080 screen that is
                // x 900..1500 and y 240..840.
                val startX = ScreenUtils.getScreenWidth(this) / 2f - 300
                val endX = ScreenUtils.getScreenWidth(this) / 2f + 300
                val startY = ScreenUtils.getScreenHeight(this) / 2f - 300
                val endY = ScreenUtils.getScreenHeight(this) / 2f + 300
                drawView!!.setUnTrackedRectF(RectF(startX, startY, endX, endY))
            }
        }
    }

    fun applySecureScreen() {
        if (isFullScreen()) {
            // Full screen lays the content out under the system bars (flags 1280).
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * Submit and cancel stay hidden until the user either has opted out earlier or closes this
     * popup.
     */
    fun showShapeInstruction(image: Int, desc: Int, title: Int) {
        if (SpUtils.getBoolean(this, "live_view_draw_person_detecting_area_instruction")) {
            submitButton!!.visibility = View.VISIBLE
            cancelButton!!.visibility = View.VISIBLE
            return
        }
        
        // Dismisses any earlier popup first, since a repeated focus gain calls this again and
        // would otherwise stack popups.
        popupWindow?.dismiss()
        val popupView = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null)
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
        popupWindow!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.table_shape))
        popupWindow!!.isOutsideTouchable = false
        
        val instructionImage = popupView.findViewById<AppCompatImageView>(R.id.iv_instruction)
        val tvTitle = popupView.findViewById<TextView>(R.id.tv_tips_title)
        val instruction = popupView.findViewById<TextView>(R.id.tv_instruction)
        val clContent = popupView.findViewById<ConstraintLayout>(R.id.cl_content)
        val ctvNoLongerRemind = popupView.findViewById<CheckedTextView>(R.id.ctv_no_longer_remind)
        val btnConfirm = popupView.findViewById<Button>(R.id.btn_confirm)
        val ivClose = popupView.findViewById<ImageView>(R.id.iv_close)
        
        GlideProvider.getRequestManager(this)?.load(image)?.override(500, 500)?.into(instructionImage)
        
        instruction.setText(desc)
        tvTitle.setText(title)
        ivClose.visibility = View.VISIBLE
        clContent.setBackground(currentActivity.getResources().getDrawableForDensity(R.drawable.shape_dialog_baby_info_bg, 0, null))
        tvTitle.setTextColor(currentActivity.getResources().getColor(R.color.color_30, null))
        instruction.setTextColor(currentActivity.getResources().getColor(R.color.version_name_text_black, null))
        ctvNoLongerRemind.setTextColor(currentActivity.getResources().getColor(R.color.device_tv_no_camera_color, null))
        
        ctvNoLongerRemind.setOnClickListener { view ->
            val checkedView = view as CheckedTextView
            checkedView.setChecked(!checkedView.isChecked())
        }
        
        btnConfirm.setOnClickListener {
            // Confirm and close both save the checkbox state under the same key tested at the top
            // of this method, so a checked box skips the popup next time.
            SpUtils.putBoolean(this, "live_view_draw_person_detecting_area_instruction", ctvNoLongerRemind.isChecked)
            submitButton!!.visibility = View.VISIBLE
            cancelButton!!.visibility = View.VISIBLE
            popupWindow!!.dismiss()
        }
        
        ivClose.setOnClickListener {
            SpUtils.putBoolean(this, "live_view_draw_person_detecting_area_instruction", ctvNoLongerRemind.isChecked)
            submitButton!!.visibility = View.VISIBLE
            cancelButton!!.visibility = View.VISIBLE
            popupWindow!!.dismiss()
        }
        
        popupWindow!!.showAtLocation(drawView, Gravity.CENTER, 0, 0)
    }

    /**
     * ViewSwitcher.ViewFactory hook; each view it supplies is a bare TextView.
     */
    override fun makeView(): View {
        return TextView(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // With three or more points, cancel only clears the drawing and stays open. With fewer
            // points it clears and closes the screen.
            R.id.iv_quxiao -> {
                if (drawView!!.getPoints().size >= 3) {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                } else {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                    finish()
                }
            }
            R.id.iv_tijiao -> {
                // The branch follows the flag set on the draw view from mode. Mode 4 needs a
                // rectangle and mode 3 needs at least three points, otherwise a toast is shown and
                // nothing is sent.
                if (drawView!!.getFlag() == 4) {
                    val rectF = drawView!!.getRectF()
                    if (rectF == null) {
                        ToastUtil.showDefault(this, currentActivity.resources.getString(R.string.baby_dangerous_tips_commit))
                        return
                    }
                    commitRect(rectF)
                }
                if (drawView!!.getFlag() == 3) {
                    if (drawView!!.getPoints().size < 3) {
                        ToastUtil.showDefault(this, currentActivity.resources.getString(R.string.live_view_activity_commit_motion_detection_area_prompt))
                        return
                    }
                    commitPoints(drawView!!.getPoints(), 3)
                }
                // Still runs after commitRect or commitPoints has called finish, and also runs for
                // any other flag, hiding the buttons and disabling drawing without sending
                // anything.
                submitButton!!.visibility = View.GONE
                cancelButton!!.visibility = View.GONE
                drawView!!.clearPoints()
                drawView!!.invalidate()
                drawView!!.visibility = View.GONE
                drawView!!.setSelectable(false)
            }
            R.id.iv_reset -> {
                when (mode) {
                    3 -> {
                        // Same layout that commitPoints builds: 0, a count of 4, then corner pairs
                        // (0,0), (0,1), (1,0) and (1,1) spanning the whole frame.
                        sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                        drawView!!.clearPoints()
                    }
                    4 -> {
                        // Uses the left, top, right, bottom order of commitRect's mode-4 command,
                        // covering the full frame from 0 to 1.0.
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AudioState.voiceMode = 6
        ResolutionDialog.getInstance(this).release()
        // Removing the render listener before stopping the stream keeps a late surface start from
        // restarting it. onResume installs a new listener.
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        monitor!!.setClickable(true)
        sendCommand("CHECK_ONLINE")
        sendCommand("GetAIMode")
        
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            override fun destroy() {
            }

            override fun render() {
            }

            // The stream starts only once the monitor's surface exists, not directly in onResume.
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onRestart() {
        super.onRestart()
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    override fun onDestroy() {
        popupWindow?.dismiss()
        super.onDestroy()
    }

    // Points are sent normalized to the monitor's size.
    fun commitPoints(list: ArrayList<Point>, flag: Int) {
        // Uses the monitor's measured size, so it must run after layout. Example: on a 1000×500
        // monitor, point (250,100) becomes 0.25,0.2.
        val width = monitor!!.measuredWidth
        val height = monitor!!.measuredHeight
        
        // The payload starts with ",0," and the point count. Three points give
        // ",0,3,x1,y1,x2,y2,x3,y3".
        var builder = StringBuilder(",0," + list.size)
        
        for (point in list) {
            builder.append(",").append(point.x.toFloat() / width).append(",").append(point.y.toFloat() / height)
        }
        
        // A flag of 1 selects the dangerous-area command, and any other value the fence command.
        // The submit path always passes 3.
        if (1 == flag) {
            sendCommand("DANGEROUS_AREA" + builder)
        } else {
            sendCommand("ADD_FENCE_AREA" + builder)
        }
        finish()
    }

    // Rectangle edges are sent normalized to the monitor's size.
    fun commitRect(rectF: RectF) {
        var left: String
        var right: String
        var top: String
        var bottom: String
        
        val width = monitor!!.measuredWidth.toFloat()
        val height = monitor!!.measuredHeight.toFloat()
        left = (rectF.left / width).toString()
        right = (rectF.right / width).toString()
        top = (rectF.top / height).toString()
        bottom = (rectF.bottom / height).toString()
        
        // Mode 2 sends the edges as left, right, top, bottom, but mode 4 sends left, top, right,
        // bottom. Any other mode sends an empty string.
        val command = when (mode) {
            2 -> "UWPJK_RECTANGLE,$left,$right,$top,$bottom"
            4 -> "SET_MOSAIC,$left,$top,$right,$bottom"
            else -> ""
        }
        sendCommand(command)
        finish()
    }

    /**
     * Every command goes to the single device given by Baby2App's productId and deviceName.
     */
    fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }

    /**
     * Puts the monitor back at 1:1 scale with its pivot at the centre; shr 1 halves the size, so a
     * width of 1080 gives a pivot x of 540. Before layout the width is 0, so the pivot is 0.
     */
    fun resetScale() {
        monitor?.scaleX = 1.0f
        monitor?.scaleY = 1.0f
        setPivot(
            ((monitor?.width ?: 0) shr 1).toFloat(),
            ((monitor?.height ?: 0) shr 1).toFloat()
        )
    }

    fun setPivot(x: Float, y: Float) {
        monitor!!.setPivotX(x)
        monitor!!.setPivotY(y)
    }

    /**
     * Drawing is set up on focus gain instead of in onPostInit, so it happens once the window is
     * visible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            initDrawView()
        }
    }
}
