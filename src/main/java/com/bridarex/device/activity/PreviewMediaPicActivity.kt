/*
 * Shows a full-screen pager of media file paths passed in the intent, with share, save and delete
 * actions on the page in view. initData copies the paths, finds the selected one and builds the
 * pager. Page changes keep currentIndex in step, and each button reads mediaList[currentIndex].
 * Deletion removes the file, the list entry and its database record, and the screen closes once no
 * entries remain. The share dialog is built once and reused, so its callback reads the path from
 * the sharePath field.
 */
package com.bridarex.device.activity

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.R
import com.bridarex.device.adapter.PreviewPagerAdapter
import app.permission.PermissionHelper
import listener.DialogActionListener
import java.io.File

class PreviewMediaPicActivity : BaseActivity2(), View.OnClickListener {

    /**
     * Index of the page in view. It is set from selectUrl and then by page changes, and stays 0
     * when selectUrl is absent or not in the list.
     */
    private var currentIndex: Int = 0
    private var shareDialog: Dialog? = null
    private var adapter: PreviewPagerAdapter? = null
    /**
     * The same list is handed to the adapter, so DeleteConfirmListener removes entries here and
     * then calls notifyDataSetChanged.
     */
    private val mediaList: ArrayList<String> = ArrayList()
    private var deviceType = ""
    private var sharePath = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_preview_media_pic
    }

    override fun initData() {
        super.initData()
        // With no extras, no paths are loaded and the pager is never set up.
        val extras = intent.extras ?: return
        val dataList = extras.getStringArrayList("dataList")
        dataList?.let {
            dataList.forEach { mediaList.add(it) }
        }
        val selectUrl = extras.getString("selectUrl")
        deviceType = extras.getString("deviceType", "")
        // The last match wins, so for the list [a, b, a] with selectUrl a, currentIndex ends at 2.
        for ((index, it) in mediaList.withIndex()) {
            if (selectUrl == it) currentIndex = index
        }
        initViewPager()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
                .statusBarColor(R.color.basis_black)
                .statusBarDarkFont(false)
                .navigationBarColor(R.color.basis_black)
                .navigationBarDarkIcon(false)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val shareIv = findViewById<AppCompatImageView>(R.id.shareIv)
        val downIv = findViewById<AppCompatImageView>(R.id.downIv)
        val deleteIv = findViewById<AppCompatImageView>(R.id.deleteIv)
        shareIv.setOnClickListener(this)
        downIv.setOnClickListener(this)
        deleteIv.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val id = v.id
        // Guards the lookup below once deletions have emptied the list or left the index past its
        // end.
        if (currentIndex >= mediaList.size) return
        val videoUrl = mediaList[currentIndex]
        if (id == R.id.shareIv) {
            showShareDialog(videoUrl)
        } else if (id == R.id.downIv) {
            // Once storage permission is granted, removeFileIfGranted saves a copy of the file to
            // the album and touches no files in the list.
            PermissionHelper.requestStorage(this) { granted: Boolean -> removeFileIfGranted(this, videoUrl, granted) }
        } else if (id == R.id.deleteIv) {
            showDeleteDialog(videoUrl)
        }

    }

    private fun showDeleteDialog(videoUrl: String) {
        val msg = getString(R.string.dialog_delete_file)
        val cancelBtn = mContext.resources.getString(R.string.Cancel)
        val keepBtn = mContext.resources.getString(R.string.dialog_delete)
        CommonDialog.getOrCreate(mContext)
            .setContentAndColor(msg, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelBtn, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(keepBtn, mContext.resources.getColor(R.color.red, null))
            .setListener(DeleteConfirmListener(videoUrl, this))
            .show()
    }

    private fun showShareDialog(videoUrl: String) {
        val itemList: ArrayList<String> = ArrayList()
        // The two WeChat entries are added only for device types listed in deviceTypes.
        if (deviceTypes.contains(deviceType)) {
            itemList.add(resources.getString(R.string.share_moment))
            itemList.add(resources.getString(R.string.share_wechat))
        }
        // The dialog is reused, so its callback reads the path of the latest request
        sharePath = videoUrl
        // The dialog and its item list are created on the first share only, and later calls just
        // show it again.
        if (shareDialog == null) {
            shareDialog = DialogFactory.getInstance().createShareDialog(this, itemList) { type: String ->
                onShareTypeSelected(this, sharePath, type)
            }
        }
        shareDialog?.show()
    }

    private fun initViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        // Converts 20 dp to pixels, so a density of 3.0 gives a margin of 60 px.
        val marginPx = (20 * resources.displayMetrics.density).toInt()
        viewPager.pageMargin = marginPx
        adapter = PreviewPagerAdapter(this, mediaList)
        viewPager.adapter = adapter
        // This is set after the adapter, so the index points at a page that exists.
        viewPager.currentItem = currentIndex
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                this@PreviewMediaPicActivity.currentIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Tapping a picture closes the preview.
        adapter?.setOnItemClickPic {
            finish()
        }
    }

    private class DeleteConfirmListener(private val path: String, private val activity: PreviewMediaPicActivity) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        /**
         * The file is deleted, then the entry at currentIndex is removed and the pager refreshed,
         * then the media scan and database are updated. A list of one entry ends empty, so the
         * activity finishes.
         */
        override fun onConfirm(dialog: Dialog) {
            com.blankj.utilcode.util.FileUtils.delete(path)
            // Skipping removeAt on an empty list avoids an index error.
            if (activity.mediaList.isNotEmpty()) {
                activity.mediaList.removeAt(activity.currentIndex)
                activity.adapter?.notifyDataSetChanged()
                ScreenUtils.scanMediaFile(activity, path)
            }
            MediaFileDBUtils.removeFile(path)
            dialog.dismiss()
            if (activity.mediaList.isEmpty()) {
                activity.finish()
            }
        }
    }

    companion object {
        // Device types whose share dialog offers the WeChat entries
        private val deviceTypes = arrayOf(
                "",
                "BABYCAM",
                "BABYPRO",
                "BABY2",
                "FLAG_BABY2",
                "5d9da380dabbcf81130925",
                "BABYPRO_TENCENT",
                "CHAIR"
        )

        /**
         * Does nothing if permission was denied, and otherwise saves the file to the album and
         * notifies the database.
         */
        private fun removeFileIfGranted(activity: PreviewMediaPicActivity, videoUrl: String, granted: Boolean) {
            if (!granted) return
            SimFileUtils.saveToAlbum(activity.mContext, videoUrl, false)
            MediaFileDBUtils.notifyVideoChanged(videoUrl)
        }

        /**
         * Runs the same steps as removeFileIfGranted and is reached from the share dialog's
         * download option.
         */
        private fun shareFileIfGranted(activity: PreviewMediaPicActivity, videoUrl: String, granted: Boolean) {
            if (!granted) return
            SimFileUtils.saveToAlbum(activity.mContext, videoUrl, false)
            MediaFileDBUtils.notifyVideoChanged(videoUrl)
        }

        /**
         * The type is matched against localized strings. WeChat passes 1 to shareImage and moment
         * passes 2, and both fall through to the sharing toast. Download returns before the toast,
         * and any other type shows the toast without dismissing the dialog.
         */
        private fun onShareTypeSelected(activity: PreviewMediaPicActivity, videoUrl: String, type: String) {
            if (type == activity.resources.getString(R.string.share_wechat)) {
                ShareUtils2.shareImage(activity, File(videoUrl), 1)
                // The callback can only come from the created dialog, so shareDialog is set by the
                // time this runs.
                activity.shareDialog!!.dismiss()
            } else if (type == activity.resources.getString(R.string.share_moment)) {
                ShareUtils2.shareImage(activity, File(videoUrl), 2)
                activity.shareDialog!!.dismiss()
            } else if (type == activity.resources.getString(R.string.share_download)) {
                PermissionHelper.requestStorage(activity) { granted: Boolean -> shareFileIfGranted(activity, videoUrl, granted) }
                activity.shareDialog!!.dismiss()
                return
            }
            ToastUtil.showBottom2(activity, activity.getString(R.string.ssdk_oks_sharing))
        }
    }
}
