/*
 * Lists album groups by date, each group holding a nested four-column grid built by the inner
 * CloudViewInfoAdapter. Selection lives on the data objects, AlbumInfo.select for a group and
 * AlbumInfoData.select for each item. The group checkbox pushes its value down through
 * setSelected. Each child bind or click reports back through updateSelectState, which recounts the
 * children to set the group checkbox and forwards the item to onSelected. The outer selectMode is
 * read by both adapters, and outside select mode a tap on an item opens the preview activity
 * through CloudApp.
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
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.manager.AccountHelper
import com.bridarex.cloud.manager.OssFileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CloudViewAdapter(
    private val launcher: ActivityResultLauncher<Intent>?,
    private val type: String,
    data: MutableList<AlbumInfo>,
    private val onSelected: (AlbumInfoData) -> Unit
) :
    BaseQuickAdapter<AlbumInfo, BaseViewHolder>(R.layout.cloud_adapter_marvellous, data) {

    /**
     * Read by both this adapter and the inner one; while it is false, children clear their select
     * flags on every bind.
     */
    private var selectMode = false
    private var allChecked = false

    /**
     * position is the child's layoutPosition inside this group's info list; the launcher, type,
     * group date, a true flag and the whole info list are passed along.
     */
    private fun openAlbum(item: AlbumInfo, position: Int) {
        CloudApp.openPreviewActivity(
            mContext, launcher,
            type, item.date, position,
            true, item.info
        )
    }

    //更新是否全选状态
    private fun updateSelectState(item: AlbumInfo, checkBox: CheckBox, it: AlbumInfoData) {
        // Counts the selected children. With 3 of 4 selected the group flag and checkbox become
        // false, and with 4 of 4 they become true; an empty info list gives 0 == 0, so the group
        // counts as selected.
        val selectNum = item.info.stream().filter { e -> e.select }.count().toInt()
        item.select = selectNum == item.info.size
        checkBox.isChecked = selectNum == item.info.size
        // onSelected receives the child that triggered the recount, not the group.
        onSelected.invoke(it)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAllChecked(checked: Boolean) {
        // Every group flag and every child flag gets the same value before the full rebind, so
        // child binds in select mode show it.
        allChecked = checked
        data.forEach { group ->
            group.select = checked
            group.info.forEach { child -> child.select = checked }
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectMode(mode: Boolean) {
        selectMode = mode
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: AlbumInfo) {
        val dateView = helper.itemView.findViewById<TextView>(R.id.dateView)
        val checkBox = helper.itemView.findViewById<CheckBox>(R.id.checkBox)
        val recyclerView = helper.itemView.findViewById<RecyclerView>(R.id.recyclerView)

        //显示多少列
        val manager = GridLayoutManager(mContext, 4).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.layoutManager = manager
        // A new child adapter is built on each bind; each child keeps its own item.select.
        val infoAdapter = CloudViewInfoAdapter(item.info.toMutableList(), onItemClick = {
            openAlbum(item, it)
        }, onItemSelected = {
            updateSelectState(item, checkBox, it)
        })
        recyclerView.adapter = infoAdapter

        checkBox.visibility = if (selectMode) View.VISIBLE else View.GONE
        // The group's date string is compared with today's date string; a match shows the
        // localized "today" text instead.
        if (item.date == ScreenUtils.getTodayDate()) {
            dateView.text = mContext.getString(R.string.today)
        } else {
            dateView.text = item.date
        }
        // A group checkbox click stores the value and passes it to all children through
        // setSelected. That call rebinds them, and each rebound child reports back through
        // updateSelectState.
        checkBox.setOnClickListener {
            item.select = checkBox.isChecked
            infoAdapter.setSelected(checkBox.isChecked)
        }
        // A rebind shows the stored group state; the child binds then recount it.
        checkBox.isChecked = item.select
    }

    /**
     * Declared inner so its binds can read the outer selectMode, which governs checkbox visibility
     * and tap behavior.
     */
    inner class CloudViewInfoAdapter(
        data: MutableList<AlbumInfoData>,
        private val onItemClick: (position: Int) -> Unit,
        private val onItemSelected: (AlbumInfoData) -> Unit
    ) :
        BaseQuickAdapter<AlbumInfoData, BaseViewHolder>(
            R.layout.cloud_adapter_marvellous_info,
            data
        ) {

        private var selected = false

        override fun convert(helper: BaseViewHolder, item: AlbumInfoData) {
            val imageView = helper.itemView.findViewById<AppCompatImageView>(R.id.imageView)
            val checkBox = helper.itemView.findViewById<CheckBox>(R.id.checkBox)
            val videoView = helper.itemView.findViewById<AppCompatImageView>(R.id.videoView)
            val dirNameLayout = helper.itemView.findViewById<RelativeLayout>(R.id.dirNameLayout)
            val dirNameView = helper.itemView.findViewById<AppCompatTextView>(R.id.dirNameView)
            (helper.itemView).setOnClickListener {
                if (selectMode) {
                    checkBox.isChecked = !checkBox.isChecked
                    item.select = checkBox.isChecked
                    onItemSelected.invoke(item)
                } else {
                    onItemClick.invoke(helper.layoutPosition)
                }
            }
            checkBox.setOnClickListener {
                item.select = checkBox.isChecked
                onItemSelected.invoke(item)
            }
            checkBox.visibility = if (selectMode) View.VISIBLE else View.GONE
            // In select mode a child shows its own item.select. Outside it, item.select
            // is always cleared.
            if (selectMode) {
                checkBox.isChecked = item.select
            } else {
                checkBox.isChecked = false
                item.select = false
            }
            // Every bind reports the child, so the group recount runs once per child bind,
            // including outside select mode, where all flags were just cleared.
            onItemSelected.invoke(item)
            // Items with a secretName go through cacheImage with the thumbnail, falling back to
            // url. The id argument is userId when sourceType is 2 and userId is non-empty, else
            // deviceId: sourceType 2 with userId "u" passes "u", while sourceType 1 passes
            // deviceId.
            if (item.secretName.isNotEmpty()) {
                OssFileUtils.cacheImage(
                    item.userId, item.thumbnail ?: item.url, item.secretName,
                    if (item.sourceType == 2
                        && !item.userId.isNullOrEmpty()
                    ) {
                        item.userId
                    } else {
                        item.deviceId
                    }, item.yearMonthDay
                ) {
                    loadThumbnail(imageView, it)
                }
            } else {
                //加载图片、视频
                GlideProvider.getRequestManager(mContext)?.load(item.url)
                    ?.placeholder(R.drawable.cloud_default_media)
                    ?.error(R.drawable.cloud_default_media)
                    ?.into(imageView)
            }
            // dataType 1 shows the video marker over the thumbnail.
            videoView.visibility = if (item.dataType == 1) View.VISIBLE else View.GONE
            // The album-name label appears only when the name and userId are both non-empty and
            // AccountHelper reports that userId as the current user.
            if (!item.cloudAlbumName.isNullOrEmpty()
                && !item.userId.isNullOrEmpty()
                && AccountHelper.isCurrentUser(item.userId)
            ) {
                dirNameLayout.visibility = View.VISIBLE
                dirNameView.text = item.cloudAlbumName
            } else {
                dirNameLayout.visibility = View.GONE
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setSelected(it: Boolean) {
            selected = it
            // Sets every child's flag to the same value, then rebinds all cells.
            data.forEach { d -> d.select = it }
            notifyDataSetChanged()
        }

        private fun loadThumbnail(imageView: AppCompatImageView, it: String) {
            // Moves the Glide load onto the main thread regardless of which thread delivers the
            // cacheImage result.
            MainScope().launch(Dispatchers.Main) {
                GlideProvider.getRequestManager(mContext)?.load(it)?.into(imageView)
            }
        }
    }
}
