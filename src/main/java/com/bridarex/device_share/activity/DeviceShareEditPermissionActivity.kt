/*
 * Lets a device owner edit what another user may do with a shared device, rename that share, or
 * remove it. onLayoutInit binds the views, registers the private-time result launcher and attaches
 * the switch listeners. onPostInit then reads the permissions from intent extras and a JSON
 * settings string and pushes them into the switches through refreshPermissionViews. From there the
 * permission fields are the single shared state: switches and the private-time screen write them,
 * and saveSettings reads them into a network call. Removal shows a confirm dialog, sends an unbind
 * notice, and deletes the share only after that notice succeeds.
 */
package com.bridarex.device_share.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device_share.R
import com.bridarex.device_share.manager.WatchTimeUtils
import app.config.ServerConfig
import dialog.ShareNicknameDialog
import listener.DialogActionListener
import share2.DeviceShareApi

/** 编辑分享权限页面 */
class DeviceShareEditPermissionActivity : BaseActivity2() {

    /**
     * Keys used both in the Bundle sent to DeviceSharePrivateTimeActivity and in the result Intent
     * read back in the launcher callback, so both directions must use the same names.
     */
    companion object
    {
        private const val START_TIME = "startTime"
        private const val END_TIME = "endTime"
        private const val DAY = "days"
        private const val PRIVATE_SETTING = "babyPrivateTimePermission"
    }

    /**
     * deviceId is the owner's device used when saving; otherDeviceId and otherUId identify the
     * share when removing it.
     */
    private var deviceId: String? = null
    private var shareName: String? = null
    private var userName: String? = null
    private var phone: String? = null
    private var otherUId: String? = null
    private var otherDeviceId: String? = null
    private var deviceType = 0
    private var position = 0
    /**
     * Each permission Int uses 0 for enabled and 1 for disabled. Audio, review, control and push
     * are sent as separate arguments on save; the rest are packed into the settings JSON.
     */
    private var musicPermission = 0
    private var videoPermission = 0
    private var audioPermission = 0
    private var speakPermission = 0
    private var reviewPermission = 0
    private var controlPermission = 0
    private var pushPermission = 0
    private var realVideoPermission = 0
    private var marvellousPermission = 0
    private var collectPermission = 0
    private var privatePermission = 0
    /**
     * Raw watch-time string from the settings JSON, either "days;start-end" or "start-end";
     * refreshPermissionViews splits it into days, startTime and endTime.
     */
    private var watchTime: String? = null
    /**
     * days, startTime and endTime start empty and are filled either from watchTime or from the
     * private-time screen's result; buildSettingsJson reassembles them on save.
     */
    private var days: String? = ""
    private var startTime: String? = ""
    private var endTime: String? = ""
    private var musicSwitch: SwitchCompat? = null
    private var videoSwitch: SwitchCompat? = null
    private var voiceSwitch: SwitchCompat? = null
    private var microSwitch: SwitchCompat? = null
    private var playbackSwitch: SwitchCompat? = null
    private var menuSwitch: SwitchCompat? = null
    private var newsSwitch: SwitchCompat? = null
    private var liveSwitch: SwitchCompat? = null
    private var wonderfulSwitch: SwitchCompat? = null
    private var collectSwitch: SwitchCompat? = null

    private var usernameText: TextView? = null
    private var accountText: TextView? = null
    private var headImage: CircleImageView? = null

    private var musicLayout: ConstraintLayout? = null
    private var videoLayout: ConstraintLayout? = null
    private var privateLayout: ConstraintLayout? = null
    private var voiceLayout: ConstraintLayout? = null
    private var microLayout: ConstraintLayout? = null
    private var menuLayout: ConstraintLayout? = null
    private var liveLayout: ConstraintLayout? = null
    private var wonderfulLayout: ConstraintLayout? = null
    private var collectLayout: ConstraintLayout? = null

    private var preLiveText: TextView? = null
    private var preVoiceText: TextView? = null
    private var preMicroText: TextView? = null
    private var prePlaybackText: TextView? = null
    private var preMenuText: TextView? = null
    private var preMusicText: TextView? = null
    private var preVideoText: TextView? = null
    private var preNewsText: TextView? = null
    private var preWonderfulText: TextView? = null
    private var preCollectText: TextView? = null
    private var privateTextView: TextView? = null
    private var privateTimesText: TextView? = null
    private var titleLayout: TitleLayout? = null

    /**
     * Filled in onLayoutInit, because the Activity Result API requires registration before the
     * activity is started; a later registration would throw.
     */
    private var privateTimeLauncher: ActivityResultLauncher<Intent>? = null

    override fun getLayoutId(): Int = R.layout.activity_device_share_edit_permission

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).navigationBarColor(R.color.color_F7).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Result handler for the private-time screen. It overwrites the local time window and
        // private flag, then redraws the private row; nothing is sent to the server until save.
        privateTimeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A result with no data, such as a plain back press, keeps the previous time window
            // and flag unchanged.
            if (data == null) {
                return@registerForActivityResult
            }
            startTime = data.getStringExtra(START_TIME)
            endTime = data.getStringExtra(END_TIME)
            days = data.getStringExtra(DAY)
            // A missing extra reads as 1, which treats private mode as off.
            privatePermission = data.getIntExtra(PRIVATE_SETTING, 1)
            if (privatePermission == 0) {
                // Private mode on but with an incomplete window shows the "set" prompt instead of
                // a time range. For example, start "08:00" with an empty end falls into this
                // branch.
                if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) {
                    privateTimesText?.visibility = View.GONE
                    privateTextView?.text = resources.getString(R.string.home_baby_private_set_go)
                } else {
                    privateTimesText?.visibility = View.VISIBLE
                    // This text is built from the time range only; refreshPermissionViews also
                    // puts the weekday text in front.
                    privateTimesText?.text = "${WatchTimeUtils.instance.formatTimeRange(currentActivity, startTime, endTime)}${getString(R.string.home_baby_privaet_tips2)}"
                    privateTextView?.text = ""
                }
            } else {
                privateTimesText?.visibility = View.GONE
                privateTextView?.text = resources.getString(R.string.home_baby_private_set_go)
            }
        }
        titleLayout = findViewById(R.id.titleLayout)
        menuLayout = findViewById(R.id.cl_menu)
        voiceSwitch = findViewById(R.id.switch_button_voice)
        microSwitch = findViewById(R.id.switch_button_micro)
        playbackSwitch = findViewById(R.id.switch_button_playback)
        menuSwitch = findViewById(R.id.switch_button_menu)
        newsSwitch = findViewById(R.id.switch_button_news)
        liveSwitch = findViewById(R.id.switch_button_live)
        wonderfulSwitch = findViewById(R.id.switch_button_wonderful)
        collectSwitch = findViewById(R.id.switch_button_collect)
        headImage = findViewById(R.id.iv_head)
        usernameText = findViewById(R.id.tv_username)
        accountText = findViewById(R.id.tv_account)
        val nicknameView = findViewById<TextView>(R.id.editNicknameView)
        preMicroText = findViewById(R.id.tv_pre_micro)
        preVoiceText = findViewById(R.id.tv_pre_voice)
        prePlaybackText = findViewById(R.id.tv_pre_playback)
        preMenuText = findViewById(R.id.tv_pre_menu)
        preNewsText = findViewById(R.id.tv_pre_news)
        preVideoText = findViewById(R.id.tv_pre_video)
        val saveView = findViewById<CardView>(R.id.editSaveView)
        preMusicText = findViewById(R.id.tv_pre_music)
        preLiveText = findViewById(R.id.tv_pre_live)
        preWonderfulText = findViewById(R.id.tv_pre_wonderful)
        preCollectText = findViewById(R.id.tv_pre_collect)
        musicSwitch = findViewById(R.id.switch_button_music)
        videoSwitch = findViewById(R.id.switch_button_video)
        privateLayout = findViewById(R.id.cl_private)
        musicLayout = findViewById(R.id.cl_music)
        privateTextView = findViewById(R.id.privateTv)
        privateTimesText = findViewById(R.id.privateTimes)
        videoLayout = findViewById(R.id.cl_video)
        voiceLayout = findViewById(R.id.cl_voice)
        microLayout = findViewById(R.id.cl_micro)
        wonderfulLayout = findViewById(R.id.cl_wonderful)
        collectLayout = findViewById(R.id.cl_collect)
        liveLayout = findViewById(R.id.cl_live)
        // All four clickable views go to the shared onClick, which branches on the view id.
        nicknameView.setOnClickListener(this)
        saveView.setOnClickListener(this)
        privateTextView?.setOnClickListener(this)
        privateLayout?.setOnClickListener(this)
        // The listeners are attached here, before onPostInit sets isChecked. Any switch whose
        // state changes from unchecked therefore fires its listener, which writes back the same 0
        // or 1 it was given.
        initSwitchListeners()
    }

    override fun onPostInit() {
        super.onPostInit()
        val intent = intent
        deviceId = intent.getStringExtra("deviceId")
        otherDeviceId = intent.getStringExtra("other_deviceId")
        otherUId = intent.getStringExtra("other_uId")
        userName = intent.getStringExtra("userName")
        position = intent.getIntExtra("position", 0)
        deviceType = intent.getIntExtra("deviceType", 0)
        val headImgPath = intent.getStringExtra("headImg")
        phone = intent.getStringExtra("phone")
        // These four default to 1 (disabled) when the extra is missing.
        audioPermission = intent.getIntExtra("permissionAudio", 1)
        reviewPermission = intent.getIntExtra("permissionReview", 1)
        controlPermission = intent.getIntExtra("permissionControl", 1)
        pushPermission = intent.getIntExtra("permissionPush", 1)
        shareName = intent.getStringExtra("shareName")
        val settingsJson = intent.getStringExtra("settings")
        // Without a settings string the JSON-backed permissions keep their field default of 0,
        // which shows them as enabled, and watchTime stays null.
        if (!settingsJson.isNullOrEmpty()) {
            val setting = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
            if (setting != null) {
                musicPermission = setting.music
                videoPermission = setting.video
                privatePermission = setting.isPrivate
                realVideoPermission = setting.realVideo
                marvellousPermission = setting.marvellous
                speakPermission = setting.allowSpeak
                collectPermission = setting.collect
                // An empty watchtime in the JSON leaves watchTime null, so no time window is
                // parsed.
                if (!TextUtils.isEmpty(setting.watchtime)) {
                    watchTime = setting.watchtime
                }
            }
        }
        // Copies the loaded permission fields into the switches and label colors, and fills the
        // private-time row.
        refreshPermissionViews(watchTime, privatePermission)
        titleLayout?.setLeftImageResource(R.drawable.titlebar_back_black)
        titleLayout?.setOnLeftViewClickListener { onBackClick(it) }
        titleLayout?.setOnRightViewClickListener { onRemoveClick(it) }
        accountText?.text = phone
        // A custom share name, when set, is shown in place of the account's user name.
        usernameText?.text = if (!shareName.isNullOrEmpty()) shareName else userName
        // Rows are hidden by device type, but their permission values are still saved. Type 3
        // leaves only the voice, micro, playback and news rows. Type 22 hides micro, voice, menu,
        // music, video and private. Types 9 and 5, and any type for which ServerConfig.isGroupFive
        // is true, hide only the live row.
        if (3 == deviceType) {
            menuLayout?.visibility = View.GONE
            musicLayout?.visibility = View.GONE
            videoLayout?.visibility = View.GONE
            privateLayout?.visibility = View.GONE
            liveLayout?.visibility = View.GONE
            wonderfulLayout?.visibility = View.GONE
            collectLayout?.visibility = View.GONE
        } else if (22 == deviceType) {
            microLayout?.visibility = View.GONE
            voiceLayout?.visibility = View.GONE
            menuLayout?.visibility = View.GONE
            musicLayout?.visibility = View.GONE
            videoLayout?.visibility = View.GONE
            privateLayout?.visibility = View.GONE
        } else if (9 == deviceType || ServerConfig.isGroupFive(deviceType) || 5 == deviceType) {
            liveLayout?.visibility = View.GONE
        }
        // The avatar loads asynchronously: OssUtils resolves headImgPath to a URL, then Glide
        // shows it, with the default head as placeholder and on error.
        headImage?.let { headView ->
            OssUtils.downloadHeadCover(headImgPath) { url ->
                GlideProvider.getRequestManager(this)
                    ?.load(url)
                    ?.placeholder(R.drawable.default_head)
                    ?.error(R.drawable.default_head)
                    ?.centerCrop()
                    ?.into(headView)
                // The callback is expected to return Unit, so the value of the Glide call chain is
                // discarded.
                Unit
            }
        }
    }

    // A permission value of 0 means enabled, 1 means disabled
    private fun initSwitchListeners() {
        // Each listener turns the switch state into the 0/1 field that saveSettings reads and
        // recolors the matching label. Switches are the only way the user edits these ten
        // permissions.
        voiceSwitch?.setOnCheckedChangeListener { _, isChecked ->
            audioPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preVoiceText, isChecked)
        }
        microSwitch?.setOnCheckedChangeListener { _, isChecked ->
            speakPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preMicroText, isChecked)
        }
        playbackSwitch?.setOnCheckedChangeListener { _, isChecked ->
            reviewPermission = if (isChecked) 0 else 1
            setPermissionTextColor(prePlaybackText, isChecked)
        }
        menuSwitch?.setOnCheckedChangeListener { _, isChecked ->
            controlPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preMenuText, isChecked)
        }
        newsSwitch?.setOnCheckedChangeListener { _, isChecked ->
            pushPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preNewsText, isChecked)
        }
        musicSwitch?.setOnCheckedChangeListener { _, isChecked ->
            musicPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preMusicText, isChecked)
        }
        videoSwitch?.setOnCheckedChangeListener { _, isChecked ->
            videoPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preVideoText, isChecked)
        }
        liveSwitch?.setOnCheckedChangeListener { _, isChecked ->
            realVideoPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preLiveText, isChecked)
        }
        wonderfulSwitch?.setOnCheckedChangeListener { _, isChecked ->
            marvellousPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preWonderfulText, isChecked)
        }
        collectSwitch?.setOnCheckedChangeListener { _, isChecked ->
            collectPermission = if (isChecked) 0 else 1
            setPermissionTextColor(preCollectText, isChecked)
        }
    }

    /**
     * Syncs all switches from the fields, then parses watchTime. For example, "X;A-B" gives days
     * "X", startTime "A" and endTime "B". A plain "A-B" sets only start and end and leaves days as
     * it was.
     */
    private fun refreshPermissionViews(watchTime: String?, isPrivate: Int) {
        setSwitchState(preVoiceText, voiceSwitch, audioPermission == 0)
        setSwitchState(preMicroText, microSwitch, speakPermission == 0)
        setSwitchState(prePlaybackText, playbackSwitch, reviewPermission == 0)
        setSwitchState(preMenuText, menuSwitch, controlPermission == 0)
        setSwitchState(preNewsText, newsSwitch, pushPermission == 0)
        setSwitchState(preMusicText, musicSwitch, musicPermission == 0)
        setSwitchState(preVideoText, videoSwitch, videoPermission == 0)
        setSwitchState(preLiveText, liveSwitch, realVideoPermission == 0)
        setSwitchState(preWonderfulText, wonderfulSwitch, marvellousPermission == 0)
        setSwitchState(preCollectText, collectSwitch, collectPermission == 0)
        // A string without "-" is ignored entirely, so startTime and endTime keep their previous
        // values.
        if (watchTime != null && watchTime.contains("-")) {
            val timeText = if (watchTime.contains(";")) {
                val segments = watchTime.split(";")
                days = segments[0]
                segments[1]
            } else {
                watchTime
            }
            // Only the first two pieces are used. "A-" gives an empty endTime, and a string with
            // no text before "-" gives an empty startTime.
            val timeSegments = timeText.split("-")
            startTime = timeSegments[0]
            endTime = timeSegments[1]
        }
        // Private mode on but with no parseable watchTime returns early, leaving the private row
        // as the layout defines it.
        if (isPrivate == 0) {
            if (watchTime == null || !watchTime.contains("-")) {
                return
            }
            privateTimesText?.visibility = View.VISIBLE
            privateTimesText?.text =
                "${WatchTimeUtils.instance.formatWeekDays(this, days)}${WatchTimeUtils.instance.formatTimeRange(currentActivity, startTime, endTime)}${resources.getString(R.string.home_baby_privaet_tips2)}"
            privateTextView?.text = ""
        } else {
            privateTimesText?.visibility = View.GONE
            privateTextView?.text = resources.getString(R.string.home_baby_private_set_go)
        }
    }

    /**
     * Setting isChecked fires the change listener only when the state actually changes. The label
     * color is set here directly so it is correct in both cases.
     */
    private fun setSwitchState(textView: TextView?, switchCompat: SwitchCompat?, isOpen: Boolean) {
        switchCompat?.isChecked = isOpen
        setPermissionTextColor(textView, isOpen)
    }

    /**
     * Saving silently does nothing unless both the shared user's id and user name are known.
     */
    private fun saveSettings() {
        if (otherUId.isNullOrEmpty() || userName.isNullOrEmpty()) {
            return
        }
        // The ten permission values, together with the time window, are packed into a JSON string
        // via buildSettingsJson.
        val settings = buildSettingsJson(
            deviceType,
            musicPermission,
            videoPermission,
            startTime,
            endTime,
            days,
            privatePermission,
            realVideoPermission,
            marvellousPermission,
            speakPermission,
            collectPermission
        )
        // The four top-level permissions go as separate arguments next to the settings JSON.
        updateSharePermission(otherUId, audioPermission, reviewPermission, controlPermission, pushPermission, settings)
    }

    private fun buildSettingsJson(
        deviceType: Int,
        music: Int,
        video: Int,
        startTime: String?,
        endTime: String?,
        days: String?,
        isPrivate: Int,
        realVideo: Int,
        marvellous: Int,
        allowSpeak: Int,
        collect: Int
    ): String {
        // Every numeric field is always written, so the server receives the full current state
        // rather than only the changes.
        val bean = SetPermissionBean()
        bean.deviceType = deviceType
        bean.music = music
        bean.video = video
        bean.isPrivate = isPrivate
        bean.realVideo = realVideo
        bean.marvellous = marvellous
        bean.allowSpeak = allowSpeak
        bean.collect = collect
        // Watchtime is written only when both ends are present, as "days;start-end", or as
        // "start-end" when no days are set. Otherwise the field stays unset in the JSON.
        if (!startTime.isNullOrEmpty() && !endTime.isNullOrEmpty()) {
            bean.watchtime = if (!days.isNullOrEmpty()) "$days;$startTime-$endTime" else "$startTime-$endTime"
        }
        // The result is the settings string that onPostInit's Gson parsing reads back as
        // SetPermissionBean.
        return Gson().toJson(bean)
    }

    private fun updateSharePermission(
        otherUId: String?,
        audio: Int,
        review: Int,
        control: Int,
        push: Int,
        settings: String
    ) {
        // attachRequests is paired with cancelRequests in both the success and the failure
        // callback below.
        attachRequests()
        // Null ids are sent as empty strings. shareName carries any nickname chosen through the
        // nickname dialog.
        DeviceShareApi.instance.setSharePermission(this, otherUId ?: "", deviceId ?: "", shareName, position, audio, review, control, push, settings, { saveResponse ->
            cancelRequests()
            // A status of 1 closes the screen and 500713 routes to the login screen. Any other
            // status keeps the user here with an error-code toast, so the edits can be saved
            // again.
            if (500713 == saveResponse.is_success) {
                Router.jumpToLogin(currentActivity, true, true)
            } else if (1 == saveResponse.is_success) {
                finish()
            } else {
                ToastUtil.showErrorCode(currentActivity, saveResponse.is_success)
            }
        }, {
            cancelRequests()
        })
    }

    private fun setPermissionTextColor(textView: TextView?, isOpen: Boolean) {
        // Enabled permissions get a black label and disabled ones a gray label.
        textView?.setTextColor(resources.getColor(if (isOpen) R.color.basis_black else R.color.basis_gray, null))
    }

    private fun showRemoveDialog(phone: String?, otherUId: String?, otherDeviceId: String?) {
        // Outside a Chinese locale, spaces are placed around the phone number inside the
        // confirmation sentence.
        val spacedPhone = if (!ScreenUtils.isChineseLocale(currentActivity)) {
            "${resources.getString(R.string.share_manage_remove)} $phone ${resources.getString(R.string.share_manage_remove1)}"
        } else {
            "${resources.getString(R.string.share_manage_remove)}$phone${resources.getString(R.string.share_manage_remove1)}"
        }
        val cancelText = currentActivity.resources.getString(R.string.common_dialog_cancel)
        val saveText = currentActivity.resources.getString(R.string.common_dialog_ok)
        // Bottom-aligned confirm dialog, 90% of screen width, with a red confirm button; only the
        // confirm button starts removal.
        CommonDialog.getOrCreate(currentActivity)
            .setContentWithGravity(spacedPhone, currentActivity.resources.getColor(R.color.basis_black, null), Gravity.START or Gravity.CENTER_VERTICAL)
            .setCancelTextAndColor(cancelText, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(saveText, currentActivity.resources.getColor(R.color.doorbell_red, null))
            .setDialogGravity(Gravity.BOTTOM)
            .setDialogWidth((ScreenUtils.getScreenWidth(currentActivity) * 0.9).toInt())
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // The dialog closes before the network calls begin.
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    removeShare(otherUId, otherDeviceId)
                }
            }).show()
    }

    /**
     * Handles the nickname, save and private-time views registered in onLayoutInit.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.editNicknameView -> {
                // A new nickname only updates shareName and the displayed name; it reaches the
                // server on the next save.
                val fragment = ShareNicknameDialog().setOnNicknameListener { name ->
                    shareName = name
                    usernameText?.text = if (!shareName.isNullOrEmpty()) shareName else userName
                }
                fragment.show(this, shareName)
            }

            R.id.editSaveView -> saveSettings()
            // The current window and private flag are passed so the private-time screen opens
            // prefilled; its result comes back through privateTimeLauncher.
            R.id.cl_private, R.id.privateTv -> {
                val bundle = Bundle()
                bundle.putString(START_TIME, startTime)
                bundle.putString(END_TIME, endTime)
                bundle.putString(DAY, days)
                bundle.putInt(PRIVATE_SETTING, privatePermission)
                val intent = Intent(this, DeviceSharePrivateTimeActivity::class.java)
                intent.putExtras(bundle)
                privateTimeLauncher?.launch(intent)
            }
        }
    }

    /**
     * Goes through the back dispatcher, so any registered back callbacks still run.
     */
    private fun onBackClick(v: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onRemoveClick(v: View) {
        // Removal needs the user name, the other user's id and this device's id before the dialog
        // appears; removeShare then checks otherDeviceId separately.
        if (userName.isNullOrEmpty() || otherUId.isNullOrEmpty() || deviceId.isNullOrEmpty()) {
            return
        }
        showRemoveDialog(phone, otherUId, otherDeviceId)
    }

    /**
     * Removal runs in two steps: the unbind notice is sent first, and deleteShare runs only from
     * its success callback. If the notice fails, the request state is cleared and the share stays
     * in place.
     */
    private fun removeShare(otherUId: String?, otherDeviceId: String?) {
        if (otherDeviceId.isNullOrEmpty() || otherUId.isNullOrEmpty()) {
            return
        }
        attachRequests()
        DeviceShareApi.instance.pushUnbindNotice(otherUId, otherDeviceId,
            { removeShareRequest(otherUId, otherDeviceId) },
            { cancelRequests() })
    }

    /**
     * Same status handling as saving: 500713 goes to login, 1 shows a success toast and closes the
     * screen, and other codes show an error toast.
     */
    private fun removeShareRequest(otherUId: String?, otherDeviceId: String?) {
        DeviceShareApi.instance.deleteShare(this, otherUId ?: "", otherDeviceId ?: "", { deleteResponse ->
            cancelRequests()
            if (500713 == deleteResponse.is_success) {
                Router.jumpToLogin(currentActivity, true, true)
            } else if (1 == deleteResponse.is_success) {
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.remove_share_successful))
                finish()
            } else {
                ToastUtil.showErrorCode(currentActivity, deleteResponse.is_success)
            }
        }, { cancelRequests() })
    }

    /**
     * Clears request state in case the screen closes while a save or removal is still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelRequests()
    }
}
