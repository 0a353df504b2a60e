/*
 * Shows the signed-in user's phone, nickname, avatar and push identifiers, read from stored
 * preferences, and handles avatar and nickname changes, the password and login-history screens,
 * logout and account clearing. An avatar change runs in this order: picker dialog, camera or album
 * launcher, compression in uploadHeadImage, storage upload in uploadHeadFile, and a server update
 * in updateHeadPortrait, after which handleHeadUpdateResult refreshes the view and the stored HEAD
 * value. The companion's pendingImagePath carries the capture path from the camera callback to
 * onCameraResult, and userId, loaded in initData, names the upload key and identifies the account
 * to clear. Each server reply is sorted the same way: null shows a fetch failure, is_success 1
 * applies the change, 500713 calls Router.jumpToLogin, and any other code is shown through
 * ToastUtil.showErrorCode.
 */
package com.bridarex.cn.aiothd.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ImagePickHelper
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.AppManager
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.ModifyUserData
import com.bridarex.device.dialog.DialogHelper
import app.config.AppConstants
import app.config.ServerConfig
import app.reminder.KeyValueSlot
import listener.DialogActionListener
import app.dialog2.DeleteAccountDialog
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.io.IOException

/**
 * 個人信息
 */
class PersonalInfoActivity : BaseActivity2(), View.OnClickListener {

    /**
     * View references stay null until initViews looks them up, so every use goes through a safe
     * call and is silently skipped while unbound.
     */
    private var titleLayout: TitleLayout? = null
    private var ivAvatar: CircleImageView? = null
    private var tvAccount: TextView? = null
    private var tvNickname: TextView? = null
    private var tvExit: TextView? = null
    private var tvDeleteData: TextView? = null
    private var pushId: TextView? = null
    private var pushToken: TextView? = null
    /**
     * Built on the first avatar click and reused by later clicks, so its listener is created only
     * once.
     */
    private var pickerDialog: Dialog? = null
    private var avatarLayout: RelativeLayout? = null
    private var nickNameLayout: RelativeLayout? = null
    private var passWordLayout: RelativeLayout? = null
    private var loginHistoryLayout: RelativeLayout? = null

    /**
     * Registered in initViews, because AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED.
     */
    private var cameraLauncher: ActivityResultLauncher<Intent>? = null
    private var albumLauncher: ActivityResultLauncher<Intent>? = null
    private var nickNameLauncher: ActivityResultLauncher<Intent>? = null

    companion object {
        /**
         * Kept in the companion, so the value is shared by every instance in the process; an empty
         * value means no capture path is known, and onCameraResult then skips the upload.
         */
        var pendingImagePath: String = ""
    }

    /**
     * Filled from the USERUID preference; it prefixes the avatar object key and is sent as the
     * userId parameter when clearing the account.
     */
    private var userId: String? = ""

    override fun getLayoutResId(): Int = R.layout.activity_personal_info

    override fun initData() {
        super.initData()
        userId = SpUtils.get(this, "USERUID")
        val phone = SpUtils.get(this, "PHONE")
        val userName = SpUtils.get(this, "USERNAME")
        val head = SpUtils.get(this, "HEAD")

        // An empty or missing stored phone or name leaves the view's existing text unchanged.
        if (!phone.isNullOrEmpty()) {
            tvAccount?.setText(phone)
        }
        if (!userName.isNullOrEmpty()) {
            tvNickname?.setText(userName)
        }
        // The registration ID and the MMKV token are read on the IO dispatcher, and the views are
        // written only after switching back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val registrationId = JPushInterface.getRegistrationID(this@PersonalInfoActivity)
            val pushToken = MMKV.defaultMMKV().decodeString("JIGUANG-PUSH-TOKEN")
            withContext(Dispatchers.Main) {
                registrationId?.let { pushId?.text = it }
                // 只显示推送令牌的首尾四位
                pushToken?.let {
                    // The local val pushToken hides the field of the same name, so the TextView is
                    // reached through the qualified name; the block returns if the view is still
                    // unbound.
                    val view = this@PersonalInfoActivity.pushToken ?: return@let
                    // take and takeLast return the whole string when it is shorter than four
                    // characters, so "abcdef123456" becomes "abcd****3456" and "ab" becomes
                    // "ab****ab".
                    val prefix = it.take(4)
                    val suffix = it.takeLast(4)
                    view.text = "$prefix****$suffix"
                }
            }
        }
        // The stored HEAD value may be null; it is passed unchanged to displayAvatar.
        displayAvatar(head)
    }

    override fun initImmersion() {
        super.initImmersion()
        ImmersionBar.with(this)
            .navigationBarColor(R.color.bg)
            .init()
    }

    override fun hasTitleBar(): Boolean {
        return false;
    }

    override fun initViews() {
        super.initViews()
        cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            this@PersonalInfoActivity.onCameraResult(result)
        }
        albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            this@PersonalInfoActivity.onAlbumResult(result)
        }
        nickNameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            this@PersonalInfoActivity.onNicknameResult(result)
        }
        titleLayout = findViewById<TitleLayout>(R.id.tl_info)
        ivAvatar = findViewById<CircleImageView>(R.id.iv_avatar)
        tvAccount = findViewById<TextView>(R.id.tv_account)
        tvNickname = findViewById<TextView>(R.id.tv_nickname)
        tvExit = findViewById<TextView>(R.id.tv_exit)
        tvDeleteData = findViewById<TextView>(R.id.tv_delete_data)
        pushId = findViewById<TextView>(R.id.pushId)
        pushToken = findViewById<TextView>(R.id.pushToken)
        avatarLayout = findViewById<RelativeLayout>(R.id.avatarLayout)
        nickNameLayout = findViewById<RelativeLayout>(R.id.nickNameLayout)
        passWordLayout = findViewById<RelativeLayout>(R.id.passWordLayout)
        loginHistoryLayout = findViewById<RelativeLayout>(R.id.loginHistoryLayout)
        // Listeners are attached only after all the lookups above, because initViewListeners reads
        // those fields.
        initViewListeners()
    }

    private fun initViewListeners() {
        titleLayout?.setMiddleText(R.string.user_information)
        titleLayout?.setOnLeftViewClickListener { view -> this@PersonalInfoActivity.onBackClicked(view) }
        // Six click sources share one listener, and onClick tells them apart by view id.
        tvExit?.setOnClickListener(this)
        tvDeleteData?.setOnClickListener(this)
        avatarLayout?.setOnClickListener(this)
        nickNameLayout?.setOnClickListener(this)
        passWordLayout?.setOnClickListener(this)
        loginHistoryLayout?.setOnClickListener(this)
    }

    private fun onBackClicked(view: View) = finish()

    /**
     * Only a confirmed capture is uploaded; the upload uses the path takePhoto last stored.
     */
    private fun onCameraResult(result: ActivityResult) {
        // A cancelled capture, or one with no stored path, uploads nothing.
        if (result.resultCode == RESULT_OK && pendingImagePath.isNotEmpty())
            this@PersonalInfoActivity.uploadHeadImage(pendingImagePath)
    }

    private fun onAlbumResult(result: ActivityResult?) {
        // If there is no result intent or no Uri, nothing happens; otherwise ImagePickHelper turns
        // the Uri into a file path before the upload.
        val data = result?.data?.data ?: return
        this@PersonalInfoActivity.uploadHeadImage(ImagePickHelper.getFilePathFromUri(this, data))
    }

    private fun onNicknameResult(result: ActivityResult?) {
        val intent = result?.data ?: return
        // If the "NickName" extra is missing, getStringExtra returns null, and setting null on a
        // TextView shows empty text.
        tvNickname?.text = intent.getStringExtra("NickName")
    }

    /**
     * 展示頭像選擇對話框
     */
    private fun showAvatarPicker() {
        if (pickerDialog == null) {
            val helper = DialogHelper.instance
            val camera = resources.getString(R.string.personal_camera)
            val album = resources.getString(R.string.personal_album)
            val cameraColor = resources.getColor(R.color.black, null)
            val albumColor = resources.getColor(R.color.black, null)
            pickerDialog = helper.createChoiceDialog(
                this, camera, album, cameraColor, albumColor,
                object : DialogActionListener {
                    override fun onFirstClick(dialog: Dialog) {
                        // The permission helper reports the capture path through this callback; a
                        // null path is stored as an empty string, so onCameraResult will not
                        // upload.
                        this@PersonalInfoActivity.let { self ->
                            ImagePickHelper.requestCameraPermission(self.mContext, self.cameraLauncher) { path ->
                                pendingImagePath = path ?: ""
                            }
                        }
                        // The dialog is dismissed right after the request, whether or not the
                        // permission is granted.
                        dialog.dismiss()
                    }

                    override fun onSecondClick(dialog: Dialog) {
                        this@PersonalInfoActivity.let { self ->
                            ImagePickHelper.requestGalleryPermission(self.mContext, self.albumLauncher)
                        }
                        dialog.dismiss()
                    }
                }
            )
        }
        pickerDialog?.show()
    }

    /**
     * 確認後清除賬號
     */
    private fun showDeleteDataConfirm() {
        // The dialog passes a model string to cleanAccount, which appends it in brackets to the
        // device info.
        DeleteAccountDialog.show(this) { model ->
            this@PersonalInfoActivity.cleanAccount(model)
        }
    }

    private fun handleCleanAccountResult(bean: BaseBean?) {
        when {
            bean == null -> ToastUtil.showError(this, resources.getString(R.string.failed_to_get_data))

            bean.is_success == 1 -> {
                // Navigation to the login route starts first; then the stored profile keys and the
                // cache directories are removed, and this activity is finished.
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/LoginActivity").navigation()
                SpUtils.remove(this, "HEAD")
                SpUtils.remove(this, "USERNAME")
                SpUtils.remove(this, "ACCOUNT")
                SpUtils.remove(this, "PHONE")
                FileUtils.delete(AppConstants.tempDir)
                FileUtils.delete(AppConstants.CACHE_PATH_CONTACTS)
                FileUtils.delete(AppConstants.CACHE_PATH_VOLLEY)
                FileUtils.delete(AppConstants.CACHE_PATH_FORECAST)
                FileUtils.delete(AppConstants.CACHE_PATH_LIVESTOCK)

                ActivityNavigator.finish(this)
            }

            // Unlike logout, this reply is checked for success before code 500713.
            bean.is_success == 500713 -> Router.jumpToLogin(this, true, true)

            else -> ToastUtil.showErrorCode(this, bean.is_success)
        }
    }

    /**
     * The loading indicator shown here is hidden in both callbacks below.
     */
    private fun cleanAccount(model: String) {
        showLoading()
        val params = mutableMapOf<String, String?>().apply {
            put("userId", userId)
            // For device info "X" and model "Y", the value sent is "X[Y]".
            put("model", ScreenUtils.getDeviceInfo() + "[" + model + "]")
        }
        val url = ServerConfig.getServerPath("user/api/auth/v1/cleanAccount", 0)

        // 发送请求
        OkHttp3Utils.getInstance().postSigned(url, params, object : BaseCallback<BaseBean>() {
            // A network failure only hides the loading indicator and shows no message.
            override fun onFailure(call: Call, e: IOException) {
                this@PersonalInfoActivity.hideLoading()
            }

            override fun onSuccess(bean: BaseBean) {
                this@PersonalInfoActivity.hideLoading()
                this@PersonalInfoActivity.handleCleanAccountResult(bean)
            }
        })
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.avatarLayout) {
            showAvatarPicker()
        } else if (id == R.id.nickNameLayout) {
            val bundle = Bundle()
            // The loop below trims characters at or below the space character from both ends: "
            // Tom \n" becomes "Tom", and an empty or all-blank name becomes "".
            var value: CharSequence = tvNickname?.text.toString()
            var start = 0
            var end = value.length - 1

            // 去除首尾空白字符
            var startedPadding = false
            while (start <= end) {
                // While startedPadding is false, the loop moves start forward; once a visible
                // character is found, it moves end backward from the other side.
                val c: Char = value[if (startedPadding) end else start]
                val isPadding = c <= ' '

                if (!startedPadding) {
                    if (isPadding) {
                        start++
                    } else {
                        startedPadding = true
                    }
                } else {
                    if (isPadding) {
                        end--
                    } else {
                        break
                    }
                }
            }

            // end + 1 is used because subSequence excludes its end index; for a blank name start
            // ends past end, so the result is empty.
            bundle.putString("NickName", value.subSequence(start, end + 1).toString())
            val intent = Intent(this, PersonalInfoModifyActivity::class.java)
            intent.putExtras(bundle)
            // The edited name comes back through onNicknameResult.
            nickNameLauncher?.launch(intent)
        } else if (id == R.id.passWordLayout) {
            ActivityNavigator.start(
                this,
                ChangePasswordActivity::class.java,
                null
            )
        } else if (id == R.id.loginHistoryLayout) {
            ActivityNavigator.start(
                this,
                LoginHistoryActivity::class.java,
                null
            )
        } else if (id == R.id.tv_exit) {
            requestLogout()
        } else if (id == R.id.tv_delete_data) {
            showDeleteDataConfirm()
        }
    }

    /**
     * 上傳頭像圖像
     */
    private fun uploadHeadImage(path: String) {
        // The loading indicator stays up through compression, upload and the server update; it is
        // hidden by onUploadError or by the updateHeadPortrait callbacks.
        showLoading()
        ImagePickHelper.compressImage(
            this,
            path,
            { file ->
                this@PersonalInfoActivity.uploadHeadFile(file)
            },
            { e -> this@PersonalInfoActivity.onUploadError(e) }
        )
    }

    private fun handleLogoutResult(data: BaseBean?) {
        when {
            data == null -> ToastUtil.showError(this, resources.getString(R.string.failed_to_get_data))

            // Code 500713 is checked before success, so it always routes to Router.jumpToLogin.
            500713 == data.is_success -> Router.jumpToLogin(this, true, false)

            data.is_success == 1 -> {
                // Logout removes USERUID and jpush_regist_id, while clearing the account removes
                // PHONE instead.
                SpUtils.remove(this, "HEAD")
                SpUtils.remove(this, "USERNAME")
                SpUtils.remove(this, "ACCOUNT")
                SpUtils.remove(this, "USERUID")
                SpUtils.remove(this, "jpush_regist_id")

                FileUtils.delete(AppConstants.tempDir)

                // The login route opens with CLEAR_TOP and a push transition, and AppManager then
                // finishes every activity it tracks.
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/LoginActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .withTransition(com.landador.obvera.R.anim.push_left_in, com.landador.obvera.R.anim.push_left_out)
                    .navigation()

                AppManager.getInstance().finishAll()
            }

            else -> ToastUtil.showErrorCode(this, data.is_success)
        }
    }

    /**
     * 登出
     */
    private fun requestLogout() {
        showLoading()
        // The logout request is a GET whose URL is built by ServerConfig.getBodyFromServer with an
        // empty body.
        val url = ServerConfig.getBodyFromServer("user/api/auth/v1/logout", "", 0)
        OkHttp3Utils.getInstance()
            .getAsync(url, object : BaseCallback<BaseBean>() {

                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                }

                override fun onSuccess(data: BaseBean) {
                    hideLoading()
                    handleLogoutResult(data)
                }
            })
    }

    /**
     * 展示头像图像
     */
    private fun displayAvatar(uri: String?) {
        // Nothing is loaded while the view is unbound; OssUtils turns the stored value into a URL
        // and delivers it through the callback.
        val view = ivAvatar ?: return
        OssUtils.downloadHeadCover(uri) { url ->
            this@PersonalInfoActivity.let { instance ->
                GlideProvider.getRequestManager(instance)?.load(url)
                    ?.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    ?.skipMemoryCache(true)
                    ?.placeholder(R.drawable.default_head)
                    ?.error(R.drawable.default_head)
                    ?.dontAnimate()?.into(view) ?: Unit
            }
        }
    }

    private fun onUploadError(e: Throwable) {
        hideLoading()
    }

    /**
     * 上传头像到 用户ID/head/ 目录下，文件名为 head_ + 当前时间毫秒数对100000取余
     */
    private fun uploadHeadFile(file: File) {
        // For userId "42" at 1700000123456 ms, the remainder is 23456, giving
        // "42/head/head_23456.jpg".
        val objectKey = "$userId/head/head_${System.currentTimeMillis() % 100000}.jpg"
        OssUtils.uploadAndGetUrl(file, objectKey)
        // The compressed local file is deleted once the upload call returns, and the server is
        // then sent the object key rather than the file.
        FileUtils.delete(file)
        updateHeadPortrait(objectKey)
    }

    /**
     * 更新头像信息到后台服务器
     */
    private fun updateHeadPortrait(head: String) {
        // The key is sent as the imageBase field, built by UrlParamUtil.toDataMap from a
        // query-style string.
        val payload = UrlParamUtil.toDataMap("imageBase=" +head)
        val url = ServerConfig.getServerPath("user/api/auth/v1/settingHeadPortrait", 0)
        OkHttp3Utils.getInstance().postAsync(
            url, payload,
            object : BaseCallback<ModifyUserData>() {
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                }

                override fun onSuccess(data: ModifyUserData) {
                    hideLoading()
                    handleHeadUpdateResult(data)
                }
            }
        )
    }

    private fun handleHeadUpdateResult(data: ModifyUserData?) = when {
        data == null -> ToastUtil.showError(this, resources.getString(R.string.failed_to_get_data))

        500713 == data.is_success -> Router.jumpToLogin(this, true, true)

        data.is_success == 1 -> {
            ToastUtil.showSuccess(this, resources.getString(R.string.update_successful))
            // The server-returned img value drives the displayed avatar, the event and the stored
            // HEAD, and it may be null.
            val imgUrl = data.data?.img
            displayAvatar(imgUrl)
            val w = KeyValueSlot("modifyHead", imgUrl)
            // Posting it sticky means EventBus subscribers that register later still receive the
            // latest "modifyHead" value.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(w)
            SpUtils.put(this, "HEAD", imgUrl)
        }

        else -> ToastUtil.showErrorCode(this, data.is_success)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The CommonDialog obtained for this activity is dismissed when the activity is destroyed.
        CommonDialog.getOrCreate(this).dismissDialog()
    }

}
