/*
 * Runs a full-screen landscape screen where the user draws a region over the live camera picture
 * and sends it to the device as a text command. The "MODE" extra picks the shape: mode 3 draws a
 * polygon fence, and mode 4 draws a mosaic rectangle. The shared drawView holds the points or
 * rectangle until submit. On submit, pixel coordinates are divided by the monitor's measured size,
 * joined into a comma-separated command and sent through TencentIOT, after which the screen
 * finishes. The stream starts each time the monitor's surface is ready after onResume and stops in
 * onPause, while the command callback stays registered from onPostInit or onRestart until onStop.
 */
package com.bridarex.baby3.activity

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
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.babypro2.view.DrawViewPro
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.blankj.utilcode.util.NetworkUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.WindowFlagUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import audio.AudioState
import androidx.core.content.ContextCompat

class Baby3PaintingFrameActivity: BaseActivity2(), ViewSwitcher.ViewFactory {
    /**
     * Drawing mode from the "MODE" extra. Values 3 and 4 drive drawView.setFlag, the reset command
     * and the instruction popup or default rectangle, while sendRectArea also builds a command for
     * mode 2.
     */
    private var mode = 0

    private var submitButton: ImageView? = null
    private var cancelButton: ImageView? = null
    private var drawView: DrawViewPro? = null
    private var monitor: TencentMonitor? = null
    private var resetButton: ImageView? = null

    /**
     * One callback instance is kept so the same object can be unregistered in onStop and
     * registered again in onRestart.
     */
    private val commandCallback = CommandCallback()
    /**
     * Held so a repeated showDrawInstruction or onDestroy can dismiss the popup already on screen.
     */
    private var instructionWindow: PopupWindow? = null

    override fun getLayoutId(): Int = R.layout.baby3_activity_painting_frame

    override fun onPostInit() {
        super.onPostInit()

        readModeExtra()
        initPage()

        if (!NetworkUtils.isConnected()) {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
        }

        TencentIOT.instance.registerCallback(commandCallback)
    }

    /**
     * ViewSwitcher.ViewFactory hook; each call makes a new plain TextView.
     */
    override fun makeView(): View = TextView(this)

    override fun onLayoutInit() {
        super.onLayoutInit()

        submitButton = findViewById(R.id.iv_tijiao)
        cancelButton = findViewById(R.id.iv_quxiao)
        drawView = findViewById(R.id.pro_myTestView)
        monitor = findViewById(R.id.monitor)
        resetButton = findViewById(R.id.iv_reset)

        setLandscape()
    }

    /**
     * 点击处理
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_quxiao -> {
                // With three or more points the drawing is only wiped, so the user can start over;
                // with fewer, such as two taps, it is wiped and the screen closes.
                if (drawView!!.points.size >= 3) {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                } else {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                    finish()
                }
            }
            R.id.iv_tijiao -> {
                // Submit branches on the view's own flag, which enableDrawing set from mode, not
                // on mode directly.
                if (drawView!!.flag == 4) {//遮挡区域
                    val rectF = drawView!!.rectF
                    if (rectF == null) {
                        ToastUtil.showDefault(
                            this,
                            currentActivity.resources.getString(R.string.baby_dangerous_tips_commit)
                        )
                        return
                    }
                    // sendRectArea calls finish(), but finish only schedules closing, so the code
                    // below still runs and hides the controls.
                    sendRectArea(rectF)
                }

                if (drawView!!.flag == 3) {
                    // A polygon needs at least three vertices; with fewer, a prompt is shown and
                    // drawing stays enabled.
                    if (drawView!!.points.size < 3) {
                        ToastUtil.showDefault(
                            this,
                            currentActivity.resources.getString(R.string.live_view_activity_commit_motion_detection_area_prompt)
                        )
                        return
                    }
                    // areaType 3 is not 1, so sendPolygonArea builds an ADD_FENCE_AREA command.
                    sendPolygonArea(drawView!!.points,3)
                }
                // Hides the controls and turns drawing off after a send, leaving the bare stream
                // until the activity finishes.
                submitButton!!.visibility = View.GONE
                cancelButton!!.visibility = View.GONE

                drawView!!.clearPoints()
                drawView!!.invalidate()
                drawView!!.visibility = View.GONE
                drawView!!.setDrawFlag(false)
            }
            R.id.iv_reset -> {
                // Reset sends the full-frame area at once and, unlike submit, leaves this screen
                // open.
                when (mode) {
                    // The reset values are full-frame areas in the same normalized form: a
                    // four-point fence at (0,0), (0,1), (1,0), (1,1), and a mosaic from (0,0) to
                    // (1.0,1.0).
                    3 -> sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                    4 -> sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AudioState.voiceMode = 6

        ResolutionDialog.getInstance(this).release()

        // The render listener is removed before stopping the stream, so a surface start cannot
        // restart playback while paused; onResume installs a new listener.
        monitor!!.setOnSurfaceRenderListener(null)
        //停止播放
        TencentIOT.instance.stopStream()

        //先把画面关掉
        monitor?.detach()
    }


    override fun onResume() {
        super.onResume()

        Baby3App.setCurrentActivity(this)
        monitor!!.isClickable = true

        // 检查设备是否在线
        sendCommand("CHECK_ONLINE")

        // Both queries go out on every resume, before the stream listener is set.
        sendCommand("GetAIMode")
        monitor!!.setOnSurfaceRenderListener(object : TencentMonitor.OnSurfaceRenderListener {
            // Playback begins only once the monitor reports its surface; render and destroy do
            // nothing.
            override fun start(surface: Surface) {
                //高清流播放
                TencentIOT.instance.startStream(this@Baby3PaintingFrameActivity.monitor, "high", 0, true)
            }

            override fun render() {
            }

            override fun destroy() {
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Paired with registration in onPostInit and onRestart, so the callback is active only
        // between start and stop.
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onRestart() {
        super.onRestart()
        TencentIOT.instance.registerCallback(commandCallback)
    }

    override fun onDestroy() {
        // The popup is dismissed before the activity is torn down.
        instructionWindow?.dismiss()
        super.onDestroy()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus gain, so drawing is re-enabled each time and, in mode 3, the
        // instruction popup can appear again.
        if (hasFocus) {
            enableDrawing()
        }
    }

    private fun showDrawInstruction(imgRes: Int, txtInstruction: Int, txtTitle: Int) {
        // Once this preference is true, the popup is skipped and the controls appear at once;
        // otherwise they stay hidden until the popup's confirm or close handler shows them.
        if (SpUtils.getBoolean(this, "live_view_draw_person_detecting_area_instruction")) {
            submitButton!!.visibility = View.VISIBLE
            cancelButton!!.visibility = View.VISIBLE
            return
        }

        val contentView = View.inflate(this, R.layout.dialog_baby_live_view_draw_shape_instruction, null)

        // Dismisses any earlier popup so repeated focus gains do not stack windows.
        instructionWindow?.dismiss()
        instructionWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            false
        ).apply {
            setBackgroundDrawable(ContextCompat.getDrawable(this@Baby3PaintingFrameActivity, R.drawable.table_shape))
            isOutsideTouchable = false
        }

        val ivInstruction: AppCompatImageView = contentView.findViewById(R.id.iv_instruction)
        val tvTipsTitle = contentView.findViewById<TextView>(R.id.tv_tips_title)
        val tvInstruction = contentView.findViewById<TextView>(R.id.tv_instruction)
        val clContent: ConstraintLayout = contentView.findViewById(R.id.cl_content)
        val ctvNoLongerRemind = contentView.findViewById<CheckedTextView>(R.id.ctv_no_longer_remind)
        val btnConfirm = contentView.findViewById<Button>(R.id.btn_confirm)
        val ivClose = contentView.findViewById<ImageView>(R.id.iv_close)

        // The image is loaded at 500 by 500; the chain does nothing if no request manager is
        // returned.
        GlideProvider.getRequestManager(currentActivity)?.load(imgRes)?.override(500, 500)?.into(ivInstruction)
        tvInstruction.setText(txtInstruction)
        tvTipsTitle.setText(txtTitle)
        ivClose.visibility = View.VISIBLE

        clContent.background = currentActivity.resources.getDrawableForDensity(
            R.drawable.shape_dialog_baby_info_bg, 0, null
        )

        tvTipsTitle.setTextColor(currentActivity.resources.getColor(R.color.color_30,null))
        tvInstruction.setTextColor(currentActivity.resources.getColor(R.color.version_name_text_black,null))
        ctvNoLongerRemind.setTextColor(currentActivity.resources.getColor(R.color.device_tv_no_camera_color,null))
        ctvNoLongerRemind.setOnClickListener { toggleChecked(it) }
        // Confirm and close behave the same: both store the checkbox state, reveal the controls
        // and dismiss the popup.
        btnConfirm.setOnClickListener { onInstructionConfirm(ctvNoLongerRemind,this, it) }
        ivClose.setOnClickListener { onInstructionClose(ctvNoLongerRemind,this, it) }

        instructionWindow!!.showAtLocation(drawView, Gravity.CENTER, 0, 0)
    }

    /**
     *  为绘制画区域做准备
     */
    private fun enableDrawing() {
        // A stored ACCOUNT that is non-empty and parses to a non-zero number blocks drawing with a
        // not-supported toast; a missing, empty or "0" value lets it continue.
        if (SpUtils.getString(currentActivity, "ACCOUNT") != null && SpUtils.getString(currentActivity, "ACCOUNT").length > 0
            && SpUtils.getString(currentActivity, "ACCOUNT").toInt() != 0
        ) {
            ToastUtil.showDefault(
                currentActivity,
                currentActivity.resources.getString(R.string.not_support)
            )
            return
        }
        drawView!!.visibility = View.VISIBLE

        drawView!!.setFlag(mode)
        drawView!!.setDrawFlag(true)
        drawView!!.invalidate()

        if (mode == 3) {
            showDrawInstruction(R.drawable.live_view_dialog_draw_fence_area, R.string.baby_fence_tips, R.string.baby_fence);
        } else if (mode == 4) {
            // Mode 4 starts with a 600 by 600 square centred on the screen. For a 2340 by 1080
            // screen, that is left 870, top 240, right 1470, bottom 840.
            val left = ScreenUtils.getScreenWidth(this) / 2f - 300f
            val right = ScreenUtils.getScreenWidth(this) / 2f + 300f
            val top = ScreenUtils.getScreenHeight(this) / 2f - 300f
            val bottom = ScreenUtils.getScreenHeight(this) / 2f + 300f
            drawView!!.setUnTrackedRectF(RectF(left, top, right, bottom))
        }
    }

    /*
     * 顶部设置保持屏幕常亮
     * 全屏显示
     *  */
    private fun initPage() {
        // Resets scale to 1 and places the pivot at the monitor's centre.
        resetMonitorTransform()

        // The extra window flag is added only when isFullScreen is true; keep-screen-on and
        // fullscreen are set in every case.
        if (isFullScreen()) WindowFlagUtils.addWindowExtraFlags(this, 1280)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)


        // All three buttons route to this activity's onClick.
        submitButton!!.setOnClickListener(this)
        cancelButton!!.setOnClickListener(this)
        resetButton!!.setOnClickListener(this)
    }

    private fun sendCommand(command: String) {
        // Every command goes to Baby3App's current productId and deviceName.
        TencentIOT.instance.sendCmdSync(Baby3App.productId, Baby3App.deviceName, command, 0)
    }

    /**
     * 获取参数
     */
    private fun readModeExtra() {
        intent?.extras?.let {
            // getInt returns 0 when the key is missing, which matches neither drawing mode.
            mode = it.getInt("MODE")
        }
    }

    /**
     * 发送多边形区域
     */
    fun sendPolygonArea(points: ArrayList<Point>, areaType: Int) {
        // The measured monitor size turns touch pixels into fractions. For example, on a 1000 by
        // 500 monitor, the point (250, 100) becomes 0.25,0.2.
        val width = monitor!!.measuredWidth
        val height = monitor!!.measuredHeight
        // The postfix starts with a literal 0 and the vertex count, so three points give
        // ",0,3,x1,y1,x2,y2,x3,y3".
        val postfix = StringBuilder(",${0},${points.size}")
        val iterator = points.iterator()
        while (iterator.hasNext()) {
            val point = iterator.next()
            postfix.append(",${point.x.toFloat() / width},${point.y.toFloat() / height}")
        }
        // Only areaType 1 selects DANGEROUS_AREA; any other value sends ADD_FENCE_AREA.
        if (1 == areaType) {
            sendCommand("DANGEROUS_AREA$postfix")
        } else {
            sendCommand("ADD_FENCE_AREA$postfix")
        }
        finish()
    }

    /**
     * 发送矩形区域
     */
    fun sendRectArea(rectF: RectF) {
        val width = monitor!!.measuredWidth
        val height = monitor!!.measuredHeight
        val left = (rectF.left / width.toFloat()).toString()
        val right = (rectF.right / width.toFloat()).toString()
        val top = (rectF.top / height.toFloat()).toString()
        val bottom = (rectF.bottom / height.toFloat()).toString()

        // The two commands order the edges differently. For a rect of left 200, top 100, right
        // 600, bottom 400 on a 1000 by 500 monitor, mode 2 sends "0.2,0.6,0.2,0.8" while mode 4
        // sends "0.2,0.2,0.6,0.8".
        val command: String =
            if (mode == 2) "UWPJK_RECTANGLE,$left,$right,$top,$bottom"
            else if (mode == 4) "SET_MOSAIC,$left,$top,$right,$bottom"
            else ""
        sendCommand(command)
        finish()
    }

    /**
     * Only commandRequest acts: a JSON request string is passed to Baby3App.updateDeviceData, and
     * every other input and callback is ignored.
     */
    private class CommandCallback: TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {

        }

        override fun onInfoSEI(info: String?) {

        }

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {

        }
    }


    /**
     * Flips the checkbox by hand; its state is read only when the popup is confirmed or closed.
     */
    private fun toggleChecked(v: View) {
        (v as CheckedTextView).apply { isChecked = !isChecked }
    }

    private fun onInstructionConfirm(ctvNoLongerRemind: CheckedTextView,activity: Baby3PaintingFrameActivity, view: View?) {
        // Stores the checkbox state as it stands, so leaving it unchecked saves false and the
        // popup shows again next time.
        SpUtils.putBoolean(activity, "live_view_draw_person_detecting_area_instruction", ctvNoLongerRemind.isChecked)
        activity.submitButton!!.visibility = View.VISIBLE
        activity.cancelButton!!.visibility = View.VISIBLE
        activity.instructionWindow!!.dismiss()
    }

    /**
     * Same steps as onInstructionConfirm; the view argument is not used.
     */
    private fun onInstructionClose(ctvNoLongerRemind: CheckedTextView,activity: Baby3PaintingFrameActivity, view: View?) {
        SpUtils.putBoolean(activity, "live_view_draw_person_detecting_area_instruction", ctvNoLongerRemind.isChecked)
        activity.submitButton!!.visibility = View.VISIBLE
        activity.cancelButton!!.visibility = View.VISIBLE
        activity.instructionWindow!!.dismiss()
    }

    /**
     * Sets the pivot that later scale changes on the monitor are centred on.
     */
    fun setMonitorPivot(px: Float, py: Float) {
        monitor!!.pivotX = px
        monitor!!.pivotY = py
    }

    fun resetMonitorTransform() {
        monitor?.scaleX = 1f
        monitor?.scaleY = 1f
        // The pivot is half the current width and height, found by shifting right one bit; 1920 by
        // 1080 gives 960, 540, and a view not yet laid out gives 0, 0.
        setMonitorPivot(
            (if (monitor?.width != null) monitor?.width!!.shr(
                1
            ) else 0).toFloat(),
            (if (monitor?.height != null) monitor?.height!!.shr(
            1
            ) else 0).toFloat()
        )
    }
}
