/*
 * Shows the user's liked images, fetched page by page through HttpUtils, in a four-column grid and
 * lets the user pick images there or in a full-screen ViewPager view. likeDataList holds the
 * loaded items, and selectedList holds the picks as pairs of list index and cached path. The grid,
 * the horizontal strip and the check button all read selectedList, so each change to it is
 * followed by refreshSelectionUi. The next button sends the picked paths to
 * SmartFrameNewImageActivity, and this screen closes only if that activity returns RESULT_OK.
 */
package com.bridarex.smart_frame.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.utils.BarHeightUtils
import com.bridarex.smart_frame.utils.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import adapter.GridAdapter
import adapter.ImageAdapter
import adapter.SelectAdapter
import resource.ResourceUtils

class SmartFrameTimeDiaryActivity : BaseActivity2() {

    private lateinit var smallLayout: LinearLayout

    private var bigLayout: LinearLayout? = null

    private lateinit var recyclerView: RecyclerView

    private lateinit var selectRecyclerView: RecyclerView

    private lateinit var selectNextView: AppCompatTextView

    private var imageSelectView: AppCompatTextView? = null

    private var checkView: AppCompatTextView? = null

    private var viewPager: ViewPager? = null

    private var imageAdapter: ImageAdapter? = null

    private lateinit var selectAdapter: SelectAdapter

    private lateinit var smartRefreshLayout: SmartRefreshLayout

    private lateinit var gridAdapter: GridAdapter

    private var page = 1

    /**
     * Items in the order they came from the server. An item's index here is the key that
     * selectedList and the adapters use to find it.
     */
    private val likeDataList: MutableList<LikeDataInfo> = mutableListOf()

    /**
     * Each pair is an index into likeDataList and that item's cache path. The list keeps the order
     * of selection, and that order gives the number shown on the check badge.
     */
    private val selectedList = mutableListOf<Pair<Int, String>>()

    /**
     * Closes this screen only on RESULT_OK. Any other result comes back with the current selection
     * still in place.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    /**
     * Page shown in the big view, set by selectPage and onPageSelected; -1 before any page has
     * been opened.
     */
    private var currentIndex: Int = -1

    override fun getLayoutId(): Int {
        return R.layout.smart_frame_activity_time_diary
    }

    override fun onPostInit() {
        super.onPostInit()
        loadPage(true)
    }


    fun isSwipeEnabled(): Boolean {
        return false
    }


    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).navigationBarColor(R.color.basis_black)
            .navigationBarDarkIcon(false).autoDarkModeEnable(true, 0.2f).init()
    }

    override fun initViews() {
        super.initViews()
        initGridView()
        initSelectView()
        initBigView()
    }

    private fun initBigView() {
        // Goes back to the grid without changing the selection.
        findViewById<AppCompatImageView>(R.id.exitView).setOnClickListener {
            smallLayout.visibility = View.VISIBLE
            bigLayout?.visibility = View.GONE
        }
        bigLayout = findViewById(R.id.bigLayout)
        imageSelectView = findViewById(R.id.imageSelectView)
        checkView = findViewById(R.id.checkView)
        viewPager = findViewById(R.id.viewpager)
        // Items without a cache path can't be picked. The flag is flipped first, then undone if 20
        // items are already picked, e.g. trying to pick a 21st sets it back to false and returns
        // without refreshing the UI. Unpicking removes the pair by its index.
        checkView?.setOnClickListener {
            val cachePath = likeDataList[currentIndex].cachePath
            if (cachePath.isNullOrEmpty()) return@setOnClickListener
            likeDataList[currentIndex].isSelected = !likeDataList[currentIndex].isSelected
            if (likeDataList[currentIndex].isSelected) {
                if (selectedList.size == 20) {
                    likeDataList[currentIndex].isSelected = false
                    return@setOnClickListener
                }
                selectedList.add(currentIndex to likeDataList[currentIndex].cachePath!!)
            } else {
                selectedList.removeIf { it.first == currentIndex }
            }
            refreshSelectButton(likeDataList[currentIndex].isSelected)
            refreshSelectionUi()
        }
        imageAdapter = ImageAdapter(this, mutableListOf())
        viewPager?.adapter = imageAdapter
        viewPager?.addOnPageChangeListener(pageChangeListener)
    }

    /**
     * Kept in a field so finish can remove the same instance.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        /**
         * 当页面目前与以前存在不同状态时，调用此方法。
         *
         * @param state
         * 。state的
         * 值可以是 [ViewPager.SCROLL_STATE_IDLE] , [ViewPager.SCROLL_STATE_DRAGGING] ,或者 [ViewPager.SCROLL_STATE_SETTLING]
         * 。
         */
        override fun onPageScrollStateChanged(state: Int) {
        }

        /**
         * 当前页面被滚动时，调用此方法。
         *
         * @param position
         * 当前所选页面的位置
         * @param positionOffset
         * 当前页面偏移的值在范围[0,1）之间
         * @param positionOffsetPixels
         * 以像素值为单位，表示当前页面偏离其
         * 位置的值。
         */
        override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int
        ) {
        }

        /**
         * 当滚动过程中中选择一个新页面时，调用此方法。
         *
         * @param position
         * 选中页面。
         */
        override fun onPageSelected(position: Int) {
            // Keeps currentIndex in step with swipes, so the check button acts on the page that is
            // visible.
            currentIndex = position
            val found = selectedList.firstOrNull { it.first == position }
            refreshSelectButton(found != null)
        }
    }

    private fun initSelectView() {
        selectRecyclerView = findViewById(R.id.selectRecyclerView)
        selectNextView = findViewById(R.id.selectNextView)
        // The counter starts at (0) and is rewritten by refreshSelectionUi.
        selectNextView.text = ResourceUtils.getString(R.string.baby_next) + "(0)"
        selectNextView.setOnClickListener {
            // Paths go out in selection order under the "imagePath" key.
            val ss = selectedList.map {
                it.second
            }.toTypedArray()
            val bundle = Bundle()
            bundle.putStringArray("imagePath", ss)
            val intent = Intent(this, SmartFrameNewImageActivity::class.java)
            intent.putExtras(bundle)
            resultLauncher.launch(intent)
        }
        // Called when an item is removed from the strip. It removes that exact pair, clears the
        // item's flag if the index is valid, and reloads the grid so its checkmark disappears. If
        // the removed item is the one open in the big view, its button is reset as well.
        selectAdapter = SelectAdapter(selectedList) {
            selectedList.remove(it)
            if (it.first >= 0) {
                likeDataList[it.first].isSelected = false
            }
            refreshSelectionUi()
            gridAdapter.setNewData(likeDataList)
            if (it.first == currentIndex) {
                refreshSelectButton(false)
            }
        }
        selectRecyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectRecyclerView.adapter = selectAdapter
    }

    private fun initGridView() {
        findViewById<AppCompatImageView>(R.id.backView).setOnClickListener { finish() }
        smallLayout = findViewById(R.id.smallLayout)
        recyclerView = findViewById(R.id.recyclerView)
        smartRefreshLayout = findViewById(R.id.smartRefreshLayout)
        // Four images per row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        // Grid checkbox callback: a check adds the pair, an uncheck removes every pair with that
        // index.
        gridAdapter = GridAdapter(likeDataList, selectedList) { position, path, checked ->
            if (checked) {
                selectedList.add(position to path)
            } else {
                selectedList.removeIf { it.first == position }
            }
            refreshSelectionUi()
        }
        recyclerView.adapter = gridAdapter
        // Tapping a cell opens the big view at that same position.
        gridAdapter.setOnItemClickListener { _, _, position ->
            selectPage(position)
            smallLayout.visibility = View.GONE
            bigLayout?.visibility = View.VISIBLE
        }
        // Pull to refresh reloads from page 1; load more fetches the next page.
        smartRefreshLayout.setOnRefreshListener {
            loadPage(true)
        }
        smartRefreshLayout.setOnLoadMoreListener {
            loadPage(false)
        }
    }

    /**
     * Gives the same selectedList to both adapters and updates the counter, e.g. three picks show
     * the next label followed by "(3)".
     */
    private fun refreshSelectionUi() {
        selectAdapter.setNewData(selectedList)
        gridAdapter.updateSelectedList(selectedList)
        selectNextView.text = "${ResourceUtils.getString(R.string.baby_next)}(${selectedList.size})"
    }

    /**
     * Loads the full list into the pager before jumping, so pager positions match likeDataList
     * indices. Any exception here is swallowed.
     */
    private fun selectPage(index: Int) {
        try {
            currentIndex = index
            imageAdapter?.updateData(likeDataList)
            viewPager?.setCurrentItem(currentIndex)
            val found = selectedList.firstOrNull { it.first == index }
            refreshSelectButton(found != null)
        } catch (_: Throwable) {
        }
    }

    private fun refreshSelectButton(
        selected: Boolean
    ) {
        // The badge text is the 1-based position of the current item in selectedList, e.g. an item
        // picked third shows "3". An unpicked item gets indexOfFirst -1, so it shows "0".
        BarHeightUtils.setCheckState(
            checkView,
            selected,
            "${selectedList.indexOfFirst { it.first == currentIndex } + 1}",
            ResourceUtils.getDrawable(R.drawable.check_shape)
        )
        imageSelectView?.text = ResourceUtils.getString(
            if (selected) R.string.smart_frame_image_selected else R.string.common_select
        )

    }


    /**
     * A refresh clears the selection and data and resets page to 1 before the request. Load more
     * increments page first.
     */
    private fun loadPage(refresh: Boolean) {
        if (refresh) {
            selectedList.clear()
            likeDataList.clear()
            page = 1
            refreshSelectionUi()
        } else {
            page++
        }
        HttpUtils.getUserLikeData(this, page, {
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            // Only entries without a video are shown
            likeDataList.addAll(it.data.filter { it.video.isNullOrEmpty() })
            // The grid update is posted to the main dispatcher.
            lifecycleScope.launch(Dispatchers.Main) {
                gridAdapter.setNewData(likeDataList)
            }
        }) {
            // A failed load-more undoes its increment, e.g. a failed page 3 sets page back to 2,
            // so the next load-more asks for page 3 again.
            if (!refresh) page--
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
        }
    }

    override fun finish() {
        // Detaches the listener before the activity closes.
        viewPager?.removeOnPageChangeListener(pageChangeListener)
        super.finish()
    }
}
