/*
 * Shows one baby's height records (babyType 0) or weight records (any other value), together with
 * a chart pager and a list of monthly growth tips. initView binds the views, builds or recovers
 * the two chart fragments and calls refreshTabs, which rebuilds the pager and starts
 * loadChartData. initData then starts loadRecords and loadGrowthData and sets up both lists.
 * Server replies fill recordList, growthList and monthList, which the adapters and click handlers
 * read. updateBaby stores new baby details and repeats the tab, record and tip loading, so it
 * needs the views from initView.
 */
package app.heightweight2

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.ScrollViewPager
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.height_weight.R
import com.bridarex.height_weight.activity.GrowTipsWebActivity
import com.bridarex.height_weight.activity.HeiWeiEditActivity
import com.bridarex.height_weight.activity.HeiWeiMainActivity
import com.bridarex.height_weight.activity.HeiWeiRecordsActivity
import com.bridarex.height_weight.bean.GrowTipsBean
import com.bridarex.height_weight.bean.HeightWithWeightBean
import com.bridarex.height_weight.bean.HeightWithWeightDataBean
import com.bridarex.height_weight.bean.HeightWithWeightRecordBean
import app.config.ServerConfig
import app.heightweight.GrowthTipsAdapter
import app.growth.WeightRecordAdapter
import heiwei.WeightHeightFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import app.babydata.BabyWhParams
import app.babydata.DateCalc
import okhttp3.Call
import java.io.IOException
import java.io.Serializable

class HeightWeightFragment() : BaseFragment<HeiWeiMainActivity>(), BaseQuickAdapter.OnItemChildClickListener, OnTabSelectListener, View.OnClickListener {

    /**
     * The settings travel in the arguments, so the framework can re-create the fragment after a
     * rotation or process death without losing them; updateBaby writes its values there too.
     */
    constructor(babyType: Int, birthday: String?, babyId: String?, selectedAge: Int, hideSpace: Boolean) : this() {
        arguments = Bundle().apply {
            putInt("babyType", babyType)
            putString("birthday", birthday)
            putString("babyId", babyId)
            putInt("selectedAge", selectedAge)
            putBoolean("hideSpace", hideSpace)
        }
    }

    private val babyType get() = requireArguments().getInt("babyType")
    var birthday: String?
        get() = requireArguments().getString("birthday")
        set(value) = requireArguments().putString("birthday", value)
    var babyId: String?
        get() = requireArguments().getString("babyId")
        set(value) = requireArguments().putString("babyId", value)
    /**
     * selectedAge is not shown anywhere itself. loadChartData passes it to the charts as their
     * type argument.
     */
    private var selectedAge: Int
        get() = requireArguments().getInt("selectedAge")
        set(value) = requireArguments().putInt("selectedAge", value)
    private val hideSpace get() = requireArguments().getBoolean("hideSpace")
    private var recordAdapter: WeightRecordAdapter? = null
    private var recordRecyclerView: RecyclerView? = null
    private var growthAdapter: GrowthTipsAdapter? = null
    private var growthRecyclerView: RecyclerView? = null
    private var growthLayout: ConstraintLayout? = null
    private var heiRecordLayout: ConstraintLayout? = null
    private var recordTypeTv: TextView? = null
    private var viewSpace: View? = null
    private var standardChartFragment: ChartFragment? = null
    private var growthChartFragment: ChartFragment? = null
    /**
     * Holds one title per entry of chartFragments. refreshTabs replaces it with either one or two
     * titles.
     */
    private var tabTitles = arrayOf("")
    private val recordList = mutableListOf<HeightWithWeightBean>()
    /**
     * growthList keeps only the tips up to the baby's current month, while monthList keeps the
     * full server list for the details screen.
     */
    private val growthList = mutableListOf<GrowTipsDetailBean>()
    private var chartViewPager: ScrollViewPager? = null
    private var tabLayout: SlidingTabLayout? = null
    private var viewDetailsTv: TextView? = null
    private var monthList: List<GrowTipsDetailBean>? = null
    private var checkAllTv: TextView? = null
    /**
     * Backing list for ChartPagerAdapter: the standard chart sits at index 0, and the growth chart
     * sits at index 1 only while refreshTabs allows it.
     */
    private val chartFragments = ArrayList<ChartFragment>()
    override fun initView() {
        super.initView()
        checkAllTv = rootView.findViewById(R.id.tv_check_all)
        recordRecyclerView = rootView.findViewById(R.id.recyclerView)
        viewDetailsTv = rootView.findViewById(R.id.viewDetailsTv)
        growthRecyclerView = rootView.findViewById(R.id.growthRecyclerVie)
        heiRecordLayout = rootView.findViewById(R.id.heiRecordLayout)
        growthLayout = rootView.findViewById(R.id.growthLayout)
        viewSpace = rootView.findViewById(R.id.view_space)
        recordTypeTv = rootView.findViewById(R.id.recordType)
        chartViewPager = rootView.findViewById(R.id.chartViewPager)
        tabLayout = rootView.findViewById(R.id.tabLayout)
        // Both chart fragments are created once per view, or taken back from the pager when the
        // framework has re-created them. refreshTabs only adds them to or removes them from the pager.
        standardChartFragment = childFragmentManager.findFragmentByTag("android:switcher:${R.id.chartViewPager}:0") as ChartFragment?
            ?: ChartFragment(babyType, growthMode = false)
        growthChartFragment = childFragmentManager.findFragmentByTag("android:switcher:${R.id.chartViewPager}:1") as ChartFragment?
            ?: ChartFragment(babyType, growthMode = true)
        refreshTabs()
    }


    private fun setupRecordRecycler() {
        if (null != recordRecyclerView) {
            recordRecyclerView!!.layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
            // The adapter is given recordList, the same list that loadRecords clears and refills.
            recordAdapter = WeightRecordAdapter(recordList)
            recordRecyclerView!!.adapter = recordAdapter
            // A tapped record goes to the edit screen as its toString() text, along with babyType
            // and babyId, started for a result from the host activity.
            recordAdapter!!.setOnItemClickListener { _, _, position ->
                ActivityNavigator.startActivityForResult(
                    activity,
                    HeiWeiEditActivity::class.java,
                    Bundle().apply {
                        putInt("type", babyType)
                        putString("babyId", babyId)
                        putString("HeightWithWeightBean", recordList[position].toString())
                    },
                    Activity.RESULT_FIRST_USER
                )
            }
        }
        // The tips list is set up here as well, so both lists exist once initData has run.
        setupGrowthRecycler()
    }

    private fun refreshTabs() {
        // Starts from a single tab. The second tab is added below only for a qualifying birthday.
        tabTitles = arrayOf(resources.getString(R.string.baby_hei_wei_record))
        standardChartFragment?.let { sf ->
            if (!chartFragments.contains(sf)) {
                chartFragments.add(sf)
            }
        }

        var tabSelectVisible = View.GONE
        // A null birthday is treated as empty and the tab bar stays GONE. An empty birthday gives
        // monthAge 0 but still fails the check below.
        (birthday ?: "").let { bd ->
            val monthAge = if (bd.isNotEmpty()) DateCalc.monthsBetween(bd, TimeUtils.getNowString()) else 0
            // the growth reference chart is offered only up to 72 months of age
            if (bd.isNotEmpty() && monthAge <= 72) { 
                growthChartFragment?.let { gf ->
                    if (!chartFragments.contains(gf)) {
                        chartFragments.add(gf)
                    }
                }
                tabTitles = arrayOf(
                    resources.getString(R.string.baby_hei_wei_record),
                    resources.getString(R.string.baby_hei_wei_refer)
                )
                tabSelectVisible = View.VISIBLE
            } else {
                growthChartFragment?.let { gf ->
                    if (chartFragments.contains(gf)) {
                        chartFragments.remove(gf)
                    }
                }
            }
        }

        chartViewPager?.apply {
            // A new adapter is set on every call so the page count follows the current
            // chartFragments. The tab bar is then relinked to the pager and sent back to the first
            // tab.
            adapter = ChartPagerAdapter(childFragmentManager)
            setScroll(false)
            tabLayout?.apply {
                visibility = tabSelectVisible
                setViewPager(chartViewPager, tabTitles)
                setOnTabSelectListener(this@HeightWeightFragment)
                setCurrentTab(0, false)
                setTextSelectColor(this@HeightWeightFragment.resources.getColor(R.color.white, null))
                setTextUnselectColor(
                    this@HeightWeightFragment.resources.getColor(R.color.hei_wei_chart_unselect_text, null)
                )
            }
        }

        // Chart data is requested only after the pager is rebuilt, so loadChartData sees whether
        // the growth chart is present.
        loadChartData()
    }

    inner class ChartPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * getCount and getPageTitle rely on chartFragments and tabTitles having the same length.
         * refreshTabs keeps them equal by setting both together.
         */
        override fun getCount(): Int = chartFragments.size
        override fun getItem(position: Int): Fragment = chartFragments[position]
        override fun getPageTitle(position: Int): CharSequence = tabTitles[position]
    }

    fun loadGrowthData() {
        // Without a valid birthday no request is made, and the tips block is hidden on the UI
        // thread.
        if (!WeightHeightFragment.isBirthdayValid(birthday)) {
            activity?.runOnUiThread {
                growthLayout?.visibility = View.GONE
            }
            return
        }
        val urlGt =
            ServerConfig.getBodyFromServer("bind/recorder/getGrowList", "", 0)
        OkHttp3Utils.getInstance()
            .getAsync(urlGt, object : JsonCallback<GrowTipsBean?>() {
                override fun onSuccess(bean: GrowTipsBean?) {
                    if (bean == null) return
                    // Status 500713 sends the user to login, status 1 carries data, and any other
                    // status hides the block and shows the code.
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(context, true, true)
                        return
                    }
                    if (1 == bean.is_success) {
                        monthList = bean.data
                        growthList.clear()
                        // A month age of 0 is raised to 1 so the first tip still shows. Entry i is
                        // kept while i <= currentMonth - 1; for example, currentMonth 3 keeps
                        // indices 0, 1 and 2.
                        var currentMonth = ScreenUtils.getAgeInMonths(birthday)
                        if (currentMonth == 0) {
                            currentMonth = 1
                        }
                        monthList?.forEachIndexed { i, itb ->
                            if (currentMonth - 1 >= i) {
                                // Each kept tip is copied into a new bean with its month, content,
                                // link and creation time.
                                growthList += GrowTipsDetailBean().apply {
                                    month = itb.month
                                    content = itb.content
                                    link = itb.link
                                    createTime = itb.createTime
                                }
                            }
                        }
                        growthAdapter?.setNewData(growthList)
                        // Visibility follows the size of the full monthList, not of the filtered
                        // growthList.
                        growthLayout?.visibility =
                            if ((monthList?.size ?: 0) > 0) View.VISIBLE else View.GONE
                    } else {
                        growthLayout?.visibility = View.GONE
                        ToastUtil.showErrorCode(context, bean.is_success)
                    }
                }

                override fun onError(call: Call, e: IOException) {
                    // A network failure only hides the tips block.
                    growthLayout?.visibility = View.GONE
                }
            })
    }

    fun loadChartData() {
        // Requests stop when babyId or birthday is null or an empty string.
        if (babyId.isNullOrEmpty() || birthday.isNullOrEmpty()) return
        // The non-null assertions hold because the check above already returned on null or empty
        // values.
        val params = BabyWhParams.buildWhParams(babyType, babyId!!, birthday!!, true)
        val urlCylx =
            ServerConfig.getServerPath("bind/recorder/getBabyWhData", 0)
        OkHttp3Utils.getInstance()
            .postAsync(
                urlCylx, params,
                object : JsonCallback<HeightWithWeightDataBean?>() {
                    override fun onSuccess(bean: HeightWithWeightDataBean?) {
                        if (bean == null) return
                        // Unlike the other requests, no view is hidden here: an unknown status
                        // only shows its code, and onError does nothing.
                        when (bean.is_success) {
                            500713 -> Router.jumpToLogin(context, true, true)
                            1 -> {
                                val data = bean.data
                                standardChartFragment?.setChartData(selectedAge, birthday, data)
                                // The growth chart gets data only while it is the second page of
                                // the pager.
                                if (chartFragments.size > 1) {
                                    growthChartFragment?.setChartData(selectedAge, birthday, data)
                                }
                            }

                            else -> {
                                ToastUtil.showErrorCode(context, bean.is_success)
                            }
                        }
                    }

                    override fun onError(call: Call, e: IOException) {
                    }
                })
    }

    /**
     * The parameter shadows the babyId property, and callers pass the current value.
     */
    fun loadRecords(babyId: String?) {
        if (babyId.isNullOrEmpty()) return

        // Only the first page is requested, with at most 10 records.
        val params = BabyWhParams.buildListParams(
            type = babyType,
            userUid = SpUtils.get(context, "USERUID").toString(),
            babyId = babyId!!,
            pageNum = 1,
            pageSize = 10,
            includeExtra = true
        )
        val urlPath =
            ServerConfig.getServerPath("bind/recorder/getBabyWhList", 0)

        OkHttp3Utils.getInstance().postAsync(
            urlPath,
            params,
            object : JsonCallback<HeightWithWeightRecordBean?>() {
                override fun onSuccess(bean: HeightWithWeightRecordBean?) {
                    if (bean == null) return
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(context, true, true)
                        return
                    }
                    if (1 == bean.is_success) {
                        recordList.clear()
                        bean.data?.records?.forEach {
                            recordList += HeightWithWeightBean().apply {
                                // Each server record becomes a display bean: the id comes from hid
                                // or wid, age holds the birthday, then the upload time, and the
                                // value as text with its unit.
                                this.id = if (babyType == 0) it.hid else it.wid
                                age = this@HeightWeightFragment.birthday
                                time = it.uploadTime
                                sum = if (babyType == 0) it.babyHeight.toString() else it.babyWeight.toString()
                                unit = if (babyType == 0) "cm" else "kg"
                            }
                        }
                        // The refilled list is also handed to WeightHeightFragment.updateRecords.
                        // recordAdapter can still be null at this point, because initData calls
                        // loadRecords before setupRecordRecycler, and the safe call then skips the
                        // update.
                        WeightHeightFragment.updateRecords(recordList)
                        recordAdapter?.setNewData(recordList)
                        // The records block shows only when at least one record came back.
                        heiRecordLayout?.visibility =
                            if (recordList.isNotEmpty()) View.VISIBLE else View.GONE
                    } else {
                        heiRecordLayout?.visibility = View.GONE
                        ToastUtil.showErrorCode(context, bean.is_success)
                    }
                }

                override fun onError(call: Call, e: IOException) {
                    heiRecordLayout?.visibility = View.GONE
                }
            })
        }

    private fun setupGrowthRecycler() {
        if (null != growthRecyclerView) {
            growthRecyclerView!!.layoutManager = LinearLayoutManager(
                requireActivity(), LinearLayoutManager.VERTICAL, false
            )
            growthAdapter = GrowthTipsAdapter(growthList, 1)
            growthRecyclerView!!.adapter = growthAdapter
            // Child clicks on tip items come back to onItemChildClick in this fragment.
            growthAdapter!!.setOnItemChildClickListener(this@HeightWeightFragment)
        }
    }

    fun updateBaby(babyId: String?, birthday: String?, selectedAge: Int) {
        // The setters write into the arguments, so these values outlive re-creation, and the
        // reloads that follow read them back.
        this.babyId = babyId
        this.birthday = birthday
        this.selectedAge = selectedAge
        // refreshTabs also calls loadChartData, so all three requests run with the new baby.
        refreshTabs()
        loadRecords(babyId)
        loadGrowthData()
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Every adapter item is cast to GrowTipsDetailBean, so any other item type would throw
        // here.
        val month = java.util.ArrayList<GrowTipsDetailBean>().apply {
            adapter.data.forEach { bean ->
                add(bean as GrowTipsDetailBean)
            }
        }
        when (view.id) {
            R.id.contentLayout -> {
                // The tip's link is appended to a fixed base address and passed to
                // X5WebLauncher.openUrl.
                val url = "https://growth-assets.example/${month[position].link}"
                X5WebLauncher.openUrl(context, url)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_check_all -> {
                HeiWeiRecordsActivity.start(requireActivity(), babyType, babyId, birthday, 1)
            }
            R.id.viewDetailsTv -> {
                Bundle().apply {
                    // The details screen gets the count of tips shown here and the full monthList,
                    // which stays null until tips have loaded.
                    putInt("size", growthList.size)
                    putSerializable("monthList", monthList as Serializable?)
                }.let { bundle ->
                    ActivityNavigator.startActivity(requireActivity(), GrowTipsWebActivity::class.java, bundle)
                }
            }
        }
    }

    override fun onTabReselect(position: Int) {

    }

    override fun onTabSelect(position: Int) {

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hei_wei
    }

    override fun initData() {
        super.initData()
        // Both requests start before setupRecordRecycler creates the adapters that their callbacks
        // update.
        loadRecords(babyId)
        loadGrowthData()
        checkAllTv?.setOnClickListener(this)
        viewDetailsTv?.setOnClickListener(this)
        setupRecordRecycler()
        recordTypeTv?.text = resources.getString(
            if (babyType == 0) R.string.height_record else R.string.weight_record
        )
        // hideSpace only toggles the spacer view.
        viewSpace?.visibility = if (hideSpace) View.GONE else View.VISIBLE
    }

    fun release() {

    }
}
