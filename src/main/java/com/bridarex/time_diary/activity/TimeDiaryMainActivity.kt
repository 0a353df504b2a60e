/*
 * Activity screen that shows a preview of the newest diary, an entry to the time files, an
 * optional entry card for the generated image, and a paged list of published diary records that
 * can be filtered by month. Every resume calls autoRefresh, whose listener reloads page one of the
 * list and both previews; pulling up fetches the next page. The list comes from HttpUtils in pages
 * of five for the current filterDate. An empty first page, a non-success response or a failed
 * request falls back to date folders read through LocalMediaManager. The date dialog writes
 * filterDate and the title text, then refreshes, so filterDate is state shared by the dialog, the
 * request and the local fallback.
 */
package com.bridarex.time_diary.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.obmetix.LikeDateAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.GlideProvider
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.LikeDataInfo
import com.bridarex.time_diary.data.LikeDateData
import com.bridarex.time_diary.http.HttpUtils
import app.dialog.TimeRangeDialog
import diary.LocalMediaManager

/**
 * 我的日记主页
 * 包括最新生成日记生成预览小屏与入口，最新儿童形象生成预览小屏与入口，已发布日记列表
 */
class TimeDiaryMainActivity : BaseActivity2() {
    private var newImageView: AppCompatImageView? = null
    private var videoPreview: AppCompatImageView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var obmeTixLayout: ConstraintLayout? = null
    private var imageLayout: RelativeLayout? = null
    private var showImageView: AppCompatImageView? = null
    private var videoCard: CardView? = null
    private var titleDate: TextView? = null
    private var adapter: LikeDateAdapter? = null
    private var recyclerView: RecyclerView? = null
    // 全部
    private var allLabel = ""
    // 弹窗数据年、月份
    private val years = ArrayList<String>()
    /**
     * Filled in initData from DateTimeHelper; the dialog looks up its preselected month by index
     * in this list.
     */
    private val months = ArrayList<String>()
    // 当前数据
    private val dataList = ArrayList<LikeDateData>()
    // 当前请求数据分页
    private var pageNumber = 1
    // 过滤数据日期
    private var filterDate = ""
    // 空布局
    private var emptyLayout: LinearLayout? = null

    override fun getLayoutId(): Int {
        return R.layout.time_diary_activity_main
    }

    /**
     * Binds the views and wires each entry's click listener; the list adapter starts empty and is
     * only filled by loadData or loadLocalData.
     */
    override fun initView() {
        super.initView()
        // 标题
        var mTitleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        mTitleLayout?.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        // initData appends allLabel to years, so years holds whatever value allLabel has at the
        // moment initData runs.
        allLabel = resources.getString(R.string.mine_liked_all)
        // 最新日记小屏
        newImageView = findViewById(R.id.diaryNewImageView)
        // 最新形象小屏
        videoPreview = findViewById(R.id.diaryToVideoPreview)
        // 形象小屏
        videoCard = findViewById(R.id.diaryToVideoCard)
        // 最新日记入口
        obmeTixLayout = findViewById(R.id.obmeTixLayout)
        obmeTixLayout?.setOnClickListener {
            // 去日记卡片
            ActivityNavigator.start(this, ObmeTixActivity::class.java, null)
        }
        // 时光文件入口
        imageLayout = findViewById(R.id.diaryToImageLayout)
        showImageView = findViewById(R.id.showImageView)
        imageLayout?.setOnClickListener {
            // 去文件
            ActivityNavigator.start(this, ObmeTixImageActivity::class.java, null)
        }
        // 形象入口
        videoCard?.setOnClickListener {
            // 去形象
            var showBabyList = LocalMediaManager.listMaterialFiles(this).toList()
            // With no material files listed, tapping the card does nothing.
            if (showBabyList.isNotEmpty()) {
                // obmeTixApply is read as "#"-separated parts: part 0 is passed as birthDay and
                // part 1 must parse as an integer videoType; for "X#6", birthDay is "X" and
                // videoType is 6.
                var showBaby = LocalMediaManager.obmeTixApply.split("#")
                var birthDay = showBaby[0]
                var videoType = showBaby[1].toInt()
                val bundle = Bundle()
                bundle.putInt("videoType", videoType)
                bundle.putString("birthDay", birthDay)
                ActivityNavigator.start(this, TemplateMainActivity::class.java, bundle)
            }
        }
        // 初始空布局
        emptyLayout = findViewById(R.id.timeDiaryEmptyLayout)
        // 刷新
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        // 月份选择
        titleDate = findViewById(R.id.titleDate)
        titleDate?.setOnClickListener {
            showDateDialog()
        }
        // 初始已发布时光列表
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView?.apply {
            // 时光列表布局管理器，线性列
            var linearLayoutManager = LinearLayoutManager(this@TimeDiaryMainActivity)
            linearLayoutManager.orientation = RecyclerView.VERTICAL
            layoutManager = linearLayoutManager
            // 时光列表适配器
            this@TimeDiaryMainActivity.adapter = LikeDateAdapter(ArrayList())
            var simpleAdapter = this@TimeDiaryMainActivity.adapter as LikeDateAdapter
            setAdapter(simpleAdapter)
        }

        // A pull-to-refresh reloads page one of the list and both preview tiles, while load-more
        // below only fetches further list pages.
        refreshLayout?.setOnRefreshListener {
            // 刷新请求时光列表数据
            loadData(true)
            loadObmeTix()
            loadCapsuleData()
        }
        refreshLayout?.setOnLoadMoreListener {
            // 加载请求时光列表数据
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from any of the opened screens reloads everything
        // through the refresh listener.
        refreshLayout?.autoRefresh()
    }

    override fun initData() {
        super.initData()
        // Years start at 2020 and allLabel is appended last, so the "all" choice sits at the end
        // of the dialog's year column.
        years.addAll(DateTimeHelper.getYearListFrom(2020))
        years.add(allLabel)
        months.addAll(DateTimeHelper.getMonthNumberList())
    }

    private fun loadObmeTix() {
        // The true flag drives the diary preview: an empty result hides the tile, otherwise the
        // first item's cover and type pick the preview images.
        HttpUtils.instance.getObmeTixList(this, true) {
            var isEmpty = it.isEmpty()
            if (isEmpty) {
                obmeTixLayout?.visibility = View.GONE
            } else {
                obmeTixLayout?.visibility = View.VISIBLE
                var cover = it[0].cover
                if (cover != null) {
                    loadCover(cover, it[0].type)
                }
            }
        }
    }

    fun loadCapsuleData() {
        // The same call with false drives the time-file tile, showing the first item's pic.
        HttpUtils.instance.getObmeTixList(this, false) {
            var isEmpty = it.isEmpty()
            if (isEmpty) {
                imageLayout?.visibility = View.GONE
            } else {
                imageLayout?.visibility = View.VISIBLE
                var pic = it[0].pic
                if (pic != null) {
                    showImage(pic)
                }
            }
        }
    }

    fun loadData(isRefresh: Boolean) {
        showLoading()
        // Refresh resets to page one, and each load-more advances one page; after two load-mores
        // the next request asks for page 3.
        pageNumber = if (isRefresh) 1 else pageNumber + 1
        // Page size is 5, and an empty filterDate asks for all months.
        HttpUtils.instance.requestTimeDiaryRecord(this, pageNumber, 5, filterDate, {
            dismissLoading()
            // Both finish calls run whichever gesture started the request, so the header and the
            // footer both stop animating.
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            if (it.is_success == 1) {
                if (isRefresh) {
                    dataList.clear()
                    // An empty first page is replaced by local data, and the return skips the
                    // append, the adapter update and the scroll to top.
                    if (it.data.data.isEmpty()) {
                        // 没有数据时读取本地文件
                        loadLocalData()
                        return@requestTimeDiaryRecord
                    } else {
                        updateEmptyState(false)
                    }
                }
                // New items are appended to the records already held, and the adapter receives the
                // whole accumulated list with the false flag.
                if (it.data.data.isNotEmpty()) {
                    updateDiaryButton()
                    dataList.addAll(it.data.data)
                    adapter?.updateData(dataList, false)
                } else if (!isRefresh) {
                    // 加载更多时提示无更多内容
                    ToastUtil.showBottom2(
                        this,
                        resources.getString(R.string.baby_no_more_content)
                    )
                }
                if (isRefresh) {
                    recyclerView?.smoothScrollToPosition(0)
                }
            } else {
                // A response whose is_success is not 1 is treated like a failure and shows local
                // data.
                loadLocalData()
            }
        }, {
            // 请求失败时读取本地数据
            dismissLoading()
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            loadLocalData()
        })
    }

    /**
     * Rebuilds dataList from scratch, with one LikeDateData per local date folder and one
     * LikeDataInfo per file in it, then hands it to the adapter with the true flag and toggles the
     * empty view.
     */
    fun loadLocalData() {
        dataList.clear()
        // 读取本地日记
        var diaryList = LocalMediaManager.listDateFolders(this)
        for (i in diaryList) {
            var videoList = i.images
            var likeDateInfoList = ArrayList<LikeDataInfo>()
            var filterCover = ""
            if (filterDate.isNotEmpty()) {
                // Only runs while a filter is set. The diary date is cut to its "year-month" part.
                filterCover = i.date.split("-").take(2).joinToString("-")
                // A folder dated year-month-day becomes year-month, which has to equal the
                // year-month string the dialog stores in filterDate; other folders are skipped.
                if (filterDate != filterCover) {
                    continue
                }
            }
            for (path in videoList) {
                var videoPath = ""
                // Only paths containing ".mp4" also fill the video field; every path, video or
                // not, goes into two other fields of the record.
                if (path.contains(".mp4")) {
                    videoPath = path
                }
                var info = LikeDataInfo(
                    "",
                    0,
                    0,
                    "",
                    i.date,
                    "",
                    "",
                    "",
                    "",
                    path,
                    "",
                    "1",
                    "",
                    "",
                    "",
                    "",
                    "1",
                    path,
                    "",
                    "",
                    videoPath,
                )
                likeDateInfoList.add(info)
            }
            var like = LikeDateData(i.date, likeDateInfoList, "")
            dataList.add(like)
        }
        adapter?.updateData(dataList, true)
        updateEmptyState(dataList.isEmpty())
    }

    private fun showDateDialog() {
        // Defaults to all and "-"; once a month filter is shown, the title "year-month" is split
        // so the dialog reopens at that year and month.
        var selectList = arrayOf(allLabel, "-")
        if (titleDate?.text.toString().contains("-")) {
            var date = titleDate?.text.toString().split("-")
            selectList[0] = date[0]
            selectList[1] = date[1]
        }
        TimeRangeDialog.create(this).setTitles(
            "",
            "",
            0
        ).setCancelButton(
            StringUtils.getString(R.string.common_dialog_cancel),
            ContextCompat.getColor(this, R.color.dialog_cancel_color)
        ).setConfirmButton(
            StringUtils.getString(R.string.common_dialog_confirm),
            ContextCompat.getColor(this, R.color.growth_tips_color)
        ).setData(years, months, years.indexOf(selectList[0]), months.indexOf(selectList[1])).setListener(
            object : TimeRangeDialog.OnTimeRangeSetListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    dialog.dismiss()
                    // 过滤数据，年-月
                    var title = ""
                    // Choosing all in either column clears the filter; otherwise the same
                    // "year-month" string becomes both the title and filterDate.
                    if (leftData == allLabel || rightData == "-") {
                        title = String.format("%s", allLabel)
                        filterDate = ""
                    } else {
                        title = String.format("%s-%s", leftData, rightData)
                        filterDate = title
                    }
                    titleDate?.text = title
                    // Refreshing reruns the listener, which reloads page one with the new
                    // filterDate and both previews.
                    refreshLayout?.autoRefresh()
                }
            }).show(this)
    }

    /**
     * The empty layout and the refresh layout are shown alternately, never both at once.
     */
    private fun updateEmptyState(emptyResult: Boolean) {
        emptyLayout?.visibility = if (emptyResult) View.VISIBLE else View.GONE
        refreshLayout?.visibility = if (emptyResult) View.GONE else View.VISIBLE
    }

    fun showImage(show: String?) {
        showImageView?.let { view ->
            OssUtils.downloadHeadCover(show) {
                try {
                    GlideProvider.getRequestManager(this)?.load(it)?.into(view)
                } catch (e: Exception) {
                }
                // Makes the lambda's result Unit, whatever the try block evaluates to.
                Unit
            }
        }
    }

    fun loadCover(cover: String, type: Int) {
        // 预览
        LocalMediaManager.loadThumbnail(this, cover) { cachePath ->
            newImageView?.let {
                try {
                    GlideProvider.getRequestManager(this)?.load(cachePath)?.into(it)
                } catch (e: Exception) {
                }
            }
        }
        // 按类型选择形象图
        var res = when (type) {
            0 -> resources.getDrawableForDensity(R.drawable.time_capsule_main_0,0,null)
            6 -> resources.getDrawableForDensity(R.drawable.time_capsule_main_6,0,null)
            12 -> resources.getDrawableForDensity(R.drawable.time_capsule_main_12,0,null)
            else -> {
                resources.getDrawableForDensity(R.drawable.time_capsule_main_1,0,null)
            }
        }
        videoPreview?.let {
            try {
                GlideProvider.getRequestManager(this)?.load(res)?.into(it)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Shows the image card when the first "#" part of obmeTixApply differs from a non-empty date
     * before the first comma of obmeTixDialogState, or when part 1 is non-empty and part 2 parses
     * to 0; for "A#6#0" the second test alone makes the card visible. This needs at least three
     * "#" parts, and it runs only after a non-empty page arrives.
     */
    fun updateDiaryButton() {
        // 根据宝宝信息显示或隐藏形象入口
        var needWriteList = LocalMediaManager.obmeTixApply.split("#")
        var completeDate = LocalMediaManager.obmeTixDialogState
        // A state without a comma yields an empty string, which makes the first test false.
        var showDateList = if (completeDate.contains(","))completeDate.split(",")[0] else ""
        if ((needWriteList[0] != showDateList && showDateList.isNotEmpty()) || (needWriteList[1].isNotEmpty() && needWriteList[2].toInt() == 0)) {
            videoCard?.visibility = View.VISIBLE
        } else {
            videoCard?.visibility = View.GONE
        }
    }

    companion object
}
