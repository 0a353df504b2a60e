/*
 * Shows a two-tab local gallery, photos first and videos second, for one gallery path and media
 * type, with an edit mode for selecting, deleting and copying items out. getContentView binds the
 * views, restores the "only show undownloaded" switch from MMKV, builds both child fragments and
 * registers this fragment as their selection and refresh listener. Copying flows from
 * checkStoragePermission through saveCurrentTab and savePath, which copies on an IO coroutine, to
 * saveResult on the main thread, which counts successes in downloadedCount and queues failures in
 * localPhotoList for the progress popup's retry. setEditMode switches the layout and posts one
 * EventBus flag chosen by mediaType, while currentPage remembers the page that entered edit mode.
 */
package com.bridarex.device.fragment

import com.blankj.utilcode.util.StringUtils

import com.bridarex.baselib.util.ScreenUtils

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.FileUtils
import com.flyco.tablayout.SlidingTabLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.DaysMomentDownloadBean
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CenterDrawableTextView
import com.bridarex.baselib.widget.ScrollViewPager
import com.bridarex.device.R
import com.bridarex.device.widget.popupwindow.DaysMomentDownloadProgressPopupView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.tencent.mmkv.MMKV
import app.reminder.AutoFlag
import app.reminder.DarkFlag
import app.reminder.LockFlag
import app.reminder.MuteFlag
import app.reminder.ShowFlag
import app.reminder.SyncFlag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.DialogActionListener
import listener.OnGridItemCheckInfoChangedListener
import listener.OnRefreshViewListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.permission.PermissionHelper
import com.lxj.xpopup.interfaces.SimpleCallback

/**
 * 本地相册
 */
class MediaLibraryFragment : BaseDialogFragment(), OnGridItemCheckInfoChangedListener, View.OnClickListener, OnRefreshViewListener {
    private var viewPager: ScrollViewPager? = null
    private var tabLayout: SlidingTabLayout? = null
    private var rootView: View? = null
    private var editGroup: Group? = null
    private var selectAllView: TextView? = null
    private var editView: ImageView? = null
    private var backView: ImageView? = null
    private var closeView: ImageView? = null
    private var showTypeLayout: RelativeLayout? = null
    private var warningView: AppCompatTextView? = null
    /**
     * Backing list for PageAdapter. Index 0 is the photo fragment and index 1 the video fragment,
     * matching the tab titles and every currentItem check in this class.
     */
    private val fragments = ArrayList<BaseDialogFragment>()
    private var photoFragment: PhotoLocalFragment? = null
    private var videoFragment: VideoLocalFragment? = null
    /**
     * Latest count reported by the visible child. Delete and save show a "pick first" toast
     * instead of acting when it is zero or less.
     */
    private var selectedCount = 0
    /**
     * Page index that entered edit mode, or -1 when not editing. onPageSelected keeps edit mode
     * only on this index, and finished saves and deletes reset it to -1.
     */
    private var currentPage = -1
    private var selectedCountText: TextView? = null
    private var cacheTipsView: CenterDrawableTextView? = null
    private var showSwitch: SwitchCompat? = null

    /**
     * The back arrow is shown only when the fragment was created editable. Toggling the switch
     * saves the choice under the same MMKV key that getContentView reads, updates the shared
     * companion flag, then reloads both tabs so each applies the new filter.
     */
    private fun bindClickListeners() {
        closeView?.setOnClickListener(this)
        selectAllView?.setOnClickListener(this)
        editView?.setOnClickListener(this)
        if (editable) backView?.visibility = View.VISIBLE
        backView?.setOnClickListener(this)
        showSwitch?.setOnCheckedChangeListener { _, isChecked ->
            MMKV.defaultMMKV().encode("GalleryOnlyShowUnDownloadFile", isChecked)
            onlyShowUndownload = isChecked
            refreshLocalFragment(true)
            refreshLocalFragment(false)
        }
    }

    /**
     * Tab及ViewPager初始化
     */
    private fun initTabs() {
        val photo = activity.resources.getString(R.string.media_library_picture)
        val video = activity.resources.getString(R.string.media_library_video)
        val title = arrayOf(photo, video)
        // Both children take galleryPath and mediaType from the companion fields, which onCreate
        // refreshes from the arguments.
        photoFragment = PhotoLocalFragment.Companion.newInstance(galleryPath, mediaType)
        photoFragment?.setOnGirdItemCheckInfoChangedListener(this)
        photoFragment?.setRefreshViewListener(this)
        videoFragment = VideoLocalFragment.Companion.newInstance(galleryPath, mediaType)
        videoFragment?.setOnGirdItemCheckInfoChangedListener(this)
        videoFragment?.setRefreshViewListener(this)
        // Clearing first keeps the list at exactly two entries when the content view is built
        // again.
        fragments.clear()
        if (null != photoFragment) fragments.add(photoFragment!!)
        if (null != videoFragment) fragments.add(videoFragment!!)
        val pageAdapter = PageAdapter(childFragmentManager)
        viewPager?.adapter = pageAdapter
        // Paired with the removal in onDestroyView.
        viewPager?.addOnPageChangeListener(pageChangeListener)
        tabLayout?.setViewPager(viewPager, title)
    }

    /**
     * 保存相册到本地
     */
    private fun saveCurrentTab() {
        // Only the visible tab's selection is saved. The popup opens at 0 of N with no failures
        // before copying starts, so for three selected photos it shows 0/3 and saveResult then
        // advances it.
        if (viewPager != null && viewPager!!.currentItem == 0 && null != photoFragment) {
            showProgressPopup(true)
            updateProgress(0, photoFragment!!.getSelectedPhotos().size, 0, null)
            savePath(true, photoFragment!!.getSelectedPhotos())
        } else if (null != viewPager && 1 == viewPager!!.currentItem && null != videoFragment) {
            showProgressPopup(false)
            updateProgress(0, videoFragment!!.collectSelectedPhotos().size, 0, null)
            savePath(false, videoFragment!!.collectSelectedPhotos())
        }
    }

    private var progressPopup: BasePopupView? = null
    private var downloadJob: Job? = null
    /**
     * Stops the copy coroutine and resets the tally that saveResult shares, so the next save
     * starts counting from zero.
     */
    fun cancelDownload() {
        try {
            downloadJob?.cancel()
            localPhotoList.clear()
            downloadedCount = 0
        } catch (exception: Exception) {
            "媒体库取消下载出现异常[${exception.message}]"
        }
    }

    /**
     * Sums the bytes in the photo and video directories on IO and divides by 1024 three times. For
     * example, 3,221,225,472 bytes gives gb = 3.0 and the tip shows, while exactly 2 GB gives gb =
     * 2.0 and stays hidden because the test is strictly greater.
     */
    fun initMediaCache() {
        lifecycleScope.launch(Dispatchers.IO) {
            val length = FileUtils.getLength(FilePathUtil.getPhotoDirectory(activity, galleryPath)) +
                    FileUtils.getLength(FilePathUtil.getVideoDirectory(activity, galleryPath))
            val kb = length / 1024.0f
            val mb = kb / 1024.0f
            val gb = mb / 1024.0f
            "当前媒体库大小为:${length}B ${kb}KB ${mb}MB ${gb}GB"
            withContext(Dispatchers.Main) {
                // 媒体库超过 2GB 时显示提示
                cacheTipsView?.visibility = if (gb > 2) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The two child types expose differently named reload methods, so callers only pass a tab
     * flag.
     */
    private fun refreshLocalFragment(isPhotoFragment: Boolean) {
        if (isPhotoFragment) {
            photoFragment?.reloadData()
        } else {
            videoFragment?.reload()
        }
    }

    /**
     * An empty selection returns before any coroutine starts. Each non-empty imgUrl is copied to
     * the path from SimFileUtils.getLocalPath, and every result goes to saveResult with the full
     * list size as the total to count against.
     */
    private fun savePath(isPhotoFragment: Boolean, localPhotoBeanList: List<LocalPhotoBean>) {
        if (localPhotoBeanList.isEmpty()) return
        downloadJob = MainScope().launch(Dispatchers.IO) {
            for (localPhotoBean in localPhotoBeanList) {
                val resumePath = localPhotoBean.imgUrl
                if (TextUtils.isEmpty(resumePath)) continue
                val newFilePath = SimFileUtils.getLocalPath(resumePath)
                ScreenUtils.copyFile(activity, resumePath, newFilePath) { isSuccess: Boolean ->
                    if (isSuccess) {
                        activity?.let { fragmentActivity ->
                            val mediaFile = MediaFileDBUtils.queryByUrl(fragmentActivity, localPhotoBean.imgUrl)
                            // On success, the matching database record, when one exists, is marked
                            // downloaded so the undownloaded-only filter hides it.
                            if (mediaFile != null) {
                                mediaFile.isDownload = true
                                MediaFileDBUtils.saveFile(fragmentActivity, mediaFile)
                            }
                        }
                        saveResult(resumePath, newFilePath, localPhotoBeanList.size)
                    } else {
                        saveResult(resumePath, "", localPhotoBeanList.size)
                    }
                }
            }
            // With the undownloaded-only filter on, the tab is reloaded on the main thread after
            // the loop so copied items drop out of view.
            if (onlyShowUndownload) {
                MainScope().launch(Dispatchers.Main) {
                    refreshLocalFragment(isPhotoFragment)
                }
            }
        }
    }

    /**
     * Hiding leaves edit mode and stops EventBus delivery. Showing registers again, and because
     * both subscribers are sticky, a refresh event posted while the fragment was hidden is
     * delivered on registration.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            this.setEditMode(false)
            EventBus.getDefault().unregister(this)
        } else {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * The body runs on the main thread. A result counts as a success only when the device is
     * online and a target path came back; otherwise the source path is queued for retry. When
     * successes reach size, the tally resets and a toast shows. Once every item is accounted for
     * with at least one failure, the popup reports the failures. Example: with size 3, two
     * successes and one failure, downloadedCount is 2, the list holds 1 and 3 - 2 == 1, so the
     * popup shows 0 of 1 with 1 failed.
     */
    @Synchronized
    private fun saveResult(resPath: String, galleryPath: String, size: Int) {
        MainScope().launch(Dispatchers.Main) {
            if (ScreenUtils.isNetworkConnected(activity) && !TextUtils.isEmpty(galleryPath)) {
                downloadedCount++
                updateProgress(downloadedCount, size, 0, localPhotoList)
                if (downloadedCount == size) {
                    downloadedCount = 0
                    localPhotoList.clear()
                    ToastUtil.showCenter(activity, activity.resources.getString(R.string.file_download_success_to_album))
                }
            } else {
                val localPhotoBean = LocalPhotoBean()
                localPhotoBean.imgUrl = resPath
                localPhotoList.add(localPhotoBean)
            }
            if (localPhotoList.isNotEmpty() && size - downloadedCount == localPhotoList.size) {
                updateProgress(0, localPhotoList.size, localPhotoList.size, localPhotoList)
            }
            currentPage = -1
        }
    }

    /**
     * 删除选中文件前的确认弹窗
     */
    fun showDeleteDialog() {
        // With nothing selected, the toast asks for a picture on tab 0 and for a video otherwise.
        if (selectedCount <= 0) {
            if (null != viewPager && viewPager!!.currentItem == 0) {
                ToastUtil.showBottom2(activity, StringUtils.getString(R.string.select_pic_please))
            } else {
                ToastUtil.showBottom2(activity, StringUtils.getString(R.string.select_video_please))
            }
            return
        }
        val dialogTip = getString(R.string.dialog_delete_file)
        val cancel = activity.resources.getString(R.string.Cancel)
        val confirm = activity.resources.getString(R.string.dialog_delete)
        val dialog = CommonDialog.getOrCreate(activity)
                .setContentAndColor(dialogTip, activity.resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, activity.resources.getColor(R.color.personal_text_gray_color, null))
                .setConfirmTextAndColor(confirm, activity.resources.getColor(R.color.red, null))
        // Confirm deletes from the visible tab only and then clears currentPage. Both buttons
        // dismiss the dialog first.
        dialog.setListener(object : DialogActionListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onConfirm(dialog: Dialog) {
                dialog.dismiss()
                if (null != viewPager && viewPager!!.currentItem == 0) {
                    photoFragment?.deleteSelected()
                }
                if (null != viewPager && 1 == viewPager!!.currentItem) {
                    videoFragment?.deleteSelectedPhotos()
                }
                currentPage = -1
            }
        }).show()
    }

    /**
     * 选中数量改变后更新标题
     *
     * @param selectedCount
     */
    override fun onSelectedCountChanged(selectedCount: Int) {
        // Stores the count used by the delete and save checks. This relies on getContentView
        // having bound selectedCountText before any child reports a count.
        this.selectedCount = selectedCount
        selectedCountText!!.text = String.format(resources.getString(R.string.media_library_selected), this.selectedCount)
    }

    /**
     * Source paths whose copy failed. saveResult fills it, retry resends it, and cancel, dismiss
     * and completion clear it.
     */
    private val localPhotoList: MutableList<LocalPhotoBean> = ArrayList()
    /**
     * If a popup is already showing, this call only dismisses it and returns, so updateProgress
     * then finds no visible popup. Retry copies the failed list before clearing it, because
     * savePath reads its argument on IO while the original list is cleared right away. Dismissing
     * resets the tally and leaves edit mode.
     */
    fun showProgressPopup(isPhoto: Boolean) {
        if (progressPopup != null && progressPopup!!.isShow) {
            progressPopup!!.dismiss()
            return
        }
        progressPopup = MusicListPopup.showDownloadProgress(activity, object : DaysMomentDownloadProgressPopupView.OnDownloadListener {
            override fun onCancel() {
                cancelDownload()
            }

            override fun onRetry(downloadFailedList: List<DaysMomentDownloadBean>, localPhotoBeanList: List<LocalPhotoBean>) {
                val savePathList = ArrayList(localPhotoList)
                if (savePathList.isNotEmpty()) savePath(isPhoto, savePathList)
                localPhotoList.clear()
                downloadedCount = 0
            }
        }, object : SimpleCallback() {
            override fun onBackPressed(popupView: BasePopupView): Boolean {
                cancelDownload()
                return super.onBackPressed(popupView)
            }

            override fun onDismiss(popupView: BasePopupView) {
                localPhotoList.clear()
                downloadedCount = 0
                setEditMode(false)
                super.onDismiss(popupView)
            }
        })
    }

    /**
     * Successful copies in the current batch. saveResult changes it on the main thread, and
     * cancel, retry, dismiss and completion reset it.
     */
    private var downloadedCount = 0
    /**
     * Does nothing unless a popup exists, is showing and is the download progress view. The
     * failure list is passed through so the popup can offer a retry.
     */
    fun updateProgress(downloadSuccessSize: Int, dataSize: Int, totalFailSize: Int, localPhotoBeanList: List<LocalPhotoBean>?) {
        if (progressPopup == null || !progressPopup!!.isShow) return
        if (progressPopup is DaysMomentDownloadProgressPopupView) {
            MusicListPopup.updateDownloadProgress(progressPopup as DaysMomentDownloadProgressPopupView, downloadSuccessSize, dataSize, totalFailSize, null, localPhotoBeanList)
        }
    }

    /**
     * Edit mode locks paging, disables the filter switch, hides the browsing controls and shows
     * the edit group. Only the visible child enters edit mode. Exactly one flag is then posted:
     * LockFlag, DarkFlag or SyncFlag for the listed media types, and MuteFlag for any other or
     * null type.
     */
    private fun setEditMode(edit: Boolean) {
        viewPager?.setScroll(!edit)
        showSwitch?.isEnabled = !edit
        editView?.visibility = if (edit) View.GONE else View.VISIBLE
        showTypeLayout?.visibility = if (edit) View.GONE else View.VISIBLE
        warningView?.visibility = if (edit) View.GONE else View.VISIBLE
        tabLayout?.visibility = if (edit) View.GONE else View.VISIBLE
        if (editable) {
            backView?.visibility = if (edit) View.GONE else View.VISIBLE
        }
        editGroup?.visibility = if (edit) View.VISIBLE else View.GONE
        if (null != viewPager && viewPager!!.currentItem == 0) {
            photoFragment?.setEditMode(edit)
        }
        if (null != viewPager && 1 == viewPager!!.currentItem) {
            videoFragment?.setEditMode(edit)
        }
        currentPage = if (edit) viewPager!!.currentItem else -1
        if (mediaType != null) {
            when (mediaType) {
                "FLAG_BABY2", "BABYPRO_TENCENT", "5d9da380dabbcf81130925", "BABY2" -> {
                    EventBus.getDefault().post(LockFlag(edit))
                    return
                }

                "BABYCAM" -> {
                    EventBus.getDefault().post(DarkFlag(edit))
                    return
                }

                "BABYPRO" -> {
                    EventBus.getDefault().post(SyncFlag(edit))
                    return
                }
            }
        }
        EventBus.getDefault().post(MuteFlag(edit))
    }

    /**
     * Shows the same empty-selection toasts as delete. Otherwise it requests storage permission
     * and saves the visible tab only if permission is granted.
     */
    fun checkStoragePermission() {
        if (selectedCount <= 0) {
            if (null != viewPager && viewPager!!.currentItem == 0) {
                ToastUtil.showBottom2(activity, StringUtils.getString(R.string.select_pic_please))
            } else {
                ToastUtil.showBottom2(activity, StringUtils.getString(R.string.select_video_please))
            }
            return
        }
        PermissionHelper.requestStorage(activity) { granted: Boolean ->
            if (granted) saveCurrentTab()
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.iv_media_library_close) {//退出编辑模式
            this.setEditMode(false)
        } else if (id == R.id.tv_media_library_select_all) {//全选
            // Flips the select-all view's state and forwards it to the visible tab.
            // onSelectAllStateChanged later sets the matching label.
            if (null != viewPager && viewPager!!.currentItem == 0) {
                if (selectAllView!!.isSelected) {
                    selectAllView!!.isSelected = false
                    photoFragment?.selectAll(false)
                } else {
                    selectAllView!!.isSelected = true
                    photoFragment?.selectAll(true)
                }
            }
            if (null != viewPager && 1 == viewPager!!.currentItem) {
                if (selectAllView!!.isSelected) {
                    selectAllView!!.isSelected = false
                    videoFragment?.selectAll(false)
                } else {
                    selectAllView!!.isSelected = true
                    videoFragment?.selectAll(true)
                }
            }
        } else if (id == R.id.tv_media_library_edit) {//进入编辑模式
            this.setEditMode(true)
        } else if (id == R.id.back) {//关闭页面
            // Finishes the hosting activity rather than only this fragment.
            activity.finish()
        }
    }

    /**
     * EventBus 图片刷新事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRetrievePicturesMessageEvent(autoFlag: AutoFlag) {
        refreshLocalFragment(true)
        // Removing the sticky event after handling it stops it from being delivered again on the
        // next registration.
        EventBus.getDefault().removeStickyEvent(autoFlag)
    }

    /**
     * EventBus 视频刷新事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRetrieveVideosMessageEvent(showFlag: ShowFlag) {
        refreshLocalFragment(false)
        EventBus.getDefault().removeStickyEvent(showFlag)
    }

    /**
     * 监听退出编辑
     */
    override fun exitEditMode() {
        // Callback from a child fragment, which leaves edit mode the same way the close button
        // does.
        this.setEditMode(false)
    }

    override fun initData() {
        super.initData()
        // The size check and the over-2 GB tip run on each data initialisation.
        initMediaCache()
    }

    override fun onSelectAllStateChanged(isAllSelected: Boolean) {
        // Keeps the selected state and the label in step with the child's report, so the next tap
        // on select all toggles the right way.
        selectAllView!!.isSelected = isAllSelected
        if (isAllSelected) {
            selectAllView!!.text = StringUtils.getString(R.string.selectall_cancel)
        } else {
            selectAllView!!.text = StringUtils.getString(R.string.media_library_select_all)
        }
    }

    @SuppressLint("InflateParams")
    override fun getContentView(): View? {
        // The root view is inflated once and reused, but on every call the views are looked up
        // again, the switch is restored and the tabs are rebuilt.
        if (null == rootView) {
            rootView = View.inflate(activity, R.layout.fragment_media_library, null)
        }
        warningView = rootView!!.findViewById(R.id.warningView)
        viewPager = rootView!!.findViewById(R.id.viewpager)
        showSwitch = rootView!!.findViewById(R.id.showSwitch)
        tabLayout = rootView!!.findViewById(R.id.stl_tab)
        selectedCountText = rootView!!.findViewById(R.id.tv_media_library_selected)
        editGroup = rootView!!.findViewById(R.id.group_media_library_edit)
        selectAllView = rootView!!.findViewById(R.id.tv_media_library_select_all)
        editView = rootView!!.findViewById(R.id.tv_media_library_edit)
        backView = rootView!!.findViewById(R.id.back)
        showTypeLayout = rootView!!.findViewById(R.id.showTypeLayout)
        closeView = rootView!!.findViewById(R.id.iv_media_library_close)
        cacheTipsView = rootView!!.findViewById(R.id.mediaCacheMaxTips)
        onlyShowUndownload = MMKV.defaultMMKV().decodeBool("GalleryOnlyShowUnDownloadFile", false)
        // The switch is set before bindClickListeners attaches its listener, so restoring it does
        // not trigger a save or a reload.
        showSwitch?.isChecked = onlyShowUndownload
        initTabs()
        bindClickListeners()
        return rootView
    }

    /**
     * Selecting any page other than currentPage leaves edit mode. When not editing, currentPage is
     * -1, so every selection passes false.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            // 回到进入编辑时的页面才保持编辑模式
            setEditMode(currentPage == position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Arguments are read before super.onCreate and overwrite the companion fields, so a
        // recreated fragment restores its own settings. Missing keys keep the current values.
        arguments?.let {
            editable = it.getBoolean("editable", editable)
            galleryPath = it.getString("galleryPath", galleryPath)
            mediaType = it.getString("mediaType", mediaType)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Guarded because registration happens only in onHiddenChanged when the fragment is shown.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * These are static, so every instance shares them and the most recently created instance
     * decides galleryPath, mediaType and editable for all.
     */
    companion object {
        private var galleryPath: String? = null
        private var mediaType: String? = null
        private var editable = false
        /**
         * Public read, private write. It is written by the switch listener and by getContentView
         * from MMKV.
         */
        var onlyShowUndownload = false //是否只显示未下载文件
            private set

        /**
         * Writes the companion fields at once and also stores b, s and s2 in the arguments, so
         * onCreate can restore them after recreation.
         */
        @JvmStatic
        fun newInstance(b: Boolean, s: String?, s2: String?): MediaLibraryFragment {
            editable = b
            galleryPath = s
            mediaType = s2
            val fragment = MediaLibraryFragment()
            val args = Bundle()
            args.putBoolean("editable", b)
            args.putString("galleryPath", s)
            args.putString("mediaType", s2)
            fragment.arguments = args
            return fragment
        }
    }

    // ViewPagerAdapter
    inner class PageAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
