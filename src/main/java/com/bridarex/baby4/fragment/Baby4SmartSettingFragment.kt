/*
 * Shows the device's four AI modes as tappable cards and marks which one is active. onStart
 * registers commandCallback with TencentIOT and then sends a GetAIMode request through initData;
 * onStop unregisters the same callback, so replies are only handled between start and stop. A JSON
 * reply is stored in Baby4App and read back by updateModeViews, which sets the checkboxes and
 * swaps the state icons. Tapping a card or the tips text opens the matching settings screen.
 */
package com.bridarex.baby4.fragment

import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4SettingAloneActivity
import com.bridarex.baby4.activity.Baby4SettingLearningActivity
import com.bridarex.baby4.activity.Baby4SettingParlorActivity
import com.bridarex.baby4.activity.Baby4SettingSleepActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.device.tencent.BabyTencentAiSettingTipsActivity
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4SmartSettingFragment : BaseFragment<BaseActivity2>() {

    /**
     * Tap targets only: each card opens its own settings activity in initListeners.
     */
    var sleepLayoutCard: CardView? = null
    var parlorLayoutCard: CardView? = null
    var learningLayoutCard: CardView? = null
    var aloneLayoutCard: CardView? = null

    var sleepModeStateIcon: AppCompatImageView? = null
    var parlorModeStateIcon: AppCompatImageView? = null
    var learningModeStateIcon: AppCompatImageView? = null
    var aloneModeStateIcon: AppCompatImageView? = null

    /**
     * Learning mode has no checkbox, so when mode 2 is active all three boxes end up unchecked.
     */
    var sleepCheckBox: CheckBox? = null
    var parlorCheckBox: CheckBox? = null
    var aloneCheckBox: CheckBox? = null

    var aiSettingTipsView: TextView? = null

    /**
     * Copied from Baby4App.deviceId on every initData call.
     */
    var deviceId: String? = null
    /**
     * Density 0 asks Resources for the current display's density, and the null theme leaves the
     * drawable unthemed.
     */
    private fun loadDrawable(id:Int) = resources.getDrawableForDensity(id, 0,null)

    /**
     * Must use the same commandCallback instance that onStart registered, or the unregister would
     * not match it.
     */
    override fun onStop() {
        super.onStop()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onStart() {
        super.onStart()
        // Registering before initData sends the request, so a fast reply to GetAIMode is not lost.
        TencentIOT.getInstance().registerCallback(commandCallback)
        initData()
    }

    override fun getLayoutId(): Int = R.layout.baby4_fragment_smart_setting

    override fun initViews() {
        super.initViews()
        // The casts are nullable, so a view missing from the layout leaves its field null and
        // every later ?. call simply skips it.
        sleepLayoutCard = findViewById(R.id.sleepLayout) as CardView?
        parlorLayoutCard = findViewById(R.id.parlorLayout) as CardView?
        learningLayoutCard = findViewById(R.id.learningLayout) as CardView?
        aloneLayoutCard = findViewById(R.id.aloneLayout) as CardView?

        sleepModeStateIcon = findViewById(R.id.sleepModeState) as AppCompatImageView?
        parlorModeStateIcon = findViewById(R.id.parlorModeState) as AppCompatImageView?
        learningModeStateIcon = findViewById(R.id.learningModeState) as AppCompatImageView?
        aloneModeStateIcon = findViewById(R.id.aloneModeState) as AppCompatImageView?

        sleepCheckBox = findViewById(R.id.sleepCheckedState) as CheckBox?
        parlorCheckBox = findViewById(R.id.parlorCheckedState) as CheckBox?
        aloneCheckBox = findViewById(R.id.aloneCheckedState) as CheckBox?

        aiSettingTipsView = findViewById(R.id.aiSettingTips) as TextView?

        initListeners()
    }

    private fun initListeners() {
        sleepLayoutCard?.setOnClickListener { startSettingActivity(Baby4SettingSleepActivity::class.java) }
        parlorLayoutCard?.setOnClickListener { startSettingActivity(Baby4SettingParlorActivity::class.java) }
        learningLayoutCard?.setOnClickListener { startSettingActivity(Baby4SettingLearningActivity::class.java) }
        aloneLayoutCard?.setOnClickListener { startSettingActivity(Baby4SettingAloneActivity::class.java) }

        aiSettingTipsView?.setOnClickListener { startSettingActivity(BabyTencentAiSettingTipsActivity::class.java) }
    }

    private fun startSettingActivity(target: Class<*>) {
        ActivityNavigator.startActivity(
            activity,
            target,
            null
        )
    }

    // Asks the device for its current AI mode; the answer arrives in commandRequest
    private fun requestAiMode() {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            "GetAIMode",
            0
        )
    }


    private fun updateModeViews(){
        // With no stored device data there is nothing to show, and the views keep their previous
        // state.
        val data = Baby4App.data?:return
        val aiMode = try {
            // A non-numeric curAIMode such as "abc" falls back to 0, so sleep mode is shown as
            // active.
            Integer.parseInt(data.curAIMode)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            0 // 异常处理：返回默认值0
        }
        // For curAIMode "3": sleep false, parlor false, alone true; for any value outside 0 to 3,
        // all three are unchecked.
        sleepCheckBox?.isChecked =  aiMode == 0
        parlorCheckBox?.isChecked = aiMode == 1
        aloneCheckBox?.isChecked = aiMode == 3

        // Each branch sets all four icons, one to its "using" drawable and the rest to "unused"; a
        // value outside 0 to 3 matches no branch and leaves the icons unchanged.
        when (aiMode){
            0->{
                sleepModeStateIcon?.background = loadDrawable(R.drawable.baby2_sleep_mode_using)
                parlorModeStateIcon?.background = loadDrawable(R.drawable.baby2_parlor_mode_unused)
                learningModeStateIcon?.background = loadDrawable(R.drawable.baby2_learning_mode_unused)
                aloneModeStateIcon?.background= loadDrawable(R.drawable.baby2_alone_mode_unused)
            }
            1->{
                sleepModeStateIcon?.background = loadDrawable(R.drawable.baby2_sleep_mode_unused)
                parlorModeStateIcon?.background = loadDrawable(R.drawable.baby2_parlor_mode_using)
                learningModeStateIcon?.background = loadDrawable(R.drawable.baby2_learning_mode_unused)
                aloneModeStateIcon?.background= loadDrawable(R.drawable.baby2_alone_mode_unused)
            }
            2->{
                sleepModeStateIcon?.background = loadDrawable(R.drawable.baby2_sleep_mode_unused)
                parlorModeStateIcon?.background = loadDrawable(R.drawable.baby2_parlor_mode_unused)
                learningModeStateIcon?.background = loadDrawable(R.drawable.baby2_learning_mode_using)
                aloneModeStateIcon?.background= loadDrawable(R.drawable.baby2_alone_mode_unused)
            }
            3->{
                sleepModeStateIcon?.background = loadDrawable(R.drawable.baby2_sleep_mode_unused)
                parlorModeStateIcon?.background = loadDrawable(R.drawable.baby2_parlor_mode_unused)
                learningModeStateIcon?.background = loadDrawable(R.drawable.baby2_learning_mode_unused)
                aloneModeStateIcon?.background= loadDrawable(R.drawable.baby2_alone_mode_using)
            }
        }

    }


    /**
     * Runs on every onStart, so the mode is fetched again each time the fragment becomes visible.
     */
    override fun initData() {
        super.initData()
        deviceId = Baby4App.deviceId
        requestAiMode()
    }

    /**
     * A single field instance, so the callback registered in onStart is the same object removed in
     * onStop.
     */
    val commandCallback = object : TencentIOT.OnCommandCallback {
        // Audio/video data, device messages and SEI info are not used by this screen.
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

        }

        // The device answered; store its reply and refresh the mode views on the main thread
        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are dropped without updating the stored data or the views.
            if(JsonUtil.isJsonString(requestCmd)){
                Baby4App.updateDeviceData(requestCmd)
                // The view updates are posted to the main dispatcher, and lifecycleScope drops the
                // work once the fragment's lifecycle is destroyed.
                lifecycleScope.launch(Dispatchers.Main) {
                    updateModeViews()
                }
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(sei: String?) {

        }
    }
}
