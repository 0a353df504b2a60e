/*
 * Shows one user's cloud storage summary: photo and video totals with thumbnails, a vertical list
 * of date groups, and a paged two-column grid of albums. onLayoutInit wires the views, click
 * handlers and a single result launcher. onPostInit then reads userId from the intent extras,
 * loads the summary and loads the first album page. Each detail screen is opened through that
 * launcher, and any return from it reloads both the summary and album page one, as pull-to-refresh
 * also does. The activity owns the years and dirs lists and hands them to the adapters, which are
 * refreshed with setNewData after each response.
 */
package com.bridarex.cloud.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudDirAdapter
import com.bridarex.cloud.adapter.YearAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.CloudAlbum
import com.bridarex.cloud.data.DirInfo
import com.bridarex.cloud.data.Year
import com.bridarex.cloud.http.DataType
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AccountHelper
import com.bridarex.cloud.manager.OssFileUtils
import app.dialog.PermissionHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloudStorageActivity : BaseActivity2() {

    var refreshLayout: SmartRefreshLayout? = null
    var yearAdapter: YearAdapter? = null
    var titleLayout: TitleLayout? = null
    var photoThumb: AppCompatImageView? = null
    var photoNumber: TextView? = null
    var videoThumb: AppCompatImageView? = null
    var videoNumber: TextView? = null
    var dirLayout: RelativeLayout? = null
    var dirRecyclerView: RecyclerView? = null
    var dirLoadMore: AppCompatTextView? = null
    /**
     * Set from the getByYear response just before showCounts runs, since showCounts reads this
     * field rather than taking the count as an argument.
     */
    var imgTotal = 0
    var videoTotal = 0
    /**
     * Stays empty until initTitle finds intent extras; reloadStorage and openStorageDetail send
     * whatever value it holds at that moment.
     */
    var userId = ""
    var dirAdapter: CloudDirAdapter? = null
    var launcher: ActivityResultLauncher<Intent>? = null
    val years: ArrayList<Year> = ArrayList()
    val dirs: ArrayList<DirInfo> = ArrayList()
    /**
     * One-based album page for dirList. Load-more raises it, and a refresh resets it to 1. An
     * empty or failed load-more steps it back, so from page 2 a tap asks for 3, and if nothing
     * comes back the next tap asks for 3 again.
     */
    var page = 1

    override fun getLayoutId(): Int {
        return R.layout.cloud_activity_storage
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered here, before the activity starts, as registerForActivityResult requires. The
        // result code and data are ignored, so any return from a detail screen causes a full
        // reload.
        launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _ ->
            this.reloadStorage()
            this.loadDirs(false)
        }
        titleLayout = this.findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout?.setOnLeftViewClickListener { v: View ->
            onBackPressedDispatcher.onBackPressed()
        }
        titleLayout?.setOnRightViewClickListener { v: View ->
            this.showCreateAlbumDialog()
        }
        this.findViewById<ConstraintLayout>(R.id.photoLayout)
            .setOnClickListener { v: View ->
                val title =
                    this.getString(R.string.cloud_all_photo)
                this.openStorageDetail(title, DataType.ALL_IMAGE.type)
            }
        this.findViewById<ConstraintLayout>(R.id.videoLayout)
            .setOnClickListener { v: View ->
                val title =
                    this.getString(R.string.cloud_all_video)
                this.openStorageDetail(title, DataType.ALL_VIDEO.type)
            }
        photoThumb = this.findViewById<AppCompatImageView?>(R.id.photoThumb)
        photoNumber = this.findViewById<TextView?>(R.id.photoNumber)
        videoThumb = this.findViewById<AppCompatImageView?>(R.id.videoThumb)
        videoNumber = this.findViewById<TextView?>(R.id.videoNumber)
        refreshLayout = this.findViewById<SmartRefreshLayout?>(R.id.refreshLayout)
        refreshLayout?.setEnableRefresh(true)
        // Paging is not driven by the refresh layout; further album pages come only from taps on
        // dirLoadMore.
        refreshLayout?.setEnableLoadMore(false)
        // finishRefresh is called only from reloadStorage's callbacks, so the spinner stops when
        // the date-group request ends, whatever the album request does.
        refreshLayout?.setOnRefreshListener { _ ->
            this.loadDirs(false)
            this.reloadStorage()
        }
        this.initYearList()
        this.initDirList()
    }

    private fun initYearList() {
        val recyclerView: RecyclerView =
            this.findViewById<RecyclerView>(R.id.recyclerView)
        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.setLayoutManager(linearLayoutManager)
        // A tapped group opens the detail screen with its yearMonth as the title and the DATE data
        // type.
        yearAdapter = YearAdapter(this.years) { year ->
            this.openStorageDetail(year.yearMonth, DataType.DATE.type)
        }
        recyclerView.setAdapter(yearAdapter)
    }

    fun initDirList() {
        dirLayout = this.findViewById<RelativeLayout>(R.id.dirLayout)
        dirRecyclerView =
            this.findViewById<RecyclerView>(R.id.dirRecyclerView)
        dirLoadMore = this.findViewById<AppCompatTextView>(R.id.dirLoadMore)
        dirLoadMore?.setOnClickListener { v: View ->
            this.loadDirs(
                true
            )
        }
        val gridLayoutManager: GridLayoutManager =
            GridLayoutManager(this.currentActivity, 2)
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        dirRecyclerView?.setLayoutManager(gridLayoutManager)
        dirAdapter = CloudDirAdapter(dirs)
        // The position indexes dirs directly, which holds because the adapter was built on, and is
        // refreshed with, this same list.
        dirAdapter?.setOnItemClickListener { _, _, position ->
            this.openDirDetail(this.dirs[position].mcdId, this.dirs[position].name)
        }
        dirRecyclerView?.setAdapter(dirAdapter)
    }

    /**
     * Each thumbnail has its own try block, so an error while setting the photo label or thumbnail
     * still lets the video one be set. Each label is a prefix string, the total and a unit string
     * joined together.
     */
    fun showCounts(imgCloudAlbum: CloudAlbum?, videoCloudAlbum: CloudAlbum?) {
        try {
            photoNumber?.text = (getString(R.string.cloud_backed_up) + this.imgTotal + getString(R.string.cloud_zhang))
            if (photoThumb != null) {
                setThumb(imgCloudAlbum, photoThumb!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            videoNumber?.text = (getString(R.string.cloud_backed_up) + this.videoTotal + getString(R.string.cloud_ge))
            if (videoThumb != null) {
                setThumb(videoCloudAlbum, videoThumb!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun initTitle() {
        // With no extras, the method returns early: userId stays empty and the right-hand title
        // text keeps its layout defaults.
        val extras = this.intent.extras ?: return
        userId = extras.getString("userId", "")
        // The create-album action is shown only when the viewed user is the signed-in account and
        // vipStatus equals 1.
        titleLayout?.rightTextView?.visibility = if (AccountHelper.isCurrentUser(userId) && CloudApp.vipStatus == 1) View.VISIBLE else View.GONE
        titleLayout?.rightTextView?.text = (getString(R.string.cloud_create_album))
    }

    fun openStorageDetail(title: String?, type: Int) {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("userId", this.userId)
        bundle.putInt("dataType", type)
        val in_ = Intent(this, CloudStorageDetailActivity::class.java)
        in_.putExtras(bundle)
        launcher?.launch(in_)
    }

    /**
     * Unlike openStorageDetail, only the album name and id are passed, with no userId.
     */
    fun openDirDetail(dirId: String?, name: String?) {
        val bundle = Bundle()
        bundle.putString("name", name)
        bundle.putString("dirId", dirId)
        val in_ = Intent(this, CloudDirDetailActivity::class.java)
        in_.putExtras(bundle)
        launcher?.launch(in_)
    }

    fun loadDirs(isLoadMore: Boolean) {
        // Without account permission, nothing is requested and page is left unchanged.
        if (!AccountHelper.getAccountPermission()) return
        page = if (isLoadMore) page + 1 else 1
        // The success handler sees isLoadMore from this call, so it can tell a reset from an
        // append even if page has changed since.
        HttpUtils.dirList(this, 4, page, { data ->
            if (!isLoadMore) {
                this.dirs.clear()
                // The whole album section is shown only when the first page has items.
                this.dirLayout?.visibility = if (data.data.isEmpty()) View.GONE else View.VISIBLE
            } else if (data.data.isEmpty()) {
                page--
            }
            // Runs for both modes; after a reset the list was just cleared, so this becomes the
            // first page.
            this.dirs.addAll(data.data)
            this.dirAdapter?.setNewData(this.dirs)
        }, {
            // A failed first-page load hides the section. A failed load-more leaves the current
            // list and section as they are and steps the page back, so the next tap asks again.
            if (isLoadMore) page--
            if (!isLoadMore) this.dirLayout?.visibility = View.GONE
        })
    }

    override fun onPostInit() {
        super.onPostInit()
        this.initTitle()
        this.reloadStorage()
        this.loadDirs(false)
    }

    /**
     * years is cleared before the request is sent. The adapter is only told about the change in
     * the success path.
     */
    fun reloadStorage() {
        this.attachRequests()
        years.clear() // 清空旧数据
        HttpUtils.getByYear(this, userId, { data ->
            this.cancelRequests()
            refreshLayout?.finishRefresh()
            // Both totals are stored before showCounts is called, because showCounts builds the
            // labels from these fields.
            this.imgTotal = data.imgTotal
            this.videoTotal = data.videoTotal
            this.showCounts(data.imgCloudAlbum, data.videoCloudAlbum)
            years.addAll(data.data)
            yearAdapter?.setNewData(this.years)
        }, {
            this.cancelRequests()
            refreshLayout?.finishRefresh()
        })
    }

    fun setThumb(album: CloudAlbum?, imageView: AppCompatImageView) {
        if (album == null) {
            val manager = GlideProvider.getRequestManager(this)
            // With no album, the default media drawable is shown as both the placeholder and the
            // error image.
            manager?.load("")?.placeholder(R.drawable.cloud_default_media)?.error(R.drawable.cloud_default_media)?.into(imageView)
            return
        }
        // For albums whose sourceType is 2 and that carry a userId, that userId is passed in the
        // device-id slot; otherwise the album's deviceId is used.
        val deviceId =
            if ((album.sourceType == 2) && (album.userId.isNotEmpty())) album.userId else album.deviceId
        OssFileUtils.cacheImage(
            userId,
            album.thumbnail,
            album.secretName,
            deviceId,
            album.yearMonthDay
        ) { url ->
            this.lifecycleScope.launch(Dispatchers.Main) {
                val manager = GlideProvider.getRequestManager(this@CloudStorageActivity)
                manager?.load(url)?.into(imageView)
            }
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    /**
     * After a name is entered, a success reloads album page one and shows a toast. A failure only
     * shows a toast.
     */
    fun showCreateAlbumDialog() {
        PermissionHelper.showInputDialog(this, "", "") { text: String ->
            HttpUtils.createDir(
                this,
                text,
                {
                    this.loadDirs(false)
                    ToastUtil.showCenter(
                        this,
                        this.getString(R.string.cloud_create_album_success)
                    )
                },
                {
                    ToastUtil.showCenter(
                        this,
                        this.getString(R.string.cloud_create_album_failed)
                    )
                })
        }
    }
}
