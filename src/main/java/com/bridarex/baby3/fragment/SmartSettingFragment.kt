/*
 * Shows the device's AI mode cards (sleep, parlor, learning, alone) and highlights the one
 * currently active. On resume it registers a TencentIOT command callback and sends "GetAIMode".
 * When a JSON command arrives, the callback stores it through Baby3App.updateDeviceData and posts
 * message 99 to a main-looper handler. That handler redraws the mode icons and checkboxes from
 * Baby3App.data. The callback is unregistered on pause, and pending messages are dropped on
 * detach; tapping a card or the tips text opens the matching settings activity.
 */
package com.bridarex.baby3.fragment

import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3SettingAloneActivity
import com.bridarex.baby3.activity.Baby3SettingLearningActivity
import com.bridarex.baby3.activity.Baby3SettingParlorActivity
import com.bridarex.baby3.activity.Baby3SettingSleepActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT

class SmartSettingFragment : BaseFragment<BaseActivity2>() {

    private var sleepLayout: CardView? = null
    private var parlorLayout: CardView? = null
    private var learningLayout: CardView? = null
    private var aloneLayout: CardView? = null
    private var sleepModeState: AppCompatImageView? = null
    private var parlorModeState: AppCompatImageView? = null
    private var learningModeState: AppCompatImageView? = null
    private var aloneModeState: AppCompatImageView? = null
    private var sleepCheckedState: CheckBox? = null
    private var parlorCheckedState: CheckBox? = null
    private var aloneCheckedState: CheckBox? = null
    private var aiSettingTips: TextView? = null
    private lateinit var deviceId: String

    /**
     * Only commandRequest acts, and only on JSON payloads, so a non-JSON string never reaches
     * Baby3App.updateDeviceData or triggers a redraw.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, channel: Int) = Unit

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                // The redraw is posted to the main-looper handler, so refreshModeUi runs on the
                // main thread whichever thread delivered the command.
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, channel: Int) = Unit
        override fun onInfoSEI(info: String?) = Unit
    }

    /**
     * Only what == 99 triggers a redraw. Any exception from refreshModeUi, such as a !! on a view
     * the layout lacks, is caught and printed instead of propagating. Returning false lets the
     * Handler's own handleMessage still run.
     */
    private val msgCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            try {
                refreshModeUi()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        false
    }

    /**
     * Property initializers run top to bottom, so msgCallback exists before this Handler is built;
     * commandCallback uses handler only inside a method body, so declaring it earlier is fine.
     */
    private val handler = Handler(Looper.getMainLooper(), msgCallback)

    private fun isSupported(): Boolean {
        return true
    }

    /**
     * The return value of sendCmdSync is not used here; the shown mode changes only when
     * commandRequest later delivers JSON.
     */
    private fun requestAiMode() {
        if (!isSupported()) return
        TencentIOT.instance.sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            "GetAIMode",
            0
        )
    }

    private fun bindClickListeners() {
        sleepLayout?.setOnClickListener { openSettingPage(Baby3SettingSleepActivity::class.java) }
        parlorLayout?.setOnClickListener { openSettingPage(Baby3SettingParlorActivity::class.java) }
        learningLayout?.setOnClickListener { openSettingPage(Baby3SettingLearningActivity::class.java) }
        aloneLayout?.setOnClickListener { openSettingPage(Baby3SettingAloneActivity::class.java) }
        aiSettingTips?.setOnClickListener { openSettingPage(BabyTencentAiSettingTipsActivity::class.java) }
    }

    private fun openSettingPage(activityClass: Class<*>) {
        ActivityNavigator.startActivity(mActivity, activityClass, null)
    }

    /**
     * Maps curAIMode to the UI as 0 sleep, 1 parlor, 2 learning, 3 alone, and returns without
     * change while Baby3App.data is null. A non-numeric value such as "abc" falls back to 0, so
     * sleep shows as active. A value outside 0..3, such as 5, unticks all three checkboxes and
     * leaves every icon as it was.
     */
    private fun refreshModeUi() {
        val data = Baby3App.data ?: return
        val mode = try {
            data.curAIMode.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            0
        }

        // There is no learning checkbox, so with mode 2 all three boxes are unchecked and learning
        // is marked only by its icon.
        sleepCheckedState?.isChecked = mode == 0
        parlorCheckedState?.isChecked = mode == 1
        aloneCheckedState?.isChecked = mode == 3

        // Each branch sets all four icons, exactly one to its "using" drawable, so a mode change
        // never leaves two highlighted. Density 0 makes getDrawableForDensity use the current
        // configuration's density.
        when (mode) {
            0 -> {
                sleepModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_using, 0, null)
                parlorModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            1 -> {
                sleepModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_using, 0, null)
                learningModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            2 -> {
                sleepModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_using, 0, null)
                aloneModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            3 -> {
                sleepModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeState!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_using, 0, null)
            }
        }
    }

    /**
     * Every lookup finishes before bindClickListeners runs, so listeners attach to the resolved
     * views; any id missing from the layout leaves its field null and is skipped by the ?. calls.
     */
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

    override fun onDetach() {
        super.onDetach()
        // Removes queued refresh messages so none runs after the fragment leaves its activity.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so device commands are handled only between
        // resume and pause.
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        TencentIOT.instance.registerCallback(commandCallback)
        // Calling initData here re-requests the mode on every resume, for example on return from
        // one of the setting pages opened by this fragment.
        initData()
    }

    override fun getLayoutId(): Int = R.layout.baby3_fragment_smart_setting

    /**
     * The lateinit deviceId gets its value here; reading it before initData has run throws
     * UninitializedPropertyAccessException.
     */
    override fun initData() {
        super.initData()
        deviceId = Baby3App.deviceId
        requestAiMode()
    }
}
