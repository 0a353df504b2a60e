/*
 * Shows which of four AI modes the device is in, and opens a settings screen for each mode. On
 * resume the fragment registers a command callback and then asks the device for its mode. Any JSON
 * command that arrives is stored in the app-wide device data, and message 99 is posted to a
 * main-looper handler, which redraws the mode icons and checkboxes from that shared data. Pausing
 * unregisters the callback and destroying the view drops queued messages, so replies are only
 * taken in while resumed. initView must run before any redraw, because the redraw reads the views
 * it looks up.
 */
package com.bridarex.baby2new.fragment

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewSettingAloneActivity
import com.bridarex.baby2new.activity.Baby2NewSettingLearningActivity
import com.bridarex.baby2new.activity.Baby2NewSettingParlorActivity
import com.bridarex.baby2new.activity.Baby2NewSettingSleepActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT

class AiModeSettingFragment : BaseFragment<BaseActivity2>() {
    /**
     * View fields stay null until initView looks them up. The mode icons are dereferenced with !!
     * in updateModeViews, so a missing id throws there; handleMessage catches and prints that
     * exception.
     */
    var sleepLayout: CardView? = null
    var parlorLayout: CardView? = null
    var learningLayout: CardView? = null
    var aloneLayout: CardView? = null
    var sleepModeState: AppCompatImageView? = null
    var parlorModeState: AppCompatImageView? = null
    var learningModeState: AppCompatImageView? = null
    var aloneModeState: AppCompatImageView? = null
    /**
     * Only three checkboxes exist: learning mode (2) has an icon but no checkbox.
     */
    var sleepCheckedState: CheckBox? = null
    var parlorCheckedState: CheckBox? = null
    var aloneCheckedState: CheckBox? = null
    var aiSettingTips: TextView? = null
    var deviceId: String? = null

    /**
     * Only commandRequest acts; the SEI, message and AV hooks ignore their data.
     */
    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(base64Data: String?) {

        }

        override fun commandRequest(id: String, jsonString: String) {
            // Non-JSON payloads are dropped without a redraw. Every JSON command triggers one, not
            // only replies to GetAIMode.
            if (JsonUtil.isJsonString(jsonString)){

                Baby2NewApp.updateDeviceData(jsonString)
                // The callback's thread is not fixed here, so view work is handed to the
                // main-looper handler instead of being done inline.
                handler.sendEmptyMessage(99)
            }

        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {

        }

    }

    val handlerCallback = Handler.Callback { message -> handleMessage(message) }
    /**
     * Bound to the main looper so updateModeViews always touches views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper(), handlerCallback)


    /**
     * Only message 99 is handled. Returning false lets Handler run its own handleMessage as well.
     */
    private fun handleMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            try {
                updateModeViews()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    override fun initView() {
        super.initView()
        sleepLayout = findViewById(R.id.sleepLayout) as CardView?
        parlorLayout = findViewById(R.id.parlorLayout) as CardView?
        learningLayout = findViewById(R.id.learningLayout) as CardView?
        aloneLayout = findViewById(R.id.aloneLayout) as CardView?
        sleepModeState = findViewById(R.id.sleepModeState) as AppCompatImageView?
        parlorModeState = findViewById(R.id.parlorModeState) as AppCompatImageView?
        learningModeState = findViewById(R.id.learningModeState) as AppCompatImageView?
        aloneModeState = findViewById(R.id.aloneModeState) as AppCompatImageView?
        sleepCheckedState = findViewById(R.id.sleepCheckedState) as CheckBox?
        parlorCheckedState = findViewById(R.id.parlorCheckedState) as CheckBox?
        aloneCheckedState = findViewById(R.id.aloneCheckedState) as CheckBox?
        aiSettingTips = findViewById(R.id.aiSettingTips) as TextView?
        bindClickListeners()
    }

    /**
     * Each card opens its mode's settings screen, and the tips text opens the AI tips screen. The
     * view argument passed to each opener is not used.
     */
    private fun bindClickListeners() {
        sleepLayout?.setOnClickListener { v -> openSleepSetting(v) }
        parlorLayout?.setOnClickListener { v -> openParlorSetting(v) }
        learningLayout?.setOnClickListener { v -> openLearningSetting(v) }
        aloneLayout?.setOnClickListener { v -> openAloneSetting(v) }
        aiSettingTips?.setOnClickListener { v -> openAiSettingTips(v) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears pending 99 messages so no redraw runs against views after they are destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means replies arriving while paused are neither stored nor drawn
        // until the next resume re-requests the mode.
        TencentIOT.instance.unregisterCallback(this.commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // The callback is registered before initData sends GetAIMode, so the reply cannot arrive
        // before a listener exists.
        TencentIOT.instance.registerCallback(this.commandCallback)
        // Calling initData on every resume refreshes the mode whenever the user returns, for
        // example from one of the mode settings screens.
        initData()
    }

    override fun getLayoutId() = R.layout.baby2new_fragment_smart_setting

    override fun initData() {
        super.initData()
        deviceId = Baby2NewApp.deviceId
        requestAiMode()
    }

    private fun openSleepSetting(view: View) {
        openActivity(Baby2NewSettingSleepActivity::class.java)
    }

    private fun openParlorSetting(view: View) {
        openActivity(Baby2NewSettingParlorActivity::class.java)
    }

    private fun openLearningSetting(view: View) {
        openActivity(Baby2NewSettingLearningActivity::class.java)
    }

    private fun openAloneSetting(view: View) {
        openActivity(Baby2NewSettingAloneActivity::class.java)
    }

    private fun openAiSettingTips(view: View) {
        openActivity(BabyTencentAiSettingTipsActivity::class.java)
    }

    private fun openActivity(activityClass: Class<*>) {
        ActivityNavigator.startActivity(activity, activityClass, null)
    }

    /**
     * Always true, so requestAiMode currently sends on every call.
     */
    private fun isAiSettingEnabled(): Boolean {
        return true
    }

    /**
     * The request only starts the exchange; the result comes back asynchronously through
     * commandCallback.commandRequest, not from this call.
     */
    private fun requestAiMode() {
        if (!isAiSettingEnabled()) return
        TencentIOT.instance.sendCmdSync(
            Baby2NewApp.productId, Baby2NewApp.deviceName,
            "GetAIMode", 0
        )

    }

    private fun updateModeViews() {
        //mode:0(休眠模式) 1(起居模式) 2(学习模式) 3(独自班)
        val baby2NewData: Baby2NewData = Baby2NewApp.data ?: return

        // Defaults to 0, so a curAIMode that cannot be parsed is shown as mode 0 after the stack
        // trace is printed.
        var mode = 0
        try {
            mode = baby2NewData.curAIMode.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        // At most one checkbox ends up checked. For mode 2 all three are cleared, and learning is
        // marked only by its icon.
        sleepCheckedState?.isChecked = (mode == 0)
        parlorCheckedState?.isChecked = (mode == 1)
        aloneCheckedState?.isChecked = (mode == 3)
        // Each branch sets all four icons, one "using" and three "unused". A value outside 0–3,
        // such as 5, clears the checkboxes but leaves the icons as they were.
        when (mode) {
            0 -> {
                // A density of 0 makes getDrawableForDensity use the current configuration's
                // density, which is the same as getDrawable with a null theme.
                sleepModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_using, 0, null)
                parlorModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }
            1 -> {
                sleepModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_using, 0, null)
                learningModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }
            2 -> {
                sleepModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_using, 0, null)
                aloneModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }
            3 -> {
                sleepModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_using, 0, null)
            }
        }
    }
}
