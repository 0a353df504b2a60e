package com.bridarex.baby2new.activity

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.RectF
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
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

class Baby2NewPaintingFrameActivity : BaseActivity2(), ViewSwitcher.ViewFactory {


    private var monitorView: TencentMonitor? = null
    private var submitView: ImageView? = null
    private var cancelView: ImageView? = null
    private var drawView: DrawViewPro? = null
    private var instructionPopup: PopupWindow? = null
    private var resetView: ImageView? = null
    // 2: Rechteck, 3: Zaunbereich (Polygon), 4: Mosaikbereich
    private var mode = 0
    private val commandCallback = CommandCallback()


    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_painting_frame
    }

    override fun onPostInit() {
        super.onPostInit()
        readIntentMode()
        setupLayout()

        if (!NetworkUtils.isConnected()) {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.no_net))
        }
        // This registration happens once per creation, while onStop unregisters the callback.
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    private fun setupScreen() {
        if (isFullScreen()) {
            WindowFlagUtils.addWindowExtraFlags(this, 1280)
        }

    }


    override fun onLayoutInit() {
        super.onLayoutInit()
        submitView = findViewById(R.id.iv_tijiao)
        cancelView = findViewById(R.id.iv_quxiao)
        drawView = findViewById(R.id.pro_myTestView)
        monitorView = findViewById(R.id.monitor)
        resetView = findViewById(R.id.iv_reset)
        setLandscape()
    }

    /**
     * This is the view factory for a ViewSwitcher and supplies a plain TextView.
     */
    override fun makeView(): View {
        return TextView(this)
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_tijiao -> {
                // flag is set from mode in initDrawMode, so only modes 3 and 4 send anything here.
                // A polygon needs at least three points to enclose an area.
                if (drawView!!.flag == 4) {
                    val rectF = drawView!!.rectF
                    if (rectF == null) {
                        ToastUtil.showDefault(
                            this,
                            currentActivity.resources.getString(R.string.baby_dangerous_tips_commit)
                        )
                        return
                    }
                    sendRectArea(rectF)
                }
                if (drawView!!.flag == 3) {
                    if (drawView!!.points.size < 3) {
                        ToastUtil.showDefault(
                            this,
                          currentActivity.resources.getString(R.string.live_view_activity_commit_motion_detection_area_prompt)
                        )
                        return
                    }
                    sendPolygonArea(
                        drawView!!.points,
                        3
                    )
                }
                // These lines still run after a send has called finish, and they also run when
                // flag matched neither branch.
                submitView!!.visibility = View.GONE
                cancelView!!.visibility = View.GONE
                drawView!!.clearPoints()
                drawView!!.invalidate()
                drawView!!.visibility = View.GONE
                drawView!!.setDrawFlag(false)
            }
            R.id.iv_reset -> {
                when (mode) {
                    3 -> {
                        // This follows the layout built by sendPolygonArea, with four points at
                        // the corners of the full frame in fractional units, so the fence covers
                        // the whole picture.
                        sendCommand("ADD_FENCE_AREA,0,4,0,0,0,1,1,0,1,1")
                        drawView!!.clearPoints()
                    }
                    4 -> {
                        // Left,top,right,bottom of 0,0,1,1 spans the whole frame in the mosaic
                        // edge order.
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                    }
                }
            }
            R.id.iv_quxiao -> {
                // With a complete polygon, the first cancel only clears it. With fewer than three
                // points, cancel clears and leaves the screen.
                if (drawView!!.points.size >= 3) {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                } else {
                    drawView!!.clearPoints()
                    drawView!!.invalidate()
                    finish()
                }
            }
            else -> {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AudioState.voiceMode = 6
        ResolutionDialog.getInstance(this).release()
        // The listener is cleared before the stream stops and the view detaches, so a late surface
        // start cannot restart the stream.
        monitorView!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        monitorView?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        monitorView!!.isClickable = true
        sendCommand("CHECK_ONLINE")
        sendCommand("GetAIMode")
        // The stream is started from the surface callback because it needs a live surface. The
        // listener is registered again on each resume because onPause clears it.
        monitorView!!.setOnSurfaceRenderListener(object :
            TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitorView, "high", 0, true)
            }

            override fun render() {

            }

            override fun destroy() {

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
        instructionPopup?.dismiss()
        super.onDestroy()
    }

    /**
     * This runs on every focus gain, not just once, so the draw state and rectangle are reset and
     * the instruction check repeats each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            initDrawMode()
        }
    }
    // Setzt die Drawing-Ansicht (drawView) basierend auf dem Modus (mode).
    private fun initDrawMode() {
        // ACCOUNT must be empty, missing or numeric zero for drawing to start. A non-numeric value
        // makes parseInt throw.
        if (SpUtils.getString(currentActivity, "ACCOUNT") != null && SpUtils.getString(currentActivity, "ACCOUNT").length > 0 && Integer.parseInt(SpUtils.getString(currentActivity, "ACCOUNT")) != 0) {
            ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.not_support))
            return
        }
        drawView!!.visibility = View.VISIBLE
        drawView!!.flag = mode
        drawView!!.setDrawFlag(true)
        drawView!!.invalidate()

        when (mode) {
            // 使用 showDrawInstruction zum Anzeigen eines Anleitungs-Popup-Fensters.
            3 -> showDrawInstruction(
                R.drawable.live_view_dialog_draw_fence_area,
                R.string.baby_fence_tips, R.string.baby_fence
            )
            4 -> {
                // This seeds a 600x600 square centred on the screen rather than on the monitor. On
                // a 2340x1080 screen it gives left 870, top 240, right 1470 and bottom 840.
                val w = 300f
                val rectF = RectF(
                    ScreenUtils.getScreenWidth(this) / 2.0f - w,
                    ScreenUtils.getScreenHeight(this) / 2.0f - w,
                    ScreenUtils.getScreenWidth(this) / 2.0f + w,
                    ScreenUtils.getScreenHeight(this) / 2.0f + w
                )
                drawView!!.setUnTrackedRectF(rectF)
            }
        }
    }

    // Private Methode zum Anzeigen des Anleitungs-Popup-Fensters.
    @SuppressLint("RestrictedApi")
    private fun showDrawInstruction(@DrawableRes rid: Int, @StringRes insId: Int, @StringRes titleId: Int) {
        // When this flag is true the popup is skipped and the submit and cancel buttons appear
        // immediately. Otherwise they stay hidden until the popup is confirmed or closed.
        if (SpUtils.getBoolean(this, "live_view_draw_person_detecting_area_instruction")) {
            submitView!!.visibility = View.VISIBLE
            cancelView!!.visibility = View.VISIBLE
        } else {
            val view = View.inflate(
                this,
                R.layout.dialog_baby_live_view_draw_shape_instruction,
                null
            )
            instructionPopup?.dismiss()
            val popupWindow =
                PopupWindow(view, -1, -1, false).also { instructionPopup = it }
            popupWindow.setBackgroundDrawable(
                ContextCompat.getDrawable(this, R.drawable.table_shape)
            )
            instructionPopup!!.isOutsideTouchable = false
            val imageViewInstruction = view.findViewById<AppCompatImageView>(R.id.iv_instruction)
            val textViewTitle = view.findViewById<TextView>(R.id.tv_tips_title)
            val textViewInstruction = view.findViewById<TextView>(R.id.tv_instruction)
            val clCoinInfo = view.findViewById<ConstraintLayout>(R.id.cl_content)
            val ctvNoRemind = view.findViewById<CheckedTextView>(R.id.ctv_no_longer_remind)
            val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
            val ivClose = view.findViewById<ImageView>(R.id.iv_close)
            GlideProvider.getRequestManager(currentActivity)?.load(rid)?.override(500, 500)?.into(imageViewInstruction)
            textViewInstruction.setText(insId)
            textViewTitle.setText(titleId)
            ivClose.visibility = View.VISIBLE
            clCoinInfo.background = currentActivity.resources.getDrawableForDensity(
                R.drawable.shape_dialog_baby_info_bg,
                0, null
            )
            textViewTitle.setTextColor(currentActivity.resources.getColor(R.color.color_30, null))
            textViewInstruction.setTextColor(
                currentActivity.resources.getColor(
                    R.color.version_name_text_black,
                    null
                )
            )
            ctvNoRemind.setTextColor(
                currentActivity.resources.getColor(
                    R.color.device_tv_no_camera_color,
                    null
                )
            )
            ctvNoRemind.setOnClickListener { toggleChecked(it) }
            btnConfirm.setOnClickListener { confirmInstruction(ctvNoRemind, this, it) }
            ivClose.setOnClickListener { dismissInstruction(ctvNoRemind, this, it) }
            instructionPopup!!.showAtLocation(drawView, 17, 0, 0)
        }
    }

    private fun setupLayout() {
        resetMonitorScale()
        setupScreen()
        setupWindowAndClicks()
    }

    private fun readIntentMode() {
        // Without extras, or without the MODE key, mode stays 0 and no shape or instruction is set
        // up.
        val extras = intent?.extras ?: return
        mode = extras.getInt("MODE")
    }

    // Private Methode zum Initialisieren von View-Komponenten und Klickhandlern.
    private fun setupWindowAndClicks() {
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        submitView!!.setOnClickListener(this)
        cancelView!!.setOnClickListener(this)
        resetView!!.setOnClickListener(this)
    }

    // Leitet gültige Befehle vom Gerät an Baby2NewApp weiter.
    private class CommandCallback : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
            }
        }

        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, channel: Int) {}
        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, channel: Int) {}
        override fun onInfoSEI(seiInfo: String?) {}
    }


    /**
     * Each point is sent as a fraction of the measured monitor size, so the device gets
     * resolution-free coordinates: a point at (540, 360) on a 1080x720 view becomes 0.5,0.5. The
     * command reads NAME,0,count,x1,y1,..., and type 1 selects DANGEROUS_AREA while any other type
     * selects ADD_FENCE_AREA. This method finishes the activity after sending.
     */
    fun sendPolygonArea(points: ArrayList<Point>, type: Int) {
        val width = monitorView!!.measuredWidth
        val height = monitorView!!.measuredHeight
        val stringBuilder = StringBuilder()
        stringBuilder.append(",0,")
        stringBuilder.append(points.size)
        val it = points.iterator()
        while (it.hasNext()) {
            val next = it.next()
            stringBuilder.append(",")
            stringBuilder.append(next.x.toFloat() / width)
            stringBuilder.append(",")
            stringBuilder.append(next.y.toFloat() / height)
        }
        val sb2 = StringBuilder()
        sb2.append((if (1 == type) "DANGEROUS_AREA" else "ADD_FENCE_AREA") + stringBuilder.toString())
        sendCommand(sb2.toString())
        finish()
    }

    fun sendRectArea(rectF: RectF) {
        val width = monitorView!!.measuredWidth
        val height = monitorView!!.measuredHeight
        val left = (rectF.left / width).toString()
        val right = (rectF.right / width).toString()
        val top = (rectF.top / height).toString()
        val bottom = (rectF.bottom / height).toString()
        // The two commands order the edges differently: the rectangle command is
        // left,right,top,bottom, and the mosaic command is left,top,right,bottom. Any other mode
        // sends an empty command. Example: a left edge of 240 on a 1080-wide view is sent as
        // 0.2222222.
        val str: String = when (mode) {
            2 -> "UWPJK_RECTANGLE,$left,$right,$top,$bottom"
            4 -> "SET_MOSAIC,$left,$top,$right,$bottom"
            else -> ""
        }
        sendCommand(str)
        finish()
    }

    /**
     * All device commands go through this synchronous send, addressed by the app's product ID and
     * device name.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            command, 0)
    }

    fun resetMonitorScale() {
        monitorView?.scaleX = 1.0f
        monitorView?.scaleY = 1.0f

        // Before layout the width and height are 0, which puts the pivot at the origin. Once laid
        // out, the pivot is the centre, so a 1080-wide view gives 540.
        setMonitorPivot(((monitorView?.width ?: 0) shr 1).toFloat(), ((monitorView?.height ?: 0) shr 1).toFloat())
    }

    fun setMonitorPivot(x: Float, y: Float) {
        monitorView!!.pivotX = x
        monitorView!!.pivotY = y
    }

    companion object {
        private fun toggleChecked(v: View) {
            val checkedTextView = v as CheckedTextView
            checkedTextView.isChecked = !checkedTextView.isChecked
        }

        // Methode zum Bestätigen des Anleitungs-Popup-Fensters.
        private fun confirmInstruction(
            ctvNoRemind: CheckedTextView,
            activity: Baby2NewPaintingFrameActivity,
            v: View
        ) {
            // The checkbox state is saved on confirm as well as on close, so either exit can
            // switch the popup off for later visits.
            SpUtils.putBoolean(
                activity,
                "live_view_draw_person_detecting_area_instruction",
                ctvNoRemind.isChecked
            )
            activity.submitView!!.visibility = View.VISIBLE
            activity.cancelView!!.visibility = View.VISIBLE
            activity.instructionPopup!!.dismiss()
        }

        // Methode zum Abbrechen des Anleitungs-Popup-Fensters.
        private fun dismissInstruction(
            ctvNoRemind: CheckedTextView,
            activity: Baby2NewPaintingFrameActivity,
            v: View
        ) {
            SpUtils.putBoolean(
                activity,
                "live_view_draw_person_detecting_area_instruction",
                ctvNoRemind.isChecked
            )
            activity.submitView!!.visibility = View.VISIBLE
            activity.cancelView!!.visibility = View.VISIBLE
            activity.instructionPopup!!.dismiss()
        }
    }
}
