/*
 * Drives a screen that creates a baby record, or edits and deletes an existing one, through form
 * views, an image upload to OSS and POST requests. In edit mode, initData fills the form from
 * DiaryHomeFragment.babyList. The head image goes through a chain of steps: a pick or capture
 * result leads to uploadHeadImage, which compresses it; uploadHeadFile then uploads it under
 * headKey, and loadHeadImageFromUrl displays it. Save stays disabled until both nickname and
 * birthday have text, and submitBaby sends to the create or update endpoint according to
 * isEditMode. The companion functions receive the activity explicitly and read and write its
 * private fields, so the two share all state.
 */
package com.bridarex.feed_diary.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope

import app.dialog2.DatePickerDialog
import app.input.MaxLengthInputFilter
import app.config.ServerConfig

import com.blankj.utilcode.util.FileUtils
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ImagePickHelper
import com.bridarex.baselib.util.RequestParamBuilder
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.base.DiaryActivity
import com.bridarex.feed_diary.data.GalraRaBean
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.FeedBaby
import com.bridarex.feed_diary.http.HttpUtils

import diary.home.DiaryHomeFragment

import app.diary.ui.DeviceSelectDialog
import app.diary.ui.ImageSourceDialog

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call

import listener.DialogActionListener

/**
 * 添加宝宝
 */
class DiaryCreateBabyActivity : DiaryActivity() {
    /**
     * The views are assigned in initViews and stay null before that, which is why every access
     * uses a safe call.
     */
    private var titleLayout: TitleLayout? = null
    private var headImage: AppCompatImageView? = null
    private var nicknameInput: ClearEditText? = null
    private var sexGroup: RadioGroup? = null
    private var birthdayText: TextView? = null
    private var deviceText: TextView? = null
    private var saveButton: CardView? = null

    /**
     * Written by onPhotoPathReceived when the camera is opened and read later by onCameraResult,
     * so it holds the path for the most recent capture request.
     */
    private var cameraImagePath = ""
    /**
     * Object key of the uploaded head image, set in uploadHeadFile. While it is empty, submitBaby
     * omits the "img" parameter, so an edit without a new photo sends no img at all.
     */
    private var headKey = ""
    /**
     * The last value passed to loadHeadImageFromUrl. Once it is non-empty, onSexChanged stops
     * replacing the avatar with the default drawable.
     */
    private var headUrl = ""
    /**
     * These three hold positions in the DateTimeHelper year, month and day lists that are handed
     * to the picker, not calendar values.
     */
    private var birthYear = 0
    private var birthMonth = 0
    private var birthDay = 0
    /**
     * Birthday text in the form year-MM-day, written by the picker's onConfirm. showBirthdayPicker
     * splits it on "-" to preselect the wheels.
     */
    private var birthDate = ""
    /**
     * Comma-separated ids from the edited baby. They are used only in loadBoundDevices to
     * preselect boundDevices.
     */
    private var deviceIds = ""
    private var babyId = ""
    private var isEditMode = false

    /**
     * Holds every device of the user whose type is in deviceTypes. boundDevices is the selection
     * among them: it is handed to DeviceSelectDialog and shown by showDeviceNames, and submitBaby
     * builds the deviceId parameter from it.
     */
    private val devices: ArrayList<DataBean> = arrayListOf()
    private val boundDevices: ArrayList<DataBean> = arrayListOf()

    /**
     * Both launchers are registered in initViews and fed by ImagePickHelper's permission requests.
     * Their results arrive in onAlbumResult and onCameraResult.
     */
    private var albumLauncher: ActivityResultLauncher<Intent>? = null
    private var cameraLauncher: ActivityResultLauncher<Intent>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_create_baby
    }

    override fun initData() {
        super.initData()
        // The request is asynchronous, and its success callback reads deviceIds, which is assigned
        // further down in this method for edit mode.
        loadBoundDevices()

        // With no extras the screen stays in create mode. Any extras at all switch it to edit mode
        // for the baby at "position" in DiaryHomeFragment.babyList.
        val bundle = intent.extras ?: return
        // Bundle.getInt returns 0 for a missing key, so extras without "position" select the first
        // baby in the list.
        val position = bundle.getInt("position")
        val baby: FeedBaby = DiaryHomeFragment.babyList[position]
        isEditMode = true
        deviceIds = baby.deviceId ?: ""
        babyId = baby.id ?: ""

        // In edit mode the title becomes the info text and the right view shows the delete action.
        // The right-click listener is bound in initViews in both modes.
        titleLayout?.setMiddleText(resources.getString(R.string.diary_baby_info))
        titleLayout?.setRightText(resources.getString(R.string.diary_delete_baby))
        fillForm(baby)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init()
    }

    override fun initViews() {
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED, so both registrations come first in initViews.
        albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onAlbumResult(this@DiaryCreateBabyActivity, result) }
        cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onCameraResult(this@DiaryCreateBabyActivity, result) }
        super.initViews()

        titleLayout = findViewById(R.id.titleLayout)
        titleLayout?.setMiddleText(resources.getString(R.string.diary_add) + resources.getString(R.string.diary_baby))
        titleLayout?.setOnLeftViewClickListener { v -> onBackClick(this@DiaryCreateBabyActivity, v) }
        titleLayout?.setOnRightViewClickListener { v -> showDeleteDialog(this@DiaryCreateBabyActivity, v) }

        headImage = findViewById(R.id.babyHeadIv)
        nicknameInput = findViewById(R.id.inputBabyNickName)
        // The nickname length is limited by a MaxLengthInputFilter built with 10.
        nicknameInput?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(10, this@DiaryCreateBabyActivity))
        sexGroup = findViewById(R.id.selectBabySex)
        birthdayText = findViewById(R.id.inputBabyBirthday)
        deviceText = findViewById(R.id.nursingMachineType)
        saveButton = findViewById(R.id.saveBabyInfo)

        bindListeners()
    }

    private fun fillForm(baby: FeedBaby) {
        birthDate = baby.dateBirth ?: ""
        birthdayText?.text = birthDate
        // This maps sex to a radio child index: sex 1 selects child 0, and any other value, such
        // as 2, selects child 1.
        val sexIndex = if (baby.sex == 1) 0 else 1
        val nickname = baby.nickname
        (sexGroup?.getChildAt(sexIndex) as RadioButton).isChecked = true
        nicknameInput?.setText(nickname)

        // Without a stored image, the default boy or girl drawable is shown according to sex.
        // Otherwise the image is fetched through OSS, which also sets headUrl.
        if (baby.img.isNullOrEmpty()) {
            headImage?.let {
                GlideProvider.getRequestManager(this@DiaryCreateBabyActivity)
                    ?.load(if (baby.sex == 1) R.drawable.boy_baby else R.drawable.girl_baby)
                    ?.into(it)
            }
        } else {
            loadHeadImageFromUrl(baby.img)
        }

        // A filled edit form is saveable at once, so the button is enabled directly instead of
        // waiting for a text change.
        saveButton?.isEnabled = true
        saveButton?.alpha = 1f
    }

    private fun loadBoundDevices() {
        // The request posts the current user's params. onError is empty, so on failure devices
        // stays empty and openDeviceSelector does nothing.
        val url = ServerConfig.baseUrl + "bind/bind/getDeviceByUserId"
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildUserParams(currentUserId())), object : BaseCallback<GalraRaBean>() {
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(galraRaBean: GalraRaBean) {
                // A response with is_success other than 1 leaves both device lists unchanged.
                if (galraRaBean.is_success != 1) return
                galraRaBean.data?.forEach { bean ->
                    if (bean.deviceType in deviceTypes) {
                        devices.add(bean)
                        // Each kept device is compared with every id in deviceIds; for example,
                        // "a,b" adds the devices whose deviceId is "a" or "b" to boundDevices.
                        deviceIds.split(",").forEach { id ->
                            if (bean.deviceId == id) {
                                boundDevices.add(bean)
                            }
                        }
                        // The device label is a view, so the refresh is posted to the UI thread.
                        // It runs once per device that passes the type filter.
                        runOnUiThread { showDeviceNames() }
                    }
                }
            }
        })
    }

    private fun showDeviceNames() {
        // With no bound devices the label keeps whatever text it had.
        if (boundDevices.isEmpty()) return
        val builder = StringBuilder()
        for (bean in boundDevices) {
            builder.append(bean.deviceName).append("\n")
        }
        // This strips the trailing separator: two devices A and B give "A\nB\n", which becomes
        // "A\nB".
        builder.deleteCharAt(builder.lastIndexOf("\n"))
        deviceText?.text = builder
    }

    private fun bindListeners() {
        headImage?.setOnClickListener { view -> onHeadClick(this@DiaryCreateBabyActivity, view) }
        birthdayText?.setOnClickListener { view -> onBirthdayClick(this@DiaryCreateBabyActivity, view) }
        nicknameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onNicknameChanged(this@DiaryCreateBabyActivity)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        sexGroup?.setOnCheckedChangeListener { group, checkedId -> onSexChanged(this@DiaryCreateBabyActivity, group, checkedId) }
        deviceText?.setOnClickListener { view -> onDeviceClick(this@DiaryCreateBabyActivity, view) }
        saveButton?.apply {
            // The button starts dimmed and disabled. refreshSaveState, or fillForm in edit mode,
            // enables it.
            alpha = 0.3f
            isEnabled = false
            setOnClickListener { view -> onSaveClick(this@DiaryCreateBabyActivity, view) }
        }
    }

    private fun showBirthdayPicker() {
        val year: String
        val month: String
        val day: String
        // With no birthday yet the picker opens on today's date. One is added because
        // Calendar.MONTH is zero-based. A stored "2023-05-09" splits into "2023", "05" and "09".
        if (birthDate.isEmpty()) {
            val calendar: Calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR).toString()
            month = (calendar.get(Calendar.MONTH) + 1).toString()
            day = calendar.get(Calendar.DAY_OF_MONTH).toString()
        } else {
            val split = birthDate.split("-")
            year = split[0]
            month = split[1]
            day = split[2]
        }

        birthYear = DateTimeHelper.indexOfYear(year)
        // Converting the month through toInt drops a leading zero ("05" becomes "5") before the
        // index lookup. Year and day are passed as they are.
        birthMonth = DateTimeHelper.indexOfMonth(month.toInt().toString())
        birthDay = DateTimeHelper.indexOfDay(day)

        DatePickerDialog.getInstance(this@DiaryCreateBabyActivity).setCancelText(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color)).setTitle(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color)).setOptions(DateTimeHelper.getYearList(), DateTimeHelper.getMonthList(), DateTimeHelper.getDaysOfMonth(), birthYear, birthMonth, birthDay).setCallback(object : DatePickerDialog.DatePickerCallback {
            override fun onCancel(dialog: Dialog?) {
                dialog?.dismiss()
            }

            override fun onConfirm(dialog: Dialog?, year: String?, month: String?, day: String?, yearIndex: Int, monthIndex: Int, dayIndex: Int) {
                // Suffix characters are stripped and the month is padded to two digits: "5月" gives
                // 5, which is written as "05". A null month gives 0, written as "00".
                val monthValue = month?.replace("月", "")?.toInt() ?: 0
                birthDate = "${year?.replace("年", "")}-${if (monthValue < 10) "0$monthValue" else monthValue}-${day?.replace("日", "")}"
                birthdayText?.text = birthDate
                // A new birthday can complete the form, so save availability is recomputed here.
                refreshSaveState()
            }
        }).show(this@DiaryCreateBabyActivity)
    }

    private fun openDeviceSelector() {
        // When the device list is empty, or the device request failed or has not returned yet,
        // tapping does nothing.
        if (devices.isEmpty()) return
        DeviceSelectDialog.show(this@DiaryCreateBabyActivity, devices, boundDevices) { onDeviceSelectionDone(this@DiaryCreateBabyActivity) }
    }

    private fun loadHeadImageFromUrl(url: String) {
        // headUrl is recorded before the download, so later sex changes no longer overwrite the
        // avatar.
        headUrl = url
        headImage?.let { image ->
            OssUtils.downloadHeadCover(url) { localPath ->
                loadHeadImage(this@DiaryCreateBabyActivity, image, localPath) ?: Unit
            }
        }
    }

    private fun uploadHeadImage(path: String) {
        // Compression runs first and only its resulting file is uploaded. Compression errors go to
        // onHeadImageError, which ignores them.
        ImagePickHelper.compressImage(this@DiaryCreateBabyActivity, path, { file -> onHeadImageReady(this@DiaryCreateBabyActivity, file) }, { error -> onHeadImageError(error) })
    }

    private fun uploadHeadFile(file: File) {
        showLoading()
        // The key build, the upload and the file delete run on the IO dispatcher. For example,
        // user "u1" at a millisecond value ending in 1234567 gets "u1/UserFile/head_34567.jpg",
        // because the value is taken modulo 100000.
        lifecycleScope.launch(Dispatchers.IO) {
            headKey = currentUserId() + "/UserFile/head_" + System.currentTimeMillis() % 100000 + ".jpg"
            // The URL returned by the upload is not used. Display goes through showHeadImage with
            // headKey, which makes the key the value of headUrl.
            OssUtils.uploadAndGetUrl(file, headKey)
            // The compressed copy is deleted once the upload call returns.
            FileUtils.delete(file)
            // Views and the loading indicator must be touched on the main thread, hence the switch
            // before updating them.
            withContext(Dispatchers.Main) {
                showHeadImage(this@DiaryCreateBabyActivity, getHeadKey(this@DiaryCreateBabyActivity))
                hideLoading()
            }
        }
    }

    private fun submitBaby() {
        showLoading()
        val params: HashMap<String, String> = hashMapOf()
        params["userId"] = currentUserId()
        params["id"] = babyId
        params["nickname"] = nicknameInput?.text?.toString() ?: ""
        // The maleBaby button maps to 1. Any other state, including no selection, maps to 2.
        params["sex"] = (if (sexGroup?.checkedRadioButtonId == R.id.maleBaby) 1 else 2).toString()
        // The birthday is read from the label, which always holds the same text as birthDate after
        // fillForm or the picker.
        params["dateBirth"] = birthdayText?.text?.toString() ?: ""
        // The request carries the current selection, not the original deviceIds; devices with a
        // null deviceId are skipped.
        params["deviceId"] = boundDevices.mapNotNull { it.deviceId }.joinToString(",")
        if (headKey.isNotEmpty()) {
            params["img"] = headKey
        }

        // isEditMode picks the update endpoint and otherwise the create endpoint. The response
        // goes to onBabySaved and a failure goes to onBabySaveFailed.
        HttpUtils.sendPost(this@DiaryCreateBabyActivity, if (isEditMode) "/feed/baby/update" else "/feed/baby/create", params, { response -> onBabySaved(this@DiaryCreateBabyActivity, response) }, { error -> onBabySaveFailed(this@DiaryCreateBabyActivity, error) })
    }

    /**
     * This runs only after the confirm button in DeleteDialogListener. The user and baby ids are
     * posted to the delete endpoint.
     */
    private fun requestDeleteBaby() {
        showLoading()
        val params: HashMap<String, String> = hashMapOf()
        params["userId"] = currentUserId()
        params["id"] = babyId
        HttpUtils.sendPost(this@DiaryCreateBabyActivity, "/feed/baby/delete", params, { response -> onBabyDeleted(this@DiaryCreateBabyActivity, response) }, { error -> onBabyDeleteFailed(this@DiaryCreateBabyActivity, error) })
    }

    private fun refreshSaveState() {
        // Save needs only a non-empty nickname and birthday; sex and devices are not checked.
        if ((nicknameInput?.text?.toString()?.length ?: 0) > 0 && (birthdayText?.text?.toString()?.length ?: 0) > 0) {
            saveButton?.isEnabled = true
            saveButton?.alpha = 1f
        } else {
            saveButton?.isEnabled = false
            saveButton?.alpha = 0.3f
        }
    }

    companion object {
        // 可关联到宝宝的设备类型
        private val deviceTypes: IntArray = intArrayOf(3, 5, 32, 9, 30, 34, 38, 31, 33, 37, 22)

        private fun onBackClick(activity: DiaryCreateBabyActivity, view: View) {
            activity.finish()
        }

        private fun showDeleteDialog(activity: DiaryCreateBabyActivity, view: View) {
            // The dialog confirm and cancel buttons are handled by DeleteDialogListener, which
            // holds this activity.
            CommonDialog.getOrCreate(activity).setContentAndColor(activity.resources.getString(R.string.diary_delete_baby_tips), activity.resources.getColor(R.color.basis_black, null)).setCancelText(activity.resources.getString(R.string.common_dialog_cancel)).setConfirmTextAndColor(activity.resources.getString(R.string.dialog_delete), activity.resources.getColor(R.color.diary_delete_baby, null)).setListener(DeleteDialogListener(activity)).show()
        }

        private fun onAlbumResult(activity: DiaryCreateBabyActivity, result: ActivityResult?) {
            // A null result, intent or uri, as from a cancelled pick, stops the flow before any
            // upload.
            if (result == null) return
            val data: Intent? = result.data
            if (data == null) return
            val uri: Uri? = data.data
            if (uri == null) return
            // The content uri is resolved to a file path because the compression step takes a
            // path.
            activity.uploadHeadImage(ImagePickHelper.getFilePathFromUri(activity, uri))
        }

        private fun onCameraResult(activity: DiaryCreateBabyActivity, result: ActivityResult?) {
            // Only a confirmed capture is uploaded. The path comes from onPhotoPathReceived, which
            // takePhoto reported when the camera was opened.
            if (result?.resultCode != Activity.RESULT_OK) return
            activity.uploadHeadImage(activity.cameraImagePath)
        }

        private fun onHeadClick(activity: DiaryCreateBabyActivity, view: View) {
            ImageSourceDialog.show(activity, { openCamera(activity) }, { openAlbum(activity) })
        }

        private fun openCamera(activity: DiaryCreateBabyActivity) {
            // The path callback fires when the camera is launched, so cameraImagePath is set
            // before onCameraResult reads it. A null path is stored as an empty string.
            ImagePickHelper.requestCameraPermission(activity, activity.cameraLauncher) { path -> onPhotoPathReceived(activity, path ?: "") }
        }

        private fun openAlbum(activity: DiaryCreateBabyActivity) {
            ImagePickHelper.requestGalleryPermission(activity, activity.albumLauncher)
        }

        private fun onBirthdayClick(activity: DiaryCreateBabyActivity, view: View) {
            activity.showBirthdayPicker()
        }

        private fun onDeviceClick(activity: DiaryCreateBabyActivity, view: View) {
            activity.openDeviceSelector()
        }

        private fun onSaveClick(activity: DiaryCreateBabyActivity, view: View) {
            activity.submitBaby()
        }

        private fun onNicknameChanged(activity: DiaryCreateBabyActivity) {
            activity.refreshSaveState()
        }

        private fun onSexChanged(activity: DiaryCreateBabyActivity, group: RadioGroup, checkedId: Int) {
            // 已有头像时不再切换默认头像
            if (activity.headUrl.length > 0) return
            // Only the two known button ids change the avatar; any other id leaves it untouched.
            if (checkedId == R.id.maleBaby) {
                activity.headImage?.let { GlideProvider.getRequestManager(activity)?.load(R.drawable.boy_baby)?.into(it) }
            } else if (checkedId == R.id.femaleBaby) {
                activity.headImage?.let { GlideProvider.getRequestManager(activity)?.load(R.drawable.girl_baby)?.into(it) }
            }
        }

        private fun onPhotoPathReceived(activity: DiaryCreateBabyActivity, path: String) {
            activity.cameraImagePath = path
        }

        /**
         * Called with the compressed file, which uploadHeadFile deletes after the upload.
         */
        private fun onHeadImageReady(activity: DiaryCreateBabyActivity, file: File) {
            activity.uploadHeadFile(file)
        }

        private fun onHeadImageError(error: Throwable) {
        }

        private fun onDeviceSelectionDone(activity: DiaryCreateBabyActivity) {
            activity.showDeviceNames()
        }

        private fun showHeadImage(
            activity: DiaryCreateBabyActivity,
            key: String,
        ) {
            activity.loadHeadImageFromUrl(key)
        }

        /**
         * This is read inside the coroutine after the upload, when headKey already holds the key
         * built for this upload.
         */
        private fun getHeadKey(activity: DiaryCreateBabyActivity): String {
            return activity.headKey
        }

        private  fun onBabySaved(activity: DiaryCreateBabyActivity, response: String) {
            activity.hideLoading()
            // The response is parsed with Gson. If is_success is 1, onRecordSaved is called;
            // otherwise the server's msg is shown.
            val baseData = Gson().fromJson(response, DiaryBaseData::class.java)
            if (baseData.is_success == 1) {
                activity.onRecordSaved()
            } else {
                activity.showMessage(baseData.msg)
            }
        }

        /**
         * The loading indicator is hidden before reporting, so a failed save does not leave it on
         * screen.
         */
        private fun onBabySaveFailed(activity: DiaryCreateBabyActivity, error: Exception) {
            activity.hideLoading()
            activity.onRequestFailed()
        }

        private fun onBabyDeleted(activity: DiaryCreateBabyActivity, response: String) {
            activity.hideLoading()
            val baseData = Gson().fromJson(response, DiaryBaseData::class.java)
            // Only is_success 1 shows the success message. Otherwise the server's msg is shown.
            if (baseData.is_success == 1) {
                activity.showSuccessMsg("删除成功")
            } else {
                activity.showMessage(baseData.msg)
            }
        }

        /**
         * Follows the same pattern as a failed save: hide the loader, then call onRequestFailed.
         */
        private fun onBabyDeleteFailed(activity: DiaryCreateBabyActivity, error: Exception) {
            activity.hideLoading()
            activity.onRequestFailed()
        }

        private fun onDeleteConfirmed(activity: DiaryCreateBabyActivity) {
            activity.requestDeleteBaby()
        }

        private fun loadHeadImage(
            activity: DiaryCreateBabyActivity, imageView: AppCompatImageView, localPath: String?
        ): Any? {
            // The local path is loaded as a bitmap, with default_head shown while loading and on
            // error. The method always returns null.
            GlideProvider.getRequestManager(activity)
                ?.asBitmap()
                ?.load(localPath)
                ?.placeholder(R.drawable.default_head)
                ?.error(R.drawable.default_head)
                ?.into(imageView)
            return null
        }
    }

    /**
     * Confirm first sends the delete request and then dismisses the dialog. Cancel only dismisses
     * it.
     */
    private class DeleteDialogListener(private val activity: DiaryCreateBabyActivity) : DialogActionListener {
        override fun onCancel(dialog: Dialog?) {
            dialog?.dismiss()
        }

        override fun onConfirm(dialog: Dialog?) {
            onDeleteConfirmed(activity)
            dialog?.dismiss()
        }
    }
}
