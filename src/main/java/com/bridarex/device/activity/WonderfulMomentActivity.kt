/*
 * Shows a device's media in a tabbed pager of WonderfulMomentFragment pages and lets the user
 * select items there to delete on the server or download into the album directory. Edit mode hides
 * the tabs and locks paging, and the selection comes from the current fragment through listener
 * callbacks. A download batch fetches each item, decrypts images that carry a secret name, then
 * copies the file into the album. Its outcome is tracked by an atomic success counter plus a
 * failure list, which together drive a progress popup with retry. The "only show undownloaded"
 * switch is persisted in MMKV and mirrored in a companion flag, and deletions or LikeEvents set a
 * flag that makes finish return RESULT_OK.
 */
package com.bridarex.device.activity

import com.blankj.utilcode.util.StringUtils

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.FileUtils
import com.flyco.tablayout.SlidingTabLayout
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DaysMomentDownloadBean
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.widget.ScrollViewPager
import com.bridarex.device.R
import com.bridarex.device.fragment.WonderfulMomentFragment
import com.bridarex.device.widget.popupwindow.DaysMomentDownloadProgressPopupView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.tencent.mmkv.MMKV

import app.config.AppConstants
import app.config.ServerConfig
import app.reminder.BabyRefreshEvent
import app.reminder.LikeEvent

import listener.DialogActionListener

import com.lxj.xpopup.interfaces.SimpleCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.seconds

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class WonderfulMomentActivity : BaseActivity2(), View.OnClickListener {

    /**
     * Pager index at which edit mode was last entered, or -1 when none; the page listener
     * re-enters edit mode only when the newly selected page equals it, and each exit path except
     * exitEditMode itself resets it.
     */
    private var currentPosition: Int = -1

    @JvmField
    var downloadText: TextView? = null
    private var fragments: ArrayList<WonderfulMomentFragment> = arrayListOf()
    /**
     * Count reported by the current fragment's selection listener; delete and download act only
     * when it is above zero.
     */
    private var selectedCount: Int = 0

    @JvmField
    var deleteText: TextView? = null

    private var selectedCountText: TextView? = null

    private var tabLayout: SlidingTabLayout? = null

    private var deviceId: String? = null

    private var closeView: ImageView? = null

    private var viewPager: ScrollViewPager? = null

    private var editGroup: Group? = null

    private var userId: String? = null

    private var selectAllView: ImageView? = null

    private var showTypeLayout: RelativeLayout? = null

    private var backView: ImageView? = null

    private var collect: Int = 0

    private var deviceType: Int = 0

    /**
     * Successful saves in the current batch; atomic so increments from copy callbacks are not lost
     * whichever thread they arrive on. Together with failList it tells when every item of a batch
     * has been accounted for.
     */
    private var downloadCounter = AtomicInteger(0)

    /**
     * Items that failed in the current batch; it is passed to the progress popup and is the source
     * list for a retry.
     */
    private var failList = ArrayList<DaysMomentDownloadBean>()

    private var showSwitch: SwitchCompat? = null

    /**
     * The download progress popup, if one has been shown; progress updates go to it only while it
     * is showing.
     */
    private var popupView: BasePopupView? = null

    private var editView: ImageView? = null

    /**
     * Set after a successful delete or a delete/update LikeEvent, and once set it stays true;
     * finish then reports RESULT_OK.
     */
    private var needsResult = false

    /**
     * Decides whether the second tab exists and which events are posted after a delete.
     */
    private var flag: String? = null

    private var permissionStatus: Int = 0

    private var bottomEditArea: LinearLayout? = null

    /**
     * Undoes enterEditMode: restores the header views, re-enables the switch and paging, and tells
     * the current fragment to leave edit mode. Callers reset currentPosition themselves.
     */
    private fun exitEditMode() {
        showSwitch?.isEnabled = true
        viewPager?.setScroll(true)
        editView?.visibility = View.VISIBLE
        showTypeLayout?.visibility = View.VISIBLE
        tabLayout?.visibility = View.VISIBLE
        editGroup?.visibility = View.GONE
        bottomEditArea?.visibility = View.GONE
        backView?.visibility = View.VISIBLE
        getCurrentFragment()?.setEditMode(false)
    }

    private fun clearDownloadState() {
        failList.clear()
        downloadCounter.set(0)
    }

    /**
     * Missing string keys become empty strings and missing ints become 0; with no extras at all
     * the fields keep their initial null or 0.
     */
    private fun readIntentExtras() {
        intent?.extras?.let {
            deviceId = it.getString("deviceId", "")
            userId = it.getString("userId", "")
            flag = it.getString("flag", "")
            deviceType = it.getInt("deviceType")
            permissionStatus = it.getInt("permissionStatus")
            collect = it.getInt("collect")
        }
    }

    private fun bindClickListeners() {
        closeView?.setOnClickListener(this)
        selectAllView?.setOnClickListener(this)
        deleteText?.setOnClickListener(this)
        downloadText?.setOnClickListener(this)
        editView?.setOnClickListener(this)
        backView?.setOnClickListener(this)

        // Writes the same MMKV key that restoreFilterState reads, updates the companion flag, and
        // reloads every fragment, not only the visible one.
        showSwitch?.setOnCheckedChangeListener { _, isChecked ->
            MMKV.defaultMMKV().encode("AlbumOnlyShowUnDownloadFile", isChecked)
            showSwitch?.isEnabled = false
            // Re-enable the switch after a short delay to avoid rapid toggling
            lifecycleScope.launch {
                // Runs in lifecycleScope, so the re-enable is dropped if the activity is destroyed
                // within the two seconds.
                delay(2.seconds)
                showSwitch?.isEnabled = true
            }
            onlyShowUndownloaded = isChecked
            fragments.forEach { it.reloadData() }
        }
    }

    /**
     * The "0" clips tab is always present; the "1" tab is added only for flags in
     * WONDERFUL_VIDEO_FLAGS, e.g. flag "baby2" gives two tabs and "baby" one. Tab titles and the
     * fragments list stay index-aligned, which getCurrentFragment relies on.
     */
    private fun setupViewPager() {
        val titles = ArrayList<String>()
        fragments.clear()

        titles.add(getString(R.string.Clips))
        fragments.add(createFragment("0"))

        if (isWonderfulVideoSupported(flag)) {
            titles.add(getString(R.string.wonderful_video))
            fragments.add(createFragment("1"))
        }

        val adapter = FragmentsAdapter(supportFragmentManager, fragments)
        viewPager?.adapter = adapter
        viewPager?.let { tabLayout?.setViewPager(it, titles.toTypedArray()) }
        // Removed again in finish.
        viewPager?.addOnPageChangeListener(pageChangeListener)
    }

    override fun getLayoutId(): Int = R.layout.activity_wonderfun_moment

    /**
     * Confirming runs processSelected(true), which asks the current fragment for the selected IDs
     * and passes them to deleteFiles.
     */
    private fun showDeleteConfirm() {
        val title = getString(R.string.dialog_delete_file)
        val cancelTxt = getString(R.string.Cancel)
        val okTxt = getString(R.string.dialog_delete)
        CommonDialog.getOrCreate(this)
            .setContentAndColor(title, getColor(R.color.basis_black))
            .setCancelTextAndColor(cancelTxt, getColor(R.color.personal_text_gray_color))
            .setConfirmTextAndColor(okTxt, getColor(R.color.red))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) = dialog.dismiss()
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    processSelected(true)
                }
            })
            .show()
    }

    /**
     * Acts as a toggle: when the popup is already showing it is dismissed and no new one is
     * created. Dismissal runs onDismiss, which clears batch state and leaves edit mode.
     */
    private fun showDownloadProgress() {
        if (popupView?.isShow == true) {
            popupView?.dismiss()
            return
        }

        popupView = MusicListPopup.showDownloadProgress(mContext, object : DaysMomentDownloadProgressPopupView.OnDownloadListener {
            override fun onCancel() {
                clearDownloadState()
            }

            override fun onRetry(needFileList: List<DaysMomentDownloadBean>, downloadedFileList: List<LocalPhotoBean>) {
                // A copy is taken because failList is cleared right after; the retry becomes a new
                // batch whose total is the number of failed items.
                val uncompletedDownloadBean = ArrayList(failList)
                if (uncompletedDownloadBean.isNotEmpty()) {
                    updateDownloadProgress(0, uncompletedDownloadBean.size, 0)
                    startDownloadProcess(uncompletedDownloadBean)
                }
                failList.clear()
                downloadCounter.set(0)
            }
        }, object : SimpleCallback() {
            override fun onBackPressed(popupView: BasePopupView): Boolean {
                clearDownloadState()
                return super.onBackPressed(popupView)
            }

            // Any dismissal resets the batch counters and leaves edit mode, whatever state the
            // download is in.
            override fun onDismiss(popupView: BasePopupView) {
                failList.clear()
                downloadCounter.set(0)
                this@WonderfulMomentActivity.exitEditMode()
                super.onDismiss(popupView)
            }
        })
    }

    /**
     * Locks paging and disables the filter switch so neither can change during a selection; it
     * records the current page so the page listener can tell whether it is still on that page.
     */
    private fun enterEditMode() {
        viewPager?.setScroll(false)
        editView?.visibility = View.GONE
        showTypeLayout?.visibility = View.GONE
        backView?.visibility = View.GONE
        tabLayout?.visibility = View.GONE
        editGroup?.visibility = View.VISIBLE
        bottomEditArea?.visibility = View.VISIBLE
        currentPosition = viewPager?.currentItem ?: 0
        fragments[currentPosition].setEditMode(true)
        showSwitch?.isEnabled = false
    }

    /**
     * Runs before bindClickListeners, so setting isChecked here does not fire the switch listener;
     * the stored value defaults to false.
     */
    private fun restoreFilterState() {
        onlyShowUndownloaded = MMKV.defaultMMKV().decodeBool("AlbumOnlyShowUnDownloadFile", false)
        showSwitch?.isChecked = onlyShowUndownloaded
    }

    /**
     * Called only when every item in the batch succeeded; only the visible fragment is reloaded.
     */
    private fun notifyDownloadComplete() {
        downloadCounter.set(0)
        failList.clear()
        ToastUtil.showCenter(mContext, getString(R.string.file_download_success_to_album))
        getCurrentFragment()?.reloadData()
        currentPosition = -1
    }

    private fun isWonderfulVideoSupported(flag: String?): Boolean = flag in WONDERFUL_VIDEO_FLAGS

    /**
     * The fragment collects the selection and answers through one of the two callbacks, chosen by
     * isDelete. A download resets the counters, opens the popup at 0 of n, and then starts the
     * batch.
     */
    private fun processSelected(isDelete: Boolean) {
        val currentFragment = getCurrentFragment()
        currentFragment?.collectSelected(isDelete, object : WonderfulMomentFragment.OnSelectFileListener {
            override fun onDownloadItems(selectedItems: List<DaysMomentDownloadBean>) {
                failList.clear()
                selectedCount = 0
                downloadCounter.set(0)
                showDownloadProgress()
                updateDownloadProgress(0, selectedItems.size, 0)
                startDownloadProcess(selectedItems)
            }

            override fun onIdsSelected(selectedIds: List<String>) {
                deleteFiles(deviceId, selectedIds)
            }
        })
    }

    /**
     * Progress is pushed only when failures plus successes reach the batch total, e.g. total 5
     * with 3 successes: the second failure makes 2+3=5, giving update(3, 5, 2). The update is
     * posted to the main thread.
     */
    fun addFailItem(item: DaysMomentDownloadBean, totalSize: Int) {
        failList.add(item)
        val currentSuccess = downloadCounter.get()
        if (failList.size + currentSuccess == totalSize) {
            lifecycleScope.launch(Dispatchers.Main) {
                updateDownloadProgress(currentSuccess, totalSize, failList.size)
            }
        }
    }

    /**
     * Every fragment gets the same device parameters plus its tab type; its selection listener
     * keeps the selected-count text, selectAllView's selected state and its icon in step with the
     * fragment.
     */
    fun createFragment(type: String): WonderfulMomentFragment {
        val fragment = WonderfulMomentFragment.newInstance(deviceId, userId, flag, deviceType, permissionStatus, collect, type)
        fragment.setSelectionListener(object : WonderfulMomentFragment.OnSelectionChangedListener {
            override fun onSelectionChanged(count: Int, text: String, allSelected: Boolean) {
                selectedCount = count
                selectedCountText?.text = text
                selectAllView?.isSelected = allSelected
                selectAllView?.setImageResource(
                    if (allSelected) {
                        R.drawable.simcam_media_library_select_all
                    } else {
                        R.drawable.simcam_media_library_no_select
                    }
                )
            }
        })
        return fragment
    }

    /**
     * The IDs are sent as one comma-joined string. A null response or an IOException shows the
     * no-network toast, code 500713 routes to login, 1 removes the items locally, and any other
     * code shows an error toast.
     */
    fun deleteFiles(deviceId: String?, ids: List<String>) {
        showLoading("")
        val url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val params = RequestParamBuilder.buildDeviceBabyParams(deviceId, ScreenUtils.joinWithComma(ids))

        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<BaseBean?>() {
            override fun onError(call: Call?, e: IOException?) {
                dismissLoading()
                ToastUtil.showCenter(
                    this@WonderfulMomentActivity,
                    getString(R.string.no_net)
                )
            }

            override fun onSuccess(response: BaseBean?) {
                dismissLoading()
                if (response == null) {
                    ToastUtil.showCenter(
                        this@WonderfulMomentActivity,
                        getString(R.string.no_net)
                    )
                    return
                }
                when (response.getIs_success()) {
                    500713 -> Router.jumpToLogin(mContext, true, true)
                    1 -> {
                        try {
                            val fragment = getCurrentFragment()
                            // Edit mode is left from the fragment's OnAllDeletedListener callback
                            // rather than right away; if the local removal throws, the catch block
                            // leaves edit mode and reloads the page instead.
                            fragment?.deleteSelectedItems(ids, object : WonderfulMomentFragment.OnAllDeletedListener {
                                override fun onAllDeleted() {
                                    exitEditMode()
                                    currentPosition = -1
                                }
                            })
                        } catch (e: Exception) {
                            Log.e("WonderfulMomentActivity", StringBuilder().append("删除异常: ").append(e.message).toString(), e)
                            exitEditMode()
                            currentPosition = -1
                            getCurrentFragment()?.reloadData()
                        }

                        // Both branches post BabyRefreshEvent; only flag "baby" also posts a
                        // LikeEvent carrying the deleted IDs.
                        if (flag == "baby") {
                            EventBus.getDefault().post(
                                BabyRefreshEvent(true, null, 0, null)
                            )
                            EventBus.getDefault().post(
                                LikeEvent(true, false, deviceId, 0, ScreenUtils.joinWithComma(ids), "")
                            )
                        } else {
                            EventBus.getDefault().post(
                                BabyRefreshEvent(true, null, 0, null)
                            )
                        }
                        needsResult = true
                    }
                    else -> ToastUtil.showErrorCode(mContext, response.getIs_success())
                }
            }
        })
    }

    /**
     * Returns null when there is no pager or its current index has no matching entry in fragments.
     */
    fun getCurrentFragment(): WonderfulMomentFragment? {
        return viewPager?.currentItem
            ?.takeIf { it in fragments.indices }
            ?.let { fragments[it] }
    }

    /**
     * Serves the pre-built fragment instances, so the activity's fragments list and the pager's
     * pages are the same objects.
     */
    class FragmentsAdapter(
        fm: FragmentManager,
        private val fragments: List<Fragment>
    ) : FragmentPagerAdapter(fm, 1) {

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]
    }

    /**
     * An empty path means the download or decryption failed and is counted as a failure. Otherwise
     * the file is copied into the album directory under its own file name, and the copy result
     * goes to handleDownloadResult.
     */
    fun saveToAlbum(videoPath: String, item: DaysMomentDownloadBean, totalSize: Int) {
        if (!TextUtils.isEmpty(videoPath)) {
            val dstDir = File(AppConstants.ALBUM_DIR)
            FileUtils.createOrExistsDir(dstDir)
            ScreenUtils.copyFile(
                this,
                videoPath,
                File(dstDir, ScreenUtils.getFileName(videoPath)).path
            ) { success -> handleDownloadResult(videoPath, item, totalSize, success) }
        } else {
            addFailItem(item, totalSize)
        }
    }

    /**
     * Hides the navigation bar and pads the decor view down by the status-bar inset on a white
     * background. API 30 and above use the platform WindowInsets types; older versions go through
     * WindowInsetsCompat.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        val rootView = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView.setOnApplyWindowInsetsListener { view, windowInsets ->
                val statusBars = windowInsets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(getColor(R.color.white))
                view.setPadding(0, statusBars.top, 0, 0)
                windowInsets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsetsCompat ->
                view.setBackgroundColor(getColor(R.color.white))
                val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars())
                view.setPadding(0, insets.top, 0, 0)
                windowInsetsCompat
            }
        }
    }

    /**
     * Order matters here: extras are read before setupViewPager passes them to the fragments,
     * views are found before they are used, and listeners are bound last so restoring the switch
     * state does not fire its listener.
     */
    override fun initView() {
        super.initView()

        readIntentExtras()

        tabLayout = findViewById(R.id.stl_tab)
        viewPager = findViewById(R.id.viewpager)
        selectedCountText = findViewById(R.id.tv_media_library_selected)
        editGroup = findViewById(R.id.group_media_library_edit)
        selectAllView = findViewById(R.id.tv_media_library_select_all)
        editView = findViewById(R.id.tv_media_library_edit)
        backView = findViewById(R.id.back)
        showTypeLayout = findViewById(R.id.showTypeLayout)
        closeView = findViewById(R.id.iv_media_library_close)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        deleteText = findViewById(R.id.delete_text)
        downloadText = findViewById(R.id.download_text)
        showSwitch = findViewById(R.id.showSwitch)

        restoreFilterState()
        setupViewPager()
        bindClickListeners()
    }

    override fun finish() {
        dismissLoading()
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        if (needsResult) {
            setResult(RESULT_OK, null)
        }
        super.finish()
    }

    override fun needEventBus(): Boolean = true

    /**
     * On success the cached file is deleted and the counter incremented. The whole batch then
     * either completes, or, if failures fill the rest, is shown with its fail count; e.g. total 4
     * with one earlier failure, the third success gives 1+3=4 and update(3, 4, 1).
     */
    private fun handleDownloadResult(
        path: String,
        item: DaysMomentDownloadBean,
        totalSize: Int,
        success: Boolean
    ) {
        if (success) {
            FileUtils.delete(path)
            val current = downloadCounter.incrementAndGet()
            lifecycleScope.launch(Dispatchers.Main) {
                updateDownloadProgress(current, totalSize, 0)
                when {
                    current == totalSize -> notifyDownloadComplete()
                    failList.size + current == totalSize -> updateDownloadProgress(current, totalSize, failList.size)
                }
            }
        } else {
            addFailItem(item, totalSize)
        }
    }

    /**
     * Uses the video URL when it is non-empty, otherwise the image URL; a ".mp4" ending marks it
     * as video. Video names take the text after the last "_" and image names the text after the
     * last "/", e.g. ".../a_clip.mp4" becomes "clip.mp4" and ".../pic7" becomes "pic7.jpg".
     */
    fun downloadMedia(item: DaysMomentDownloadBean, targetLocalPath: String, totalSize: Int) {
        val url = item.getVideo()?.takeIf { it.isNotEmpty() } ?: item.getImg().orEmpty()
        val isVideo = url.endsWith(".mp4")

        val fileName = url.substring(
            url.lastIndexOf(if (isVideo) "_" else "/") + 1
        )
        // The extension check matches anywhere in the name, not only at its end.
        val finalName = if (!isVideo && !fileName.contains(Regex("\\.(jpg|png|jpeg)"))) {
            "$fileName.jpg"
        } else {
            fileName
        }

        OssUtils.downFromOSS(url, "$targetLocalPath/$finalName") { decryptedPath ->
            handleDecryptResult(item, isVideo, totalSize, decryptedPath)
        }
    }

    /**
     * Only images with a non-empty secret name are decrypted. That name is parsed as an Int,
     * deviceId's bytes are passed alongside it, and the file is decrypted in place. A result of 0
     * keeps the path; any other result yields "", which saveToAlbum counts as a failure.
     */
    private fun handleDecryptResult(
        item: DaysMomentDownloadBean,
        isVideo: Boolean,
        totalSize: Int,
        decryptedPath: String
    ) {
        if (!TextUtils.isEmpty(decryptedPath)) {
            val encryptedKey = item.getSecretName()
            val finalPath = if (encryptedKey.isNullOrEmpty() || isVideo) {
                decryptedPath
            } else {
                val result = ImageDecrypt.decryptFile(
                    decryptedPath,
                    decryptedPath,
                    encryptedKey.toInt(),
                    deviceId?.toByteArray()
                )
                if (result == 0) decryptedPath else ""
            }
            saveToAlbum(finalPath, item, totalSize)
        } else {
            saveToAlbum("", item, totalSize)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to request code 9 that reports hasDownloadFile reloads the
        // visible page.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            if (data?.getBooleanExtra("hasDownloadFile", false) == true) {
                getCurrentFragment()?.reloadData()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_media_library_close -> {
                exitEditMode()
                currentPosition = -1
            }

            R.id.tv_media_library_select_all -> {
                // Flips the icon's selected state and forwards it; the fragment's selection
                // callback may then set the state and icon again.
                selectAllView?.let {
                    it.isSelected = !it.isSelected
                    getCurrentFragment()?.selectAll(it.isSelected)
                }
            }

            R.id.delete_text -> {
                if (selectedCount > 0) {
                    showDeleteConfirm()
                } else {
                    ToastUtil.showBottom2(mContext, StringUtils.getString(R.string.select_file_please))
                }
            }

            R.id.download_text -> {
                if (selectedCount > 0) {
                    processSelected(false)
                } else {
                    ToastUtil.showBottom2(mContext, StringUtils.getString(R.string.select_file_please))
                }
            }

            R.id.tv_media_library_edit -> {
                // The delete button is shown only when permissionStatus is 0.
                deleteText?.visibility = if (permissionStatus == 0) View.VISIBLE else View.GONE
                enterEditMode()
            }

            R.id.back -> {
                finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainActivityRefreshMessageEvent(event: LikeEvent) {
        // An earlier needsResult is kept. The latest event's flags can only set it.
        needsResult = needsResult || event.isDelete || event.isUpdate

        // Events are applied to the visible fragment only; an update needs both idList and status,
        // a delete needs idList.
        if (event.isDelete || event.isUpdate) {
            try {
                when {
                    event.isUpdate && event.idList != null && event.status != null -> {
                        getCurrentFragment()?.updateBabyStatus(event.idList, event.status)
                    }

                    event.isDelete && event.idList != null -> {
                        // The single idList value is wrapped into a one-element list, and no
                        // completion listener is passed.
                        getCurrentFragment()?.deleteSelectedItems(arrayListOf(event.idList), null)
                    }
                }
            } catch (e: Exception) {
                // Any failure while applying the event falls back to a full reload of the visible
                // page.
                Log.e("WonderfulMomentActivity", StringBuilder().append("事件同步异常: ").append(e.message).toString(), e)
                getCurrentFragment()?.reloadData()
            }
        }
    }

    /**
     * Leaving the screen always drops edit mode and forgets the edit page.
     */
    override fun onPause() {
        super.onPause()
        exitEditMode()
        currentPosition = -1
    }

    /**
     * Edit mode resumes only on the page it was entered on; selecting any other page leaves it.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            if (currentPosition == position) enterEditMode() else exitEditMode()
        }
    }

    /**
     * Stops with a toast when external storage is not mounted. Files are cached under a per-phone,
     * per-device directory, and each non-null item is downloaded on the IO dispatcher with the
     * list size as the batch total.
     */
    fun startDownloadProcess(dataList: List<DaysMomentDownloadBean?>) {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(mContext, getString(R.string.tips_no_sdcard))
            return
        }
        val phone = SpUtils.getString(this, "PHONE")
        val targetPath = "${AppConstants.DOWNLOAD_CACHE_DIR}/$phone/$deviceId"
        FileUtils.createOrExistsDir(targetPath)
        lifecycleScope.launch(Dispatchers.IO) {
            dataList.forEach { item ->
                if (item != null) {
                    downloadMedia(item, targetPath, dataList.size)
                }
            }
        }
    }

    fun updateDownloadProgress(current: Int, total: Int, failCount: Int) {
        // Progress is dropped silently unless the current popup is the download progress popup and
        // isShow is true.
        if (popupView?.isShow == true && popupView is DaysMomentDownloadProgressPopupView) {
            MusicListPopup.updateDownloadProgress(
                popupView as DaysMomentDownloadProgressPopupView,
                current,
                total,
                failCount,
                failList,
                null
            )
        }
    }

    companion object {
        /**
         * Shared across instances and exposed to Java as a static field; written by the switch and
         * by restoreFilterState.
         */
        @JvmField
        var onlyShowUndownloaded = false

        /**
         * Flags for which the second tab is created.
         */
        private val WONDERFUL_VIDEO_FLAGS = listOf(
            "baby2",
            "baby2-tencent",
            "baby2new-tencent",
            "baby3-tencent",
            "baby4-tencent"
        )

        @JvmStatic
        fun start(context: Context, params: Bundle?) {
            ActivityNavigator.start(context, WonderfulMomentActivity::class.java, params)
        }
    }
}
