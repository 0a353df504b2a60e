/*
 * Lets the user name a device and pick a scene for it, then registers the binding with the server
 * and passes the Wi-Fi settings and the server-returned name on as a sticky TextCarrier event.
 * initData reads the intent extras, prefills the name for the launch flag and loads the scene
 * list, which builds the three-column scene grid. Saving runs bindDevice, then startBlufiConfig,
 * then a polling loop that waits up to 30 s for a PinnedFlag event to set isConnected, and ends in
 * onConnectResult. For HEIGHT and WEIGHT a connection also looks up baby info and binds the first
 * baby before closing. Every close goes through the overridden finish, which returns the device
 * name and the processed scene name as RESULT_OK.
 */
package com.bridarex.reminder.activity

import adapter.SceneAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListBean
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.BindBeforBean
import com.bridarex.reminder.bean.BlufiBean
import com.bridarex.reminder.bean.UpdateNameSceneListResBean
import com.bridarex.reminder.bean.UpdateNameSceneListResMsgBean
import app.config.ServerConfig
import ui.common.SpacingItemDecoration
import app.reminder.CheckedFlag
import app.reminder.ExpandedFlag
import app.reminder.HiddenFlag
import app.reminder.PinnedFlag
import app.reminder.TextCarrier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

class ReminderConnectDeviceNameActivity : BaseActivity2() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var titleLayout: TitleLayout
    private lateinit var nameEditText: EditText
    private lateinit var countTextView: TextView
    private lateinit var titleHintTextView: TextView
    private lateinit var clearImageView: ImageView
    private lateinit var sceneAdapter: SceneAdapter
    /**
     * Shared working scene name. getSelectedSceneName, processSceneName and refreshSceneSelection
     * all overwrite it, so its value depends on which of them ran last.
     */
    private var sceneName: String? = null
    private var wifiName: String? = null
    private var wifiPassword: String? = null
    /**
     * Launch mode from the FLAG_AROUT extra. Only "HEIGHT", "WEIGHT" and "SELSARIA" prefill the
     * name and allow saving.
     */
    private var launchFlag: String? = null
    private var smallImage: String? = null
    /**
     * Scene name from the intent, reduced to one locale half in initData. refreshSceneSelection
     * uses it to preselect a grid item.
     */
    private var initialSceneName: String? = null
    private lateinit var saveButton: Button
    // Both are read by the polling loop on another thread.
    @Volatile private var isConnecting: Boolean = false
    @Volatile private var isConnected: Boolean = false
    private var connectJob: Job? = null
    private var sceneList: List<UpdateNameSceneListResMsgBean>? = ArrayList()
    /**
     * Holds the intent extra as received. Edits to the text field never reach it, so finish
     * returns this original value.
     */
    private var deviceName: String? = ""
    override fun getLayoutId(): Int {
        return R.layout.reminder_activity_device_update_name_new
    }

    public override fun needEventBus(): Boolean = true

    /**
     * The views are lateinit, so initViews must run before this method. Otherwise the first
     * setText throws UninitializedPropertyAccessException.
     */
    override fun initData() {
        super.initData()
        deviceName = intent.getStringExtra("intent_device_name")
        wifiName = intent.getStringExtra("wifiName")
        wifiPassword = intent.getStringExtra("wifiPW")
        launchFlag = intent.getStringExtra("FLAG_AROUT")
        smallImage = intent.getStringExtra("smallImg")
        initialSceneName = intent.getStringExtra("intent_device_scene")
        // A comma-joined name is split at its first comma. For "A,B", a Chinese locale keeps "B"
        // and any other locale keeps "A".
        if (!initialSceneName.isNullOrEmpty() && initialSceneName!!.contains(",")) {
            initialSceneName = if (ScreenUtils.isChineseLocale(activity)) {
                initialSceneName!!.substring(initialSceneName!!.indexOf(",") + 1)
            } else {
                initialSceneName!!.substringBefore(",")
            }
        }
        // A missing or empty extra falls back to a fixed literal, so sceneName always starts
        // non-empty.
        if (initialSceneName.isNullOrEmpty()) {
            initialSceneName = "默认"
        }
        if (!initialSceneName.isNullOrEmpty()) {
            sceneName = initialSceneName
        }

        // Any other flag leaves the field, title and hint unchanged.
        when (launchFlag) {
            "HEIGHT" -> {
                nameEditText.setText(getString(R.string.height_device_name))
                titleLayout.setMiddleText(R.string.device_name)
                titleHintTextView.setText(R.string.device_name)
            }

            "WEIGHT" -> {
                nameEditText.setText(getString(R.string.weight_device_name))
                titleLayout.setMiddleText(R.string.device_name)
                titleHintTextView.setText(R.string.device_name)
            }

            "SELSARIA" -> {
                nameEditText.setText(getString(R.string.reminder_device_name))
                titleLayout.setMiddleText(R.string.baby_setting_name_settings)
                titleHintTextView.setText(R.string.baby_setting_name_settings)
            }
        }
        // The counter is based on trimmed text, so a prefilled "Scale " shows 5. The cursor is
        // then placed at index 5, not after the trailing space.
        val noBlankLength: String = nameEditText.text.toString().trim { it <= ' ' }
        val length: Int = noBlankLength.length
        countTextView.text = "${length}${activity.resources.getString(R.string.device_divided)}20"
        nameEditText.setSelection(length)
        clearImageView.visibility = if (nameEditText.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
        // This is the only place the scene list is requested. Without a successful reply the
        // adapter is never created.
        val sceneListUrl = ServerConfig.getBodyFromServer("user/scene/list", "", 0)
        requestSceneList(sceneListUrl)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2f).init()
    }

    override fun initViews() {
        super.initViews()
        recyclerView = findViewById(R.id.recyclerVie)
        titleLayout = findViewById(R.id.tl_device_sort)
        nameEditText = findViewById(R.id.et_device_name)
        clearImageView = findViewById(R.id.et_device_name_clear)
        titleHintTextView = findViewById(R.id.device_name)
        countTextView = findViewById(R.id.tv_account)
        saveButton = findViewById(R.id.saveBtn)
        initListeners()
    }

    private fun initListeners() {
        titleLayout.setOnLeftViewClickListener { v: View -> this.closeOnLeftClick(v) }
        saveButton.setOnClickListener({ v: View -> submitName(v) })
        // Calling setText inside onTextChanged fires the watcher again. Each filter therefore
        // returns at once and lets the nested call do the counting. Example: typing "a$b" sets
        // "ab", and the nested pass shows 2.
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val input: String = nameEditText.text.toString()
                if (input.contains("$")) {
                    val filtered: String = input.replace("$", "")
                    nameEditText.setText(filtered)
                    nameEditText.setSelection(filtered.length)
                    return
                }
                if (input.contains("&")) {
                    val filtered: String = input.replace("&", "")
                    nameEditText.setText(filtered)
                    nameEditText.setSelection(filtered.length)
                    return
                }
                countTextView.text = "${input.length}${activity.resources.getString(R.string.device_divided)}20"
                // The counter briefly shows the overlong length, such as 21. The truncating
                // setText then re-enters the watcher, which updates it to 20.
                if (input.length > 20) {
                    val truncated: String = input.take(20)
                    nameEditText.setText(truncated)
                    nameEditText.setSelection(20)
                    ToastUtil.showBottom2(activity, activity.resources.getString(R.string.device_name_limit))
                }
                // The clear button is shown while the field holds any text.
                if (input.isNotEmpty()) {
                    clearImageView.visibility = View.VISIBLE
                } else {
                    clearImageView.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        clearImageView.setOnClickListener { v: View -> clearName(v) }
    }

    private fun closeOnLeftClick(view: View) {
        finish()
    }

    /**
     * A blank name only shows a toast. A valid name with an unlisted launch flag does nothing,
     * which keeps launchFlag non-null when bindDevice later reaches startBlufiConfig.
     */
    private fun submitName(view: View) {
        val name: String = nameEditText.text.toString().trim { it <= ' ' }
        if (name.isNotEmpty()) {
            when (launchFlag) {
                "SELSARIA", "HEIGHT", "WEIGHT" -> {
                    val name2: String = nameEditText.text.toString().trim { it <= ' ' }
                    bindDevice(name2, getSelectedSceneName(), smallImage)
                }
            }
        } else {
            ToastUtil.showBottom2(activity, activity.resources.getString(R.string.device_name_empty))
        }
    }

    private fun clearName(view: View) {
        nameEditText.setText("")
    }

    fun isSwipeBackEnabled(): Boolean {
        return true
    }

    /**
     * Reached only after a successful connection for HEIGHT or WEIGHT. A stored empty user id
     * returns without closing the screen.
     */
    private fun queryBabyInfo() {
        val userUid: String = SpUtils.get(this, "USERUID").toString()
        if (TextUtils.isEmpty(userUid)) {
            return
        }

        val url: String = ServerConfig.getBodyFromServer("bind/baby/info/hmbb/query", RequestParamBuilder.buildUserParams(userUid), 0)
        OkHttp3Utils.getInstance().getAsync(url, object: BaseCallback<BabyInfoListBean>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(this@ReminderConnectDeviceNameActivity, resources.getString(R.string.failed_to_get_data))
                finish()
            }

            override fun onSuccess(bean: BabyInfoListBean?) {
                if (bean == null) {
                    ToastUtil.showCenter(this@ReminderConnectDeviceNameActivity, resources.getString(R.string.failed_to_get_data))
                    return
                }

                // 500713 sends the user to login. A success code binds the first baby in the list,
                // and an empty list opens the baby-info screen instead. Any other code leaves the
                // screen open with no message.
                when (bean.is_success) {
                    500713 -> {
                        Router.jumpToLogin(this@ReminderConnectDeviceNameActivity, true, true)
                    }

                    1 -> {
                        if (bean.data.list != null && bean.data.list.isNotEmpty()) {
                            val infoId: String = bean.data.list[0].id
                            bindBaby(infoId)
                        } else {
                            ARouter.getInstance().build("/app/MyFragmentBabyInfoActivity").navigation()
                            finish()
                        }
                    }
                }
            }

        })
    }

    private fun onConnectResult(
        flag: String?,
        connected: Boolean
    ) {
        // Clearing this flag makes the polling loop exit at its next check. It is needed because
        // onState(true) would otherwise be called again on every pass.
        isConnecting = false
        if (connected) {
            dismissLoading()
            if ("HEIGHT" == flag || "WEIGHT" == flag) {
                queryBabyInfo()
            } else {
                finish()
            }
        } else {
            // On timeout, a CheckedFlag(true) event is posted before the screen closes with a
            // disconnect toast.
            EventBus.getDefault().post(CheckedFlag(true))
            ToastUtil.showLongCenter(activity, activity.resources.getString(R.string.baby_remind_disconnect))
            dismissLoading()
            finish()
        }
    }

    // Polls on a background thread until the device reports connected or 30 s pass.
    fun checkConnectState(onState: (Boolean) -> Unit) {
        val start: Long = System.currentTimeMillis()
        // The loop runs on the IO dispatcher and switches to Main only to call onState.
        // withContext waits for onState to return, so isConnecting is already false when the loop
        // condition is checked again.
        connectJob = MainScope().launch(Dispatchers.IO) {
            while (isActive && isConnecting) {
                if (isConnected) {
                    withContext(Dispatchers.Main) { onState(true) }
                } else if (System.currentTimeMillis() - start > 30000 && !isConnected) {
                    withContext(Dispatchers.Main) { onState(false) }
                    break
                }
            }
        }
    }

    /**
     * Each of the three flags maps to its own type code, and any other flag maps to 0. wifiName
     * and wifiPassword go through Kotlin's nullable toString, so a missing extra becomes the text
     * "null". A null name becomes "".
     */
    fun buildBlufiBean(name: String?, flag: String?): BlufiBean {
        val typeCode: Int = when {
            "SELSARIA" == flag -> 7
            "WEIGHT" == flag -> 23
            "HEIGHT" == flag -> 24
            else -> 0
        }
        return BlufiBean(
            typeCode,
            "config_net",
            wifiName.toString(),
            wifiPassword.toString(),
            name.orEmpty(),
            "CN"
        )
    }

    /**
     * Returns "" when the adapter was never built. Otherwise it stores the last checked item's
     * name in sceneName. With nothing checked, it returns whatever sceneName already held.
     */
    fun getSelectedSceneName(): String? {
        if (!this::sceneAdapter.isInitialized) {
            return ""
        }
        for (bean: UpdateNameSceneListResMsgBean in sceneAdapter.data) {
            if (bean.isChecked) {
                sceneName = bean.sceneName
            }
        }
        return sceneName
    }

    /**
     * Uses the same first-comma split as initData, but an empty input falls back to the
     * scene_default resource. The result is also stored in sceneName.
     */
    fun processSceneName(name: String?): String {
        sceneName = if (!TextUtils.isEmpty(name)) {
            if (name!!.contains(",")) {
                if (ScreenUtils.isChineseLocale(activity)) {
                    name.substringAfter(",")
                } else {
                    name.substringBefore(",")
                }
            } else {
                name
            }
        } else {
            this.getString(R.string.scene_default)
        }
        return sceneName!!
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setupRecyclerView() {
        // The adapter takes the fetched list. The first item is already checked, so one scene is
        // selected even when initialSceneName matches nothing.
        sceneAdapter = SceneAdapter(sceneList)
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                SizeUtils.dp2px(10f),
                SizeUtils.dp2px(10f)
            )
        )
        recyclerView.adapter = sceneAdapter
        // A tap routes through selectScene, which keeps exactly one item checked.
        sceneAdapter.setOnItemClickListener(
            { position: Int -> selectScene(position) })
        if (!TextUtils.isEmpty(initialSceneName)) {
            refreshSceneSelection()
        }
    }

    /**
     * Every exit, whether back, error, timeout or success, passes through here. With no scene
     * grid, getSelectedSceneName gives "" and the result carries the scene_default string.
     */
    override fun finish() {
        val bundle: Bundle = Bundle()
        bundle.putString("deviceName", deviceName)
        bundle.putString("intent_device_scene", processSceneName(getSelectedSceneName()))
        val intent: Intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * All items are cleared before one is checked, which keeps the selection to a single item.
     */
    private fun selectScene(position: Int) {
        for (bean: UpdateNameSceneListResMsgBean in sceneAdapter.data) {
            bean.isChecked = false
        }
        sceneAdapter.data[position].isChecked = true
        sceneAdapter.notifyDataSetChanged()
    }

    fun requestSceneList(url: String) {
        showLoading()
        OkHttp3Utils.getInstance().getAsync(url, object: BaseCallback<UpdateNameSceneListResBean>() {
            // A network failure only hides the loading dialog. The grid stays empty, and saving
            // then sends an empty scene name.
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(bean: UpdateNameSceneListResBean?) {
                dismissLoading()
                if (bean == null) {
                    ToastUtil.showCenter(this@ReminderConnectDeviceNameActivity, resources.getString(R.string.failed_to_get_data))
                    return
                }

                if (500713 == bean.is_success) {
                    Router.jumpToLogin(mActivity, true, true)
                } else if (1 == bean.is_success) {
                    // A success with an empty or null list leaves the grid unbuilt.
                    sceneList = bean.data
                    if (!sceneList.isNullOrEmpty()) {
                        sceneList!![0].isChecked = true
                        setupRecyclerView()
                    }
                } else {
                    ToastUtil.showErrorCode(activity, bean.is_success)
                }
            }

        })
    }

    /**
     * Either outcome closes the screen. The response body is not inspected on success.
     */
    fun bindBaby(id: String) {
        val url: String = ServerConfig.getServerPath("bind/bind/choseBaby", 0)
        // The user id is read from the same SpUtils key as in the other requests.
        val params: Map<String, String?> = RequestParamBuilder.buildUidBabyMap(SpUtils.get(this, "USERUID").toString(), id)

        OkHttp3Utils.getInstance().postSigned(url, params, object: BaseCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(activity, resources.getString(R.string.failed_to_get_data))
                finish()
            }

            override fun onSuccess(bean: BaseBean?) {
                finish()
            }
        })
    }

    /**
     * The loading dialog stays up through code 1. It is dismissed later by onConnectResult or by
     * the HiddenFlag handler.
     */
    fun bindDevice(
        name: String?,
        sceneName: String?,
        logo: String?
    ) {
        val timeZoneId: String = TimeZone.getDefault().id
        showLoading(getText(R.string.baby_remind_connecting).toString())
        val userId: String = SpUtils.get(this, "USERUID").toString()
        val url: String = ServerConfig.getServerPath("bind/bind/bindBefore", 0)

        // The map keys are sent exactly as written, including "timeZome", since the server reads
        // these names.
        val param: HashMap<String, String?> = HashMap()
        param["userId"] = userId
        param["sceneName"] = sceneName
        param["logoName"] = logo
        param["deviceName"] = name
        param["timeZome"] = timeZoneId
        // A network error only hides the loading dialog and shows no message.
        OkHttp3Utils.getInstance().postSigned(url, param, object: BaseCallback<BindBeforBean>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }

            override fun onSuccess(bean: BindBeforBean?) {
                if (bean == null) {
                    dismissLoading()
                    ToastUtil.showCenter(activity, resources.getString(R.string.failed_to_get_data))
                    return
                }

                when (bean.is_success) {
                    500713 -> {
                        dismissLoading()
                        Router.jumpToLogin(mActivity, true, true)
                    }

                    0 -> {
                        dismissLoading()
                        ToastUtil.showBottom2(activity, bean.message)
                    }

                    1 -> {
                        // The server's data value, not the typed name, becomes the name inside the
                        // BlufiBean.
                        startBlufiConfig(bean.data, launchFlag!!)
                    }

                    else -> {
                        dismissLoading()
                        ToastUtil.showErrorCode(activity, bean.is_success)
                    }
                }
            }
        })
    }

    /**
     * Order matters here. isConnecting must be true before checkConnectState starts, because the
     * loop exits immediately while the flag is false.
     */
    fun startBlufiConfig(
        name: String?,
        flag: String?
    ) {
        val bindBean: BlufiBean = buildBlufiBean(name, flag)
        // The event is posted as sticky, so a subscriber that registers after this post still
        // receives the JSON.
        EventBus.getDefault().postSticky(TextCarrier(Gson().toJson(bindBean)))
        isConnecting = true
        checkConnectState{ connected: Boolean -> onConnectResult(flag, connected) }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshSceneSelection() {
        // With no matching scene the default selection and sceneName are kept.
        val previousName: String? = sceneName
        // processSceneName overwrites sceneName during this scan, which is why it is saved before
        // and restored after.
        val hasMatch: Boolean = sceneAdapter.data.any { processSceneName(it.sceneName) == initialSceneName }
        sceneName = previousName
        if (!hasMatch) {
            return
        }
        // If several items reduce to the same name, each of them ends up checked.
        for (bean: UpdateNameSceneListResMsgBean in sceneAdapter.data) {
            bean.isChecked = false
        }
        for (bean: UpdateNameSceneListResMsgBean in sceneAdapter.data) {
            // Names are compared after the same comma and locale split used in initData. Each
            // processSceneName call rewrites sceneName, so it is set again after the loop.
            if (processSceneName(bean.sceneName) == initialSceneName) {
                bean.isChecked = true
                sceneName = initialSceneName
            }
            sceneAdapter.notifyDataSetChanged()
        }
        sceneName = initialSceneName
    }

    /**
     * Cancelling the job makes isActive false, so no poll result reaches onState after destroy.
     */
    override fun onDestroy() {
        connectJob?.cancel()
        // Unregisters only when registered.
        if (EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().unregister(activity)
        }
        super.onDestroy()
    }


    /**
     * Because this subscriber is sticky, a HiddenFlag posted before registration is still
     * delivered. Whenever isHidden is true it closes the screen, posting ExpandedFlag first,
     * regardless of the polling state.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveIOCtrlMessage(message: HiddenFlag?) {
        if (message != null && message.isHidden) {
            EventBus.getDefault().post(ExpandedFlag(true))
            dismissLoading()
            finish()
        }
    }

    /**
     * This is the only writer of isConnected, and nothing resets it to false. One pinned event
     * therefore counts as connected for the rest of this screen's life.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveIOCtrlMessage(ioCtrlMessage: PinnedFlag?) {
        if (ioCtrlMessage != null && ioCtrlMessage.isPinned) {
            isConnected = true
        }
    }
}
