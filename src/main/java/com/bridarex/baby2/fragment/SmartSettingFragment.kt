/*
 * Shows four AI-mode cards for the device and highlights the one that is active. On resume the
 * fragment registers a TencentIOT command callback and sends a "GetAIMode" request. When a JSON
 * command string arrives, it is stored through Baby2App.updateDeviceData, and message 99 is posted
 * to a main-looper handler. That handler calls refreshModeViews, which reads
 * Baby2App.data.curAIMode and sets the checkbox states and card backgrounds. The callback is only
 * registered between onResume and onPause, and tapping a card or the tips text opens the matching
 * settings activity.
 */
package com.bridarex.baby2.fragment

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2SettingAloneActivity
import com.bridarex.baby2.activity.Baby2SettingLearningActivity
import com.bridarex.baby2.activity.Baby2SettingParlorActivity
import com.bridarex.baby2.activity.Baby2SettingSleepActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT

class SmartSettingFragment : BaseFragment<BaseActivity2>() {

    private var sleepCard: CardView? = null
    private var parlorCard: CardView? = null
    private var learningCard: CardView? = null
    private var aloneCard: CardView? = null

    private var sleepModeImage: AppCompatImageView? = null
    private var parlorModeImage: AppCompatImageView? = null
    private var learningModeImage: AppCompatImageView? = null
    private var aloneModeImage: AppCompatImageView? = null

    private var sleepCheckBox: CheckBox? = null
    private var parlorCheckBox: CheckBox? = null
    private var aloneCheckBox: CheckBox? = null

    private var aiSettingTipsView: TextView? = null
    /**
     * Refreshed from Baby2App.deviceId each time initData runs.
     */
    private var deviceId: String? = null

    /**
     * Handed to TencentIOT while the fragment is resumed; only commandRequest does any work, and
     * the other three callbacks are empty.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped without touching the stored device data or
            // the UI.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                // The refresh goes through the handler so the view updates run on the main looper,
                // whichever thread delivered the command; 99 is the only code that handlerCallback
                // acts on.
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(src: String?) {}
    }

    /**
     * Any exception from refreshModeViews, including a NullPointerException from its !! view
     * accesses, is caught and printed here rather than escaping the message dispatch.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            99 -> {
                try {
                    refreshModeViews()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Returning false lets the Handler's own handleMessage run next, and the plain Handler
        // below keeps the default, which does nothing.
        false
    }

    /**
     * Built on the main looper, so messages sent from commandCallback are always handled on the
     * main thread; it is only read once a command arrives, after construction.
     */
    private val handler: android.os.Handler =
        android.os.Handler(Looper.getMainLooper(), handlerCallback)

    override fun getLayoutId() = R.layout.baby2_fragment_smart_setting

    private fun isEnabled(): Boolean {
        return true
    }

    /**
     * 获取AI智能模式设置
     */
    fun requireAiModeInfo() {
        // isEnabled always returns true, so this guard never stops the request.
        if (!isEnabled()) return

        // No result is used here; the screen changes only once commandCallback.commandRequest
        // later receives a JSON string.
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            "GetAIMode",
            0
        )
    }


    override fun initViews() {
        super.initViews()
        sleepCard = findViewById(R.id.sleepLayout)
        parlorCard = findViewById(R.id.parlorLayout)
        learningCard = findViewById(R.id.learningLayout)
        aloneCard = findViewById(R.id.aloneLayout)

        sleepModeImage = findViewById(R.id.sleepModeState)
        parlorModeImage = findViewById(R.id.parlorModeState)
        learningModeImage = findViewById(R.id.learningModeState)
        aloneModeImage = findViewById(R.id.aloneModeState)

        sleepCheckBox = findViewById(R.id.sleepCheckedState)
        parlorCheckBox = findViewById(R.id.parlorCheckedState)
        aloneCheckBox = findViewById(R.id.aloneCheckedState)

        aiSettingTipsView = findViewById(R.id.aiSettingTips)

        // Runs last because the listeners are attached through the nullable fields filled in
        // above.
        bindClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Registered before initData, so the callback is already in place when requireAiModeInfo
        // sends GetAIMode.
        TencentIOT.getInstance().registerCallback(commandCallback)

        initData()
    }

    /**
     * Drops any queued refresh message so refreshModeViews does not run after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun initData() {
        super.initData()
        deviceId = Baby2App.deviceId

        requireAiModeInfo()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so commands that arrive while paused neither
        // update Baby2App data nor queue refreshes.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    private fun bindClickListeners() {
        sleepCard?.setOnClickListener { openSleepSettings(it) }
        parlorCard?.setOnClickListener { openParlorSettings(it) }
        learningCard?.setOnClickListener { openLearningSettings(it) }
        aloneCard?.setOnClickListener { openAloneSettings(it) }
        aiSettingTipsView?.setOnClickListener { openAiSettingTips(it) }
    }

    private fun openSleepSettings(view: View) {
        openActivity(Baby2SettingSleepActivity::class.java)
    }

    private fun openParlorSettings(view: View) {
        openActivity(Baby2SettingParlorActivity::class.java)
    }

    private fun openLearningSettings(view: View) {
        openActivity(Baby2SettingLearningActivity::class.java)
    }

    private fun openAloneSettings(view: View) {
        openActivity(Baby2SettingAloneActivity::class.java)
    }

    private fun openAiSettingTips(view: View) {
        openActivity(BabyTencentAiSettingTipsActivity::class.java)
    }

    /**
     * Every card and the tips text route here with a different activity class, passing the host
     * activity and null as the third argument.
     */
    private fun openActivity(cls: Class<*>) {
        ActivityNavigator.start(activity, cls, null)
    }


    /**
     * 更新界面显示模式选择状态
     */
    private fun refreshModeViews() {
        // Without stored device data nothing changes, and the checkboxes and images keep their
        // previous state.
        val info = Baby2App.data ?: return

        // Stays 0 when curAIMode is not a valid integer, so a value such as "abc" shows sleep mode
        // as active.
        var mode = 0
        try {
            mode = info.curAIMode.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // Only sleep, parlor and alone have checkboxes, so mode 2, or any value outside 0 to 3,
        // leaves all three unchecked.
        sleepCheckBox?.isChecked = (mode == 0)
        parlorCheckBox?.isChecked = (mode == 1)
        aloneCheckBox?.isChecked = (mode == 3)
        // Each branch gives exactly one card image its "using" drawable and the other three their
        // "unused" ones; a mode outside 0 to 3 matches no branch, so mode 5, for example, leaves
        // the previous backgrounds in place.
        when (mode) {
            0 -> {
                // Bitmap.DENSITY_NONE is 0, which getDrawableForDensity treats as the current
                // configuration's density; the null theme means no theme is applied.
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_sleep_mode_using,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_parlor_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                learningModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_learning_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_alone_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
            }

            // Mode 1 marks parlor as in use.
            1 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_sleep_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_parlor_mode_using,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                learningModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_learning_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_alone_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
            }

            // Mode 2 marks learning as in use, even though learning has no checkbox to match.
            2 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_sleep_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_parlor_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                learningModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_learning_mode_using,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_alone_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
            }

            // Mode 3 marks alone as in use.
            3 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_sleep_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_parlor_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                learningModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_learning_mode_unused,
                        Bitmap.DENSITY_NONE,
                        null
                    )
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(
                        R.drawable.baby2_alone_mode_using,
                        Bitmap.DENSITY_NONE,
                        null
                    )
            }

        }
    }
}
