/*
 * Shows media grouped by date so the user can pick items for cloud upload. Each date row has a
 * header checkbox and a nested four-column grid adapter for that date's items. Selection lives on
 * the data objects themselves, on both the date and each item. An adapter-wide total is recomputed
 * from all dates whenever a child reports a change, and the child adapters read that total to
 * enforce a cap of 20000. Each cell is shown as too large, already cached in the cloud folder,
 * waiting in the upload queue, or selectable. setSelectAll only takes effect on the next bind of
 * the rows.
 */
package com.bridarex.cloud.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.R
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.MarvellousDateData
import com.bridarex.cloud.data.MarvellousInfoData
import com.bridarex.cloud.database.UploadUtils
import com.bridarex.cloud.manager.AccountHelper
import com.bridarex.cloud.manager.OssFileUtils
import app.config.AppConstants
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * activityLauncher is handed to the preview screen. onItemSelected runs after the date's selection
 * state and the total have been updated.
 */
internal class CloudMarvellousAdapter(val activityLauncher: ActivityResultLauncher<Intent>?, dataList: MutableList<MarvellousDateData>, private val userId:String, private val onItemSelected: () -> Unit) :
    BaseQuickAdapter<MarvellousDateData, BaseViewHolder>(R.layout.cloud_adapter_marvellous, dataList) {

    /**
     * Total of selected items across every date. It changes only in computeSelectedCount, so child
     * click and bind paths see the value from the last child callback.
     */
    private var selectedCount = 0
    /**
     * Only convert reads this flag, so the rows must be rebound after setSelectAll for it to show.
     */
    private var selectAll = false

    fun setSelectAll(isChecked: Boolean){
        selectAll = isChecked
    }

    override fun convert(helper: BaseViewHolder, item: MarvellousDateData
    ) {
        val dateView = helper.itemView.findViewById<TextView>(R.id.dateView)
        val checkBox = helper.itemView.findViewById<CheckBox>(R.id.checkBox)
        val recyclerView = helper.itemView.findViewById<RecyclerView>(R.id.recyclerView)
        // A new layout manager and child adapter are built on every bind of a date row.
        val layoutManager = GridLayoutManager(mContext, 4)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        // The date is marked selected only when every child is selected; for example, 3 of 3 gives
        // true and 2 of 3 gives false. An empty info list also gives true, since 0 equals 0.
        val adapter = CloudMarvellousInfoAdapter(item.date,item.info) {
            // 重新计算已选中的项
            computeSelectedCount()

            // 更新全选按钮状态
            item.select = item.info.stream().filter { it.select }.count().toInt() == item.info.size
            checkBox.isChecked = item.select

            onItemSelected.invoke()
        }
        // The position is within this date's list, and the whole info list goes to the preview.
        adapter.setOnItemClickListener { _, _, position ->
            CloudApp.openPreviewActivity(mContext, activityLauncher, "preview", item.date,position, false, item.info)
        }
        recyclerView.adapter = adapter
        // This is a plain string comparison, so it matches only when both dates use the same
        // format.
        if (item.date == ScreenUtils.getTodayDate()) {
            dateView.text = mContext.getString(R.string.today)
        } else {
            dateView.text = item.date
        }
        // The same combined flag goes down to the child adapter, where each selectable child
        // merges it into its own select.
        checkBox.isChecked = selectAll or item.select
        adapter.setSelected(selectAll or item.select)
        // If any child is already selected, a click clears the date and all its children whatever
        // the new checked state is. Otherwise the new state is pushed to the children; their
        // rebinds call back and refresh the total.
        checkBox.setOnClickListener { view ->
            if (item.info.count { it.select } > 0) {
                checkBox.isChecked = false
                item.select = false
                item.info.forEach { it.select = false }
                adapter.setSelected(false)
            } else {
                item.select = checkBox.isChecked
                adapter.setSelected(checkBox.isChecked)
            }
        }
    }

    // 自定义二级适配器
    inner class CloudMarvellousInfoAdapter( private val date:String,dataList: MutableList<MarvellousInfoData>,private val onItemSelected: () -> Unit) :
        BaseQuickAdapter<MarvellousInfoData, BaseViewHolder>(R.layout.cloud_adapter_marvellous_info, dataList) {
        /**
         * This is the group flag from the header. It can only add a selection at bind time and
         * never clears a child's own tick.
         */
        private var selected = false

        @SuppressLint("NotifyDataSetChanged")
        fun setSelected(isChecked: Boolean) {
            selected = isChecked
            // A full rebind is needed because each child merges this flag into its own select in
            // S.
            notifyDataSetChanged()
        }

        override fun convert(helper: BaseViewHolder, item: MarvellousInfoData
        ) {
            val imageView = helper.itemView.findViewById<AppCompatImageView>(R.id.imageView)
            val coverView = helper.itemView.findViewById<RelativeLayout>(R.id.coverView)
            val uploadingView = helper.itemView.findViewById<RelativeLayout>(R.id.uploadingView)
            val uploadingTips = helper.itemView.findViewById<AppCompatTextView>(R.id.uploadingTips)
            val checkBox = helper.itemView.findViewById<CheckBox>(R.id.checkBox)
            val videoView = helper.itemView.findViewById<AppCompatImageView>(R.id.videoView)

            // 处理数据
            checkBox.setOnClickListener {
                // The check uses equality with the last computed total, and it blocks only a new
                // tick, not an untick.
                if (checkBox.isChecked && selectedCount == 20000) {
                    checkBox.isChecked = false
                    ToastUtil.showCenter(mContext, mContext.getString(R.string.cloud_selected_max))
                    return@setOnClickListener
                }
                item.select = checkBox.isChecked
                onItemSelected.invoke()
            }

            // The state is captured before the branches below overwrite select, so the cap check
            // after them can tell newly selected children apart.
            val wasSelected = item.select
            // 判断是否在上传队列中
            val isInUploadQueue = if (item.babyId.isNotEmpty()) {
                UploadUtils.hasRecordForBaby(mContext, userId, item.babyId)
            } else {
                UploadUtils.hasRecordForImage(mContext, userId, item.img)
            }
            
            // Branch order sets priority: too large, then already in cloud, then queued, then
            // selectable. The first three force select to false, so those items never count toward
            // the total.
            if (item.isTooLarge) {
                // 文件过大
                checkBox.isEnabled = false
                checkBox.isChecked = false
                item.select = false
                uploadingView.visibility = View.VISIBLE
                uploadingTips.text = "文件过大"
                coverView.visibility = View.GONE
                checkBox.visibility = View.GONE
            } else if (item.cloudImg == 1 || item.existCloud(date)) {
                // 已上传到云端，显示遮罩
                checkBox.isEnabled = false
                checkBox.isChecked = false
                item.select = false
                coverView.visibility = View.VISIBLE
                checkBox.visibility = View.GONE
                uploadingView.visibility = View.GONE
            } else if (isInUploadQueue) {
                // 在上传队列中，显示等待上传
                checkBox.isEnabled = false
                checkBox.isChecked = false
                item.select = false
                uploadingView.visibility = View.VISIBLE
                uploadingTips.text = mContext.getString(R.string.cloud_upload_waiting)
                coverView.visibility = View.GONE
                checkBox.visibility = View.GONE
            } else {
                // 可以选择上传
                checkBox.visibility = View.VISIBLE
                coverView.visibility = View.GONE
                uploadingView.visibility = View.GONE
                checkBox.isEnabled = true
                // A selectable child is selected when the group-level flag is set, and otherwise
                // keeps any single tick made in between.
                item.select = selected || item.select
                checkBox.isChecked = item.select
            }

            // When the total is exactly 20000, each child newly selected by this bind is unticked
            // and deselected; children selected before keep their state.
            if (selectedCount == 20000 && !wasSelected) {
                checkBox.isChecked = false
                item.select = false
            }
            // This runs on every bind, so a full rebind from setSelected recomputes the total and
            // header once per bound child.
            onItemSelected.invoke()


            // 加载缩略图
            loadThumb(item, imageView)

            // 显示视频标识
            videoView.visibility = if (!item.video.isNullOrEmpty()) View.VISIBLE else View.GONE

        }

        // 加载缩略图，处理加密文件解密
        private fun loadThumb(item: MarvellousInfoData, imageView: AppCompatImageView) {
            // For encrypted items, OssFileUtils.cacheImage provides the result in its callback,
            // which is loaded on the main thread through a new MainScope. Plain items load the
            // thumbnail directly with a default placeholder.
            if (item.secretName.isNotEmpty()) {
                // 加密文件，需要解密
                OssFileUtils.cacheImage(
                    item.userId,
                    item.thumbnail,
                    item.secretName,
                    item.deviceId,
                    date
                ) {
                    MainScope().launch(Dispatchers.Main) {
                        GlideProvider.getRequestManager(mContext)?.load(it)?.into(imageView)
                    }
                }
            } else {
                // 普通文件，直接显示
                GlideProvider.getRequestManager(mContext)?.load(item.thumbnail)
                    ?.placeholder(R.drawable.cloud_default_media)
                    ?.error(R.drawable.cloud_default_media)
                    ?.into(imageView)
            }
        }

        // 扩展函数：判断 cloud 目录下是否已存在该文件
        private fun MarvellousInfoData.existCloud(date: String): Boolean {
            // 加密文件直接返回 false
            if (secretName.isNotEmpty()) {
                return false
            }
            // Here userId is the item's own field and falls back to the account's uid when null.
            // For example, img "a/b/c.jpg" under date "d" checks ".../cloud/<uid>/d/c.jpg".
            val filePath = "${AppConstants.cacheDir}/cloud/${userId ?: AccountHelper.getUserUid(mContext)}/$date/${img.substringAfterLast("/")}"
            return FileUtils.isFileExists(filePath)
        }

        // 扩展函数：判断文件是否过大
        private val MarvellousInfoData.isTooLarge: Boolean
            get() = secretName.isEmpty() && !video.isNullOrEmpty() && FileUtils.getLength(video) / (1024 * 1024) >= 600
    }

    // 统计所有日期下已选中的项数
    fun computeSelectedCount() {
        // The count spans every date's info list; for example, dates with 2 and 3 ticked items
        // give 5.
        selectedCount = data.stream()
            .flatMap { dateData ->
                dateData.info.stream()
            }
            .filter { it.select }
            .count().toInt()
    }


}
