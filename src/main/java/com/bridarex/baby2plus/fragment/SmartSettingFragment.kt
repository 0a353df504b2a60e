/*
 * Shows which of four AI modes the device is in and opens a settings screen for each mode when its
 * card is tapped. On each resume the fragment registers a TencentIOT command callback and sends a
 * "GetAIMode" request. A JSON command that arrives through the callback is stored with
 * Baby2PlusApp.updateDeviceData, and message 99 is posted to a main-looper handler. The handler
 * then reads curAIMode from Baby2PlusApp.data and updates the checkboxes and icon backgrounds. The
 * callback is unregistered in onPause, and pending messages are cleared in onDestroy.
 */
package com.bridarex.baby2plus.fragment

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusSettingAloneActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingLearningActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingParlorActivity
import com.bridarex.baby2plus.activity.Baby2PlusSettingSleepActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT

class SmartSettingFragment : BaseFragment<BaseActivity2>(){

    /**
     * All view fields stay null until initViews assigns them, and refreshModeState dereferences
     * the four icon fields with !!.
     */
    private var sleepCard:CardView? = null
    private var parlorCard:CardView? = null
    private var learningCard:CardView? = null
    private var aloneCard:CardView? = null
    private var sleepModeIcon: AppCompatImageView? = null
    private var parlorModeIcon: AppCompatImageView? = null
    private var learningModeIcon: AppCompatImageView? = null
    private var aloneModeIcon: AppCompatImageView? = null
    private var sleepChecked:CheckBox? = null
    private var parlorChecked:CheckBox? = null
    private var aloneChecked:CheckBox? = null
    private var aiSettingTips:TextView? = null



    private var deviceId: String? = null

    /**
     * Always returns true, so requestAiMode never returns early.
     */
    private fun isSupported(): Boolean = true

    /**
     * Only commandRequest does any work, and the other three overrides ignore their input. This
     * object is registered in onResume and unregistered in onPause, so commands arrive only while
     * the fragment is resumed.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(s: String?) {}
        override fun avDataRecvHandle(s: String?, ai: ByteArray?, i: Int) {}
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            // A payload that is not JSON is dropped, and no refresh is posted for it.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // View updates go through the main-looper handler instead of running here, and 99
                // is the only message code the handler acts on.
                handler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * Any return value of sendCmdSync is ignored, and the views change only when commandRequest
     * later receives data and posts message 99.
     */
    private fun requestAiMode() {
        if (!isSupported()) return
        TencentIOT.getInstance().sendCmdSync(Baby2PlusApp.productId, Baby2PlusApp.deviceName, "GetAIMode", 0)
    }


    /**
     * Only the four cards and the tips text get listeners, so tapping a checkbox opens no screen.
     * Safe calls skip any view that was not found.
     */
    private fun bindClickListeners() {
        sleepCard?.setOnClickListener { openSleepSettings(it) }
        parlorCard?.setOnClickListener { openParlorSettings(it) }
        learningCard?.setOnClickListener { openLearningSettings(it) }
        aloneCard?.setOnClickListener { openAloneSettings(it) }
        aiSettingTips?.setOnClickListener { openAiSettingTips(it) }
    }

    private fun openSleepSettings(v: View) {
        openActivity(Baby2PlusSettingSleepActivity::class.java)
    }

    private fun openParlorSettings(v: View) {
        openActivity(Baby2PlusSettingParlorActivity::class.java)
    }

    private fun openLearningSettings(v: View) {
        openActivity(Baby2PlusSettingLearningActivity::class.java)
    }

    private fun openAloneSettings(v: View) {
        openActivity(Baby2PlusSettingAloneActivity::class.java)
    }

    private fun openAiSettingTips(v: View) {
        openActivity(BabyTencentAiSettingTipsActivity::class.java)
    }

    private fun openActivity(clazz: Class<*>) {
        ActivityNavigator.startActivity(activity,clazz, null)
    }

    /**
     * Mode codes follow the drawables: 0 is sleep, 1 is parlor, 2 is learning and 3 is alone.
     */
    private fun refreshModeState() {
        // When the app holds no device data yet, the views are left unchanged.
        val data: Baby2PlusData = Baby2PlusApp.data ?: return

        // A non-numeric value such as "abc" falls back to 0, so the sleep mode is shown as
        // selected.
        val curAIMode = try {
            data.curAIMode.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            0
        }

        // Learning has no checkbox, so for mode 2 all three checkboxes are cleared while only the
        // learning icon shows its "using" background.
        sleepChecked?.isChecked = curAIMode == 0
        parlorChecked?.isChecked = curAIMode == 1
        aloneChecked?.isChecked = curAIMode == 3


        // A value outside 0–3, for example 5, clears every checkbox and leaves all icon
        // backgrounds as they were.
        when (curAIMode) {
            0 -> {
                // Each branch sets all four icons, so switching from one mode to another leaves no
                // stale "using" background behind.
                sleepModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_using, 0, null)
                parlorModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)

            }
            1 ->{
                sleepModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_using, 0, null)
                learningModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)

            }
            3 ->{
                sleepModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_using, 0, null)
            }
            2 ->{
                sleepModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_learning_mode_using, 0, null)
                aloneModeIcon!!.background = resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

        }



    }

    // Message 99 refreshes the mode views on the main thread
    @SuppressLint("HandlerLeak")
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 99) {
            // Any exception from the refresh, including a null icon when the views were never
            // initialized, is printed and swallowed, so one bad update does not crash the app.
            try {
                refreshModeState()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Returning false passes the message on to Handler.handleMessage, which does nothing by
        // default.
        false
    }


    override fun initViews() {
        super.initViews()
        // The casts are to nullable types, so a missing id leaves the field null, while a view of
        // another type would throw ClassCastException.
        sleepCard = findViewById(R.id.sleepLayout) as CardView?
        parlorCard = findViewById(R.id.parlorLayout) as CardView?
        learningCard = findViewById(R.id.learningLayout) as CardView?
        aloneCard = findViewById(R.id.aloneLayout) as CardView?
        sleepModeIcon = findViewById(R.id.sleepModeState) as AppCompatImageView?
        parlorModeIcon = findViewById(R.id.parlorModeState) as AppCompatImageView?
        learningModeIcon = findViewById(R.id.learningModeState) as AppCompatImageView?
        aloneModeIcon = findViewById(R.id.aloneModeState) as AppCompatImageView?
        sleepChecked = findViewById(R.id.sleepCheckedState) as CheckBox?
        parlorChecked = findViewById(R.id.parlorCheckedState) as CheckBox?
        aloneChecked = findViewById(R.id.aloneCheckedState) as CheckBox?
        aiSettingTips = findViewById(R.id.aiSettingTips) as TextView?
        bindClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Remove pending messages safely
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Unregister callback
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Re-register callback when the view is visible again
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The callback is registered before initData sends GetAIMode, so data the device pushes
        // afterwards through commandRequest is not missed, and each resume repeats the request.
        initData()
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_fragment_smart_setting
    }

    /**
     * Reads deviceId from Baby2PlusApp before querying the AI mode, and onResume also calls this
     * method.
     */
    override fun initData() {
        super.initData()
        deviceId = Baby2PlusApp.deviceId
        requestAiMode()
    }



}
