/*
 * Shows which of four AI modes the device is in and opens a settings screen for each mode. On each
 * resume the fragment registers a TencentIOT command callback and sends a GetAIMode command. A
 * JSON request arriving through commandRequest is stored with Baby2NewApp.updateDeviceData, and
 * message 99 is posted to a main-looper handler. That handler calls refreshModeState, which
 * redraws the check boxes and mode images from Baby2NewApp.data. The callback is unregistered in
 * onPause, and pending messages are dropped in onDestroy.
 */
package com.bridarex.baby2new.fragment

import android.os.Handler
import android.os.Looper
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
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT

class SmartSettingFragment : BaseFragment<BaseActivity2>() {

    /**
     * Clickable cards, one per mode, each opening that mode's settings activity.
     */
    private var sleepLayout: CardView? = null
    private var parlorLayout: CardView? = null
    private var learningLayout: CardView? = null
    private var aloneLayout: CardView? = null

    /**
     * Status images whose backgrounds switch between the using and unused drawables according to
     * the current mode.
     */
    private var sleepModeImage: AppCompatImageView? = null
    private var parlorModeImage: AppCompatImageView? = null
    private var learningModeImage: AppCompatImageView? = null
    private var aloneModeImage: AppCompatImageView? = null

    /**
     * There are only three check boxes; learning mode (2) has none, so mode 2 leaves all three
     * unchecked.
     */
    private var sleepCheckBox: CheckBox? = null
    private var parlorCheckBox: CheckBox? = null
    private var aloneCheckBox: CheckBox? = null
    private var aiSettingTipsText: TextView? = null
    private var deviceId: String? = null

    /**
     * Receives device traffic only while the fragment is resumed; only commandRequest acts on what
     * it receives, and the other hooks ignore their data.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, count: Int) {
        }

        // Requests that are not JSON are dropped. No views are touched here; the update goes to
        // the main-looper handler as message 99, so the views change on the UI thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, count: Int) {
        }

        override fun onInfoSEI(info: String?) {}
    }

    /**
     * Runs on the main thread for message 99. Any exception from the refresh, such as an image
     * field still null, is printed and swallowed. Returning false lets Handler.handleMessage run
     * as well.
     */
    private val messageCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            try {
                refreshModeState()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        false
    }

    /**
     * Bound to the main looper whatever thread the command callback fires on. It must be declared
     * after messageCallback, because property initializers run in order and an earlier declaration
     * would pass a null callback.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), messageCallback)

    private fun isAiSettingEnabled(): Boolean {
        return true
    }

    /**
     * This fragment only sees a reply if it reaches commandCallback.commandRequest, so onResume
     * registers the callback before this command is sent.
     */
    private fun queryAiMode() {
        if (!isAiSettingEnabled()) return
        TencentIOT.instance.sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            "GetAIMode",
            0
        )
    }

    //栏目点击件
    private fun bindClickListeners() {

        sleepLayout?.setOnClickListener {
            openActivity(Baby2NewSettingSleepActivity::class.java)
        }

        parlorLayout?.setOnClickListener {
            openActivity(Baby2NewSettingParlorActivity::class.java)
        }

        learningLayout?.setOnClickListener {
            openActivity(Baby2NewSettingLearningActivity::class.java)
        }

        aloneLayout?.setOnClickListener {
            openActivity(Baby2NewSettingAloneActivity::class.java)
        }

        aiSettingTipsText?.setOnClickListener {
            openActivity(BabyTencentAiSettingTipsActivity::class.java)
        }

    }

    /**
     * Starts the given activity from the host activity, passing null as the third argument.
     */
    private fun openActivity(activityClass: Class<*>) {
        ActivityNavigator.startActivity(activity, activityClass, null)
    }

    private fun refreshModeState() {
        val data = Baby2NewApp.data ?: return
        // Starts at 0, so a curAIMode that fails to parse, such as "abc", shows sleep mode as
        // active.
        var mode = 0

        try {
            mode = data.curAIMode.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // Example: mode 3 checks only aloneCheckBox, and mode 2 unchecks all three boxes.
        sleepCheckBox?.isChecked = mode == 0
        parlorCheckBox?.isChecked = mode == 1
        aloneCheckBox?.isChecked = mode == 3

        // Each branch sets one image to its using drawable and the other three to unused; density
        // 0 asks for the default density. A mode outside 0..3 still unchecks all the boxes above
        // but leaves the images as they were.
        when (mode) {
            0 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_using, 0, null)
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            1 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_using, 0, null)
                learningModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            2 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_using, 0, null)
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_unused, 0, null)
            }

            3 -> {
                sleepModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_sleep_mode_unused, 0, null)
                parlorModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_parlor_mode_unused, 0, null)
                learningModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_learning_mode_unused, 0, null)
                aloneModeImage!!.background =
                    resources.getDrawableForDensity(R.drawable.baby2_alone_mode_using, 0, null)
            }

            else -> {
            }
        }
    }

    /**
     * Drops any queued message 99 so that refreshModeState cannot run on a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Paired with the registration in onResume, so requests are handled only while the fragment is
     * resumed.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before initViews, so the reply to the GetAIMode command sent from
        // initViews can be received; calling initViews here re-queries the mode on every return to
        // the fragment.
        TencentIOT.instance.registerCallback(commandCallback)
        initViews()
    }


    override fun getLayoutId(): Int {
        return R.layout.baby2new_fragment_smart_setting
    }


    /**
     * Caches the device id and asks the device for its current mode.
     */
    override fun initViews() {
        super.initViews()
        deviceId = Baby2NewApp.deviceId
        queryAiMode()
    }


    /**
     * Views are looked up before bindClickListeners runs; its safe calls would silently skip any
     * card still null.
     */
    override fun initData() {
        super.initData()

        sleepLayout = findViewById<CardView>(R.id.sleepLayout)
        parlorLayout = findViewById<CardView>(R.id.parlorLayout)
        learningLayout = findViewById<CardView>(R.id.learningLayout)
        aloneLayout = findViewById<CardView>(R.id.aloneLayout)

        sleepModeImage = findViewById<AppCompatImageView>(R.id.sleepModeState)
        parlorModeImage = findViewById<AppCompatImageView>(R.id.parlorModeState)
        learningModeImage = findViewById<AppCompatImageView>(R.id.learningModeState)
        aloneModeImage = findViewById<AppCompatImageView>(R.id.aloneModeState)

        sleepCheckBox = findViewById<CheckBox>(R.id.sleepCheckedState)
        parlorCheckBox = findViewById<CheckBox>(R.id.parlorCheckedState)
        aloneCheckBox = findViewById<CheckBox>(R.id.aloneCheckedState)
        aiSettingTipsText = findViewById<TextView>(R.id.aiSettingTips)
        bindClickListeners()
    }
}
