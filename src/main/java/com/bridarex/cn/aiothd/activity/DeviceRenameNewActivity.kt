/*
 * Lets the user name a device and pick a scene before binding it, or rename a device that is
 * already bound. initData reads the intent extras and fills the name field with a default chosen
 * by flagType, then loads the scene list from the server and preselects the scene matching the
 * passed-in scene name. A text watcher strips "$" and "&" and caps the name at 20 characters. On
 * save, flagType picks Bluetooth binding (launched for a result), QR code setup, the AP Wi-Fi
 * flow, or a direct rename request. The overridden finish always returns the stored name, selected
 * scene and Wi-Fi credentials as RESULT_OK.
 */
package com.bridarex.cn.aiothd.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.SceneData
import com.bridarex.cn.aiothd.bean.SceneDataInfo
import com.bridarex.device.activity.BlueBindingActivity

import app.adapter2.SceneAdapter
import bus.MessageBus
import app.config.ServerConfig
import ui.common.SpacingItemDecoration
import app.reminder.TextHolder
import okhttp3.Call

import java.io.IOException

@Route(path = "/app/DeviceRenameNewActivity")
class DeviceRenameNewActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener {

    private var recyclerView: RecyclerView? = null
    private var titleLayout: TitleLayout? = null
    private var nameEdit: EditText? = null
    private var accountText: TextView? = null
    private var deviceNameText: TextView? = null
    private var clearButton: ImageView? = null

    private var adapter: SceneAdapter? = null
    /**
     * Filled from the intent and replaced by the values a Bluetooth binding screen hands back;
     * both are returned through finish.
     */
    var wifiName: String? = null
    var wifiPwd: String? = null
    var flagType: String? = null
    private var smallImage: String? = null
    private var defaultScene: String? = null
    private var deviceId: String? = null
    private var saveButton: Button? = null
    /**
     * When true, three flag types in onSaveClicked go to Bluetooth binding instead of QR code
     * setup.
     */
    private var bluetoothType = false
    var deviceType = 0
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Position in sceneList read by sceneName2; set to -1 when no loaded scene matches
     * defaultScene, which makes sceneName2 return an empty string.
     */
    private var selectedIndex = 0
    /**
     * Shared by the adapter and sceneName2, so the selected position always indexes this same
     * list.
     */
    val sceneList: MutableList<SceneDataInfo> = ArrayList()
    /**
     * Starts as the name passed in the intent; it changes only after a successful rename, and
     * finish returns it under "deviceName".
     */
    private var deviceName: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_device_update_name_new
    }

    override fun initData() {
        super.initData()
        deviceName = intent.getStringExtra("intent_device_name")
        wifiName = intent.getStringExtra("wifiName")
        wifiPwd = intent.getStringExtra("wifiPW")
        flagType = intent.getStringExtra("FLAG_AROUT")
        smallImage = intent.getStringExtra("smallImg")
        deviceId = intent.getStringExtra("deviceId")
        bluetoothType = intent.getBooleanExtra("BLUETOOTH_TYPE", false)
        deviceType = intent.getIntExtra("deviceType", 31)
        // Reads the same extra as deviceType but defaults to 0, so a missing extra picks the
        // non-screen hint rather than being treated as 31.
        val productType = intent.getIntExtra("deviceType", 0)
        val title = intent.getStringExtra("title")
        var scene = intent.getStringExtra("intent_device_scene")
        // An empty scene becomes the localized default; a comma-separated scene keeps one side.
        // For "A,B", traditional Chinese gets "A" and other locales get "B". Only the first comma
        // splits, so "A,B,C" gives "B,C" outside traditional Chinese.
        scene = if (scene.isNullOrEmpty()) {
            if (ScreenUtils.isTraditionalChinese(mActivity)) "預設"
            else "默认"
        } else {
            if (scene.contains(",")) {
                if (ScreenUtils.isTraditionalChinese(mActivity)) scene.substringBefore(",") //繁体
                else scene.substringAfter(",")
            } else scene
        }
        defaultScene = scene
        var defaultName = ""
        var headerTitle: CharSequence = getString(R.string.baby_setting_name_settings)
        var currentSceneName: CharSequence = getString(R.string.baby_setting_name_settings)
        // Rename mode shows the passed name and title. No branch of the when below matches
        // "updateName", so defaultName keeps the passed name.
        if ("updateName" == flagType) {
            saveButton!!.text = getText(R.string.device_save)
            nameEdit!!.setText(deviceName)//编辑名称
            titleLayout!!.setMiddleText(title)//顶部设备名称
            deviceNameText!!.text = title
            defaultName = deviceName.orEmpty()
            headerTitle = title.orEmpty()
            currentSceneName = title.orEmpty()
        }
        // The screen-specific hint is used only when productType is in screenDeviceTypes (23, 24,
        // 6 or 202).
        nameEdit?.hint = getString(if (productType in screenDeviceTypes) R.string.screen_setting_name_settings_enter_hint
        else R.string.baby_setting_name_settings_enter_hint)

        // Replaces the default name for known device flags; only SCREEN also changes the header
        // and scene label text. Unknown flags leave the values set above.
        if (flagType != null) {
            when (flagType) {
                "5d9da380dabbcf8ea34343" -> {
                    defaultName = getString(R.string.baby_pro2_new)
                }

                "5d9da380dabbcf81130925" -> {
                    defaultName = getString(R.string.baby2_plus)
                }

                "FLAG_BABY2" -> {
                    defaultName = getString(R.string.baby_pro2)
                }

                "BABY2" -> {
                    defaultName = getString(R.string.baby_pro2)
                }

                "BABYPRO" -> {
                    defaultName = getString(R.string.baby_pro)
                }

                "CHAIR" -> {
                    defaultName = getString(R.string.chair)
                }

                "BABYCAM" -> {
                    defaultName = getString(R.string.baby)
                }

                "BABY4_TENCENT" -> {
                    defaultName = getString(R.string.baby4)
                }

                "BABYPRO_TENCENT" -> {
                    defaultName = getString(R.string.baby_pro)
                }

                "BABY3_TENCENT" -> {
                    defaultName = getString(R.string.baby3)
                }

                "FLAG_SMART_FRAME" -> {
                    defaultName = getString(R.string.smart_frame)
                }

                "SCREEN" -> {
                    defaultName = getString(R.string.screen_device_name_hint)
                    headerTitle = getString(R.string.screen_device_title_name_title)
                    currentSceneName = getString(R.string.screen_device_title_name_title)
                }
            }
        }
        // Empty values leave the views as the layout or rename branch set them.
        if (defaultName.isNotEmpty()) {
            nameEdit?.setText(defaultName)
        }
        if (headerTitle.isNotEmpty()) {
            titleLayout?.setMiddleText(headerTitle)
        }
        if (currentSceneName.isNotEmpty()) {
            deviceNameText?.text = currentSceneName
        }
        // Counter reads length, divider string, then the fixed limit: a 6-character default shows
        // 6, the divider, then 20.
        accountText!!.text = defaultName.length.toString() + getString(R.string.device_divided) + 20
        // Puts the cursor after the default name so typing appends to it.
        nameEdit!!.setSelection(defaultName.length)
        clearButton?.visibility = if (defaultName.length > 0) View.VISIBLE else View.GONE

        //场景列表
        loadSceneList()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initView() {
        super.initView()
        // Launchers must be registered before the activity reaches STARTED, so this happens during
        // view setup. Only a result carrying extras is handled. The result code is not checked,
        // and calling finish passes the new Wi-Fi values back to the caller.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result != null && result.data != null) {
                val bundle = result.data!!.extras
                if (bundle != null) {
                    wifiName = bundle.getString("wifiName", "")
                    wifiPwd = bundle.getString("wifiPwd", "")
                    finish()
                }
            }
        }
        recyclerView = findViewById(R.id.recyclerVie)
        titleLayout = findViewById(R.id.tl_device_sort)
        nameEdit = findViewById(R.id.et_device_name)
        clearButton = findViewById(R.id.et_device_name_clear)
        deviceNameText = findViewById(R.id.device_name)
        accountText = findViewById(R.id.tv_account)
        saveButton = findViewById(R.id.saveBtn)
        // Three-column grid with 10dp spacing both ways.
        recyclerView?.layoutManager = GridLayoutManager(mActivity, 3)
        recyclerView?.addItemDecoration(SpacingItemDecoration(ScreenUtils.dpToPx(mActivity, 10f), ScreenUtils.dpToPx(mActivity, 10f)))
        adapter = SceneAdapter(sceneList)
        recyclerView!!.adapter = adapter
        // Storing the position is what makes a tap count when sceneName2 is read at save time.
        adapter?.setOnItemClickListener { _, _, position ->
            selectedIndex = position
            adapter?.setSelectedPosition(position)
        }
        initListeners()
    }

    private fun initListeners() {
        titleLayout!!.setOnLeftViewClickListener(this)
        //保存
        saveButton!!.setOnClickListener { v: View -> onSaveClicked(v) }
        //监听输入的文字
        nameEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // Each setText below re-enters this watcher, so returning avoids working on the stale
            // string. The nested pass updates the counter. "a$&" becomes "a&" and then "a", one
            // symbol per pass.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                val editStr = nameEdit!!.text.toString()
                //排除符号
                if (editStr.contains("$")) {
                    val newStr = editStr.replace("$", "")
                    nameEdit!!.setText(newStr)
                    nameEdit!!.setSelection(newStr.length)
                    return
                }
                if (editStr.contains("&")) {
                    val newStr = editStr.replace("&", "")
                    nameEdit!!.setText(newStr)
                    nameEdit!!.setSelection(newStr.length)
                    return
                }
                // Above 20 characters the counter first shows the raw length, e.g. 21, then the
                // truncating setText re-enters and shows 20.
                accountText!!.text = editStr.length.toString() + getString(R.string.device_divided) + 20
                if (editStr.length > 20) {
                    nameEdit!!.setText(editStr.take(20))
                    nameEdit!!.setSelection(20)
                    ToastUtil.showBottom2(mActivity, mActivity.resources.getString(R.string.device_name_limit))
                }
                // The clear button is shown while the field holds any text.
                if (editStr.isNotEmpty()) {
                    clearButton!!.visibility = View.VISIBLE
                } else {
                    clearButton!!.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        clearButton?.setOnClickListener { view -> onClearClicked(view) }
    }

    /**
     * The back arrow closes through ActivityNavigator.
     */
    override fun onLeftViewClick(view: View) {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Clearing the text fires the watcher, which resets the counter to 0 and hides this button.
     */
    fun onClearClicked(view: View) {
        nameEdit?.setText("")
    }

    fun onSaveClicked(view: View) {
        // The check uses the untrimmed text, so a name of only spaces passes and is sent trimmed.
        if (nameEdit?.text?.toString().isNullOrEmpty()) {
            ToastUtil.showBottom2(mActivity, mActivity.resources.getString(R.string.device_name_empty))
            return
        }
        // Routes by flagType. The numbers given to gotoBlueBinding are sent as deviceType. A null
        // or unlisted flag does nothing.
        when (flagType) {
            "FLAG_BABY2" -> {
                gotoConfigQrCode()
            }

            "5d9da380dabbcf81130925" -> {
                if (bluetoothType) {
                    gotoBlueBinding(31)
                } else {
                    gotoConfigQrCode()
                }
            }

            "BABYPRO_TENCENT" -> {
                gotoBlueBinding(32)
            }

            "BABY3_TENCENT" -> {
                gotoBlueBinding(33)
            }

            "5d9da380dabbcf8ea34343" -> {
                if (bluetoothType) {
                    gotoBlueBinding(34)
                } else {
                    gotoConfigQrCode()
                }
            }

            "BABY2" -> {
                gotoConfigQrCode()
            }

            "CHAIR" -> {
                gotoConfigQrCode()
            }

            "BABYCAM" -> {
                gotoConfigQrCode()
            }

            "BABYPRO" -> {
                gotoConfigQrCode()
            }

            "BABY4_TENCENT" -> {
                if (bluetoothType) {
                    gotoBlueBinding(37)
                } else {
                    gotoConfigQrCode()
                }
            }

            "FLAG_SMART_FRAME" -> {
                gotoBlueBinding(202)
            }

            "SCREEN" -> {
                // Hands off to the AP Wi-Fi flow without finishing this screen or waiting for a
                // result.
                DeviceConnectAPWifiActivity.start(
                    mActivity,
                    wifiName,
                    wifiPwd,
                    nameEdit!!.text.toString().trim { it <= ' ' },
                    sceneName2,
                    flagType,
                    smallImage
                )
            }

            "updateName" -> {
                // A rename needs a scene; an empty sceneName2 means none is selected or the list
                // has not loaded.
                if (sceneName2.isEmpty()) {
                    ToastUtil.showBottom2(this,getString(R.string.baby_set_scene))
                } else {
                    submitDeviceName()
                }
            }
        }
    }

    /**
     * Returns the traditional or simplified name of the selected scene. Any exception, such as
     * index -1 after an unmatched load or index 0 on an empty list, yields "".
     */
    private val sceneName2: String
        private get() {
            var sceneName2 = ""
            try {
                sceneName2 =
                    if (ScreenUtils.isTraditionalChinese(this)) { //繁体
                        sceneList[selectedIndex].twSceneName
                    } else {
                        sceneList[selectedIndex].sceneName
                    }
            } catch (e: Exception) {
            }
            return sceneName2
        }

    /**
     * The parameter shadows the bluetoothType field and is stored as "deviceType". The password
     * and scene keys differ from the QR code flow ("wifiPassword", "deviceScene"). The launch goes
     * through resultLauncher, so returned extras close this screen.
     */
    private fun gotoBlueBinding(bluetoothType: Int) {
        val s_Name = nameEdit!!.text.toString().trim { it <= ' ' }
        val bundle = Bundle()
        bundle.putString("wifiName", wifiName)
        bundle.putString("wifiPassword", wifiPwd)
        bundle.putString("deviceName", s_Name)
        bundle.putString("deviceScene", sceneName2)
        bundle.putInt("deviceType", bluetoothType)
        val intent = Intent(this, BlueBindingActivity::class.java)
        intent.putExtras(bundle)
        resultLauncher?.launch(intent)
    }

    /**
     * Started without a result; this screen stays open underneath, and its keys are "wifiPW" and
     * "sceneName".
     */
    private fun gotoConfigQrCode() {
        val s_Name = nameEdit!!.text.toString().trim { it <= ' ' }
        val bundle = Bundle()
        bundle.putString("wifiName", wifiName)
        bundle.putString("wifiPW", wifiPwd)
        bundle.putString("deviceName", s_Name)
        bundle.putString("sceneName", sceneName2)
        bundle.putString("FLAG_AROUT", flagType)
        bundle.putString("smallImg", smallImage)
        ActivityNavigator.startActivity(this, ConfigQrCodeNewActivity::class.java, bundle)
    }

    private fun loadSceneList() { //获取场景
        // A network error only hides the loading indicator and shows no message.
        showLoading()
        val path = ServerConfig.getBodyFromServer("user/scene/list", "", 0)
        OkHttp3Utils.getInstance().getAsync(path, object : BaseCallback<SceneData>() {
            override fun onError(call: Call, e: IOException) {
                hideLoading()
            }

            override fun onSuccess(r: SceneData?) {
                hideLoading()
                if (r == null) {
                    ToastUtil.showCenter(mActivity, getString(R.string.failed_to_get_data))
                    return
                }
                // 500713 sends the user to login, 1 means success, and any other code is shown
                // through showErrorCode.
                if (500713 == r.is_success()) {
                    Router.jumpToLogin(mActivity, true, true)
                    return
                }
                if (1 == r.is_success()) {
                    sceneList.clear()
                    sceneList.addAll(r.data)
                    adapter?.setList(sceneList)
                    // The first scene whose localized name equals defaultScene wins. With no match
                    // the index stays -1 and is passed to the adapter as is.
                    var index = -1
                    for ((i, sceneDataInfo) in sceneList.withIndex()) {
                        val sceneName =
                            if (ScreenUtils.isTraditionalChinese(mActivity)) {
                                sceneDataInfo.twSceneName
                            } else {
                                sceneDataInfo.sceneName
                            }
                        if (sceneName == defaultScene) {
                            index = i
                            break
                        }
                    }
                    selectedIndex = index
                    adapter?.setSelectedPosition(selectedIndex)
                } else {
                    ToastUtil.showErrorCode(mActivity, r.is_success())
                }
            }
        })
    }

    //提交名称
    private fun submitDeviceName() {
        showLoading()
        // "warning" and "sceneName" are always sent. deviceId and deviceName are added only when
        // non-empty after trimming, so an all-space name omits "deviceName".
        val params: MutableMap<String, String> = HashMap()
        params["warning"] = "0"
        if (!deviceId.isNullOrEmpty()) {
            params["deviceId"] = deviceId!!
        }
        val s_Name = nameEdit?.text.toString().trim { it <= ' ' }
        if (s_Name.isNotEmpty()) {
            params["deviceName"] = s_Name
        }
        params["sceneName"] = sceneName2
        val path = ServerConfig.getServerPath("bind/bind/setDevcies", 0)
        OkHttp3Utils.getInstance().postSigned(path, params, object : BaseCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                hideLoading()
                ToastUtil.showCenter(mActivity, getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(r: BaseBean?) {
                hideLoading()
                if (r == null) {
                    ToastUtil.showCenter(mActivity, getString(R.string.failed_to_get_data))
                    return
                }
                if (500713 == r.getIs_success()) {
                    Router.jumpToLogin(mActivity, true, true)
                    return
                }
                if (1 == r.getIs_success()) {
                    // Storing the trimmed name makes finish return the saved name. It is also
                    // posted on MessageBus as a TextHolder for other listeners.
                    deviceName = nameEdit!!.text.toString().trim { it <= ' ' }
                    MessageBus.getDefault().post(TextHolder(deviceName))
                    ActivityNavigator.finishActivity(mActivity)
                } else {
                    ToastUtil.showErrorCode(mActivity, r.getIs_success())
                }
            }
        })
    }

    /**
     * Called both on normal close and from the result callback. The password goes out under
     * "wifiPwd" though it came in as "wifiPW", and the scene comes from sceneName2, so it is ""
     * when nothing is selected.
     */
    override fun finish() {
        val bundle = Bundle()
        bundle.putString("deviceName", deviceName)
        bundle.putString("intent_device_scene", sceneName2)
        bundle.putString("wifiName", wifiName)
        bundle.putString("wifiPwd", wifiPwd)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    companion object {
        /**
         * Used only to choose the name hint in initData.
         */
        private val screenDeviceTypes =
            intArrayOf(
                23,
                24,
                6,
                202
            )
    }
}
