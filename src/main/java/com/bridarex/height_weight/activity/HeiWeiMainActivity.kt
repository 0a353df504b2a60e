/*
 * Shows a baby's height or weight records: a horizontal strip of babies ending in an "add" entry,
 * two pager tabs (height when flag is 0, weight when 1), each backed by a HeightWeightFragment,
 * and a bottom prompt when no device is bound. onLayoutInit reads the launch extras and fills
 * babyList, then builds the strip and the pager on top of it. babyIndex and flag are the shared
 * selection that every server request and fragment update reads. Each response handler sends code
 * 500713 to login and applies a success code of 1 to babyList, recordList or the fragments, while
 * BabyHeightWithWeightDialog lists pending records and its callbacks delete or confirm them.
 */
package com.bridarex.height_weight.activity

import app.growth.BabyHomeAdapter
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.RequestParams
import com.blankj.utilcode.util.SpanUtils
import com.flyco.tablayout.listener.OnTabSelectListener
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListBean
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.ScrollViewPager
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.height_weight.R
import com.bridarex.height_weight.base.HeiWeiApplication
import com.bridarex.height_weight.bean.LastRecordByBabyBean
import com.bridarex.height_weight.bean.RecordsBean
import com.bridarex.height_weight.dialog.BabyHeightWithWeightDialog
import com.bridarex.height_weight.view.BridaRexTabLayout
import ui.common.SpacingItemDecoration
import event.MainRefreshEvent
import event.RefreshEvent
import app.heightweight2.HeightWeightFragment
import heiwei.WeightHeightFragment
import listener.DialogActionListener
import app.config.ServerConfig
import androidx.core.view.WindowInsetsCompat
import com.alibaba.android.arouter.launcher.ARouter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.reminder.KeyValueSlot
import org.greenrobot.eventbus.ThreadMode
import app.dialog2.MoreMenuDialog
import java.io.IOException
import okhttp3.Call

class HeiWeiMainActivity : BaseActivity2(),OnTabSelectListener{

    private var tabLayout: BridaRexTabLayout? = null

    /**
     * Shown in place of the pager while the user has no real baby; see updateEmptyView.
     */
    private var emptyLayout: RelativeLayout? = null
    private var viewPager: ScrollViewPager? = null
    private var babyRecyclerView: RecyclerView? = null
    private var backButton: ImageView? = null
    /**
     * Opens the more-menu (edit or unbind); visible only while deviceList holds a device for the
     * current tab's type.
     */
    private var deleteDeviceView: ImageView? = null
    private var titleView: TextView? = null
    private var emptyAddBabyView: TextView? = null

    /**
     * Index of the selected tab, 0 for height and 1 for weight; it also picks the device type
     * queried locally and is sent with every record request.
     */
    private var flag : Int = 0

    /**
     * Position of the selected baby in babyList; strip clicks never set it to the trailing
     * placeholder entry.
     */
    private var babyIndex : Int = 0

    /**
     * Stays null until the bottom ViewStub is inflated, which happens only once.
     */
    private var bottomView: View? = null

    // 是否已绑定身高体重设备
    private var hasHeightWeight: Boolean = false

    /**
     * Recreated by showHeightWeightDialog whenever none is showing; the request callbacks below
     * refresh it through the safe-call operator.
     */
    private var heightWeightDialog: BabyHeightWithWeightDialog? = null

    private var babyAdapter: BabyHomeAdapter? = null

    private val fragmentList: MutableList<HeightWeightFragment> = mutableListOf()
    /**
     * Replaced in onLayoutInit with the height and weight strings, so index 0 is the height title
     * and index 1 the weight title.
     */
    private var tabTitles = Array(2) { "" }

    /**
     * Real babies followed by exactly one placeholder added by addAddBabyPlaceholder, so a size of
     * 1 means no real baby; shared with BabyHomeAdapter and the dialog.
     */
    private var babyList: MutableList<BabyInfoListRes.BabyInfoListResDetail> = mutableListOf()
    /**
     * Pending records shown in the dialog; the index values passed back by the dialog's callbacks
     * point into this list.
     */
    private val recordList: MutableList<RecordsBean.DataBean> = mutableListOf()
    /**
     * Devices from the local database whose type matches the current tab; filled in onLayoutInit
     * and reloadDeviceList.
     */
    private val deviceList = arrayListOf<DeviceInfoEntity>()

    companion object {
    }

    override fun needEventBus(): Boolean {
        return true
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.hei_wei_main_bg)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        // Both branches paint the decor view with the page background and pad its top by the
        // status-bar inset, returning the insets unconsumed so child views still receive them; API
        // 30 and later use the platform insets type, older versions the compat one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                // 1. 设置背景色
                view.setBackgroundColor(getColor(R.color.hei_wei_main_bg))

                // 2. 计算状态栏高度
                val statusBarHeight = insets.getInsets(WindowInsets.Type.statusBars()).top
                view.setPadding(0, statusBarHeight, 0, 0)
                insets
            }
        } else {
            // 适配低版本
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                view.setBackgroundColor(getColor(R.color.hei_wei_main_bg))
                view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                insets
            }
        }

    }
    override fun onLayoutInit() {
        super.onLayoutInit()
        backButton = findViewById(R.id.iv_back)
        titleView = findViewById(R.id.tv_title)
        deleteDeviceView = findViewById(R.id.deleteDevice)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        emptyLayout = findViewById(R.id.emptyLayout)
        emptyAddBabyView = findViewById(R.id.emptyAddBabyTv)
        // Must be set before readIntentExtras, because updateTitleVisibility there reads
        // tabTitles[flag].
        tabTitles =
            arrayOf(resources.getString(R.string.height), resources.getString(R.string.weight))

        // Order matters: readIntentExtras fills babyList and babyIndex, which setupBabyRecycler
        // hands to the adapter and setupViewPager indexes directly.
        readIntentExtras()
        setupBabyRecycler()
        setupViewPager()

        bindClickListeners()

        // Same lookup as reloadDeviceList: device type 24 for flag 0, otherwise 23.
        deviceList.clear()
        deviceList.addAll(
            DeviceDbUtils.queryByType(
                this@HeiWeiMainActivity,
                if (flag == 0) 24 else 23
            )
        )
        deleteDeviceView?.visibility = if (deviceList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Returns early if a dialog is already showing; otherwise builds a new one from the current
     * babyList, flag, babyIndex and recordList.
     */
    fun showHeightWeightDialog() {
        if (heightWeightDialog != null && heightWeightDialog?.isShowing == true) {
            return
        }

        heightWeightDialog = BabyHeightWithWeightDialog(this)
            .withData(babyList, flag, babyIndex, recordList)
            .setListener(object : BabyHeightWithWeightDialog.RecordListener {
                override fun onAddRecord(dialog: Dialog?) {
                    openAddBabyPage()
                }

                // With only one record left the dialog is closed at once; the record itself leaves
                // recordList only after deleteBabyHeightWeight gets a success code.
                override fun onRecordCancel(dialog: Dialog?, index: Int, id: String?) {
                    if (recordList.size == 1) {
                        dialog?.dismiss()
                    }
                    if (id == null) return
                    deleteBabyHeightWeight(id, index)
                }

                // index is the record's position in recordList and position the chosen baby, which
                // becomes the selection before its last value is fetched.
                override fun onRecordSelect(dialog: Dialog?, value: String?, index: Int, position: Int) {
                    if (babyList.isNotEmpty()) {
                        babyIndex = position
                        loadLastRecord(index, babyIndex)
                    }
                }

                // The mark is confirmed for the currently selected baby in babyList; chooseBaby
                // then re-sends that selection to the server.
                override fun onRecordEdit(dialog: Dialog?, index: Int, value: String?, babyId: String?) {
                    if (recordList.size == 1) {
                        dialog?.dismiss()
                    }

                    confirmBabyMarks(index, value, babyList[babyIndex].id)
                    chooseBaby()
                }
            })
        heightWeightDialog?.show(this)
    }

    private fun bindClickListeners() {
        backButton?.setOnClickListener(this)
        emptyAddBabyView?.setOnClickListener(this)
        deleteDeviceView?.setOnClickListener(this)
    }

    /**
     * The check counts the placeholder, so with five real babies (six entries) no more can be
     * added; the result comes back through onActivityResult with request code 2.
     */
    fun openAddBabyPage() {
        if (babyList.size > 5) {
            ToastUtil.showCenter(this, getString(R.string.home_baby_upper_limit))
            return
        }
        val params = Bundle().apply {
            putInt("page_flag", 3)
        }
        ARouter.getInstance().build("/app/MyFragmentBabyInfoActivity")
            .with(params)
            .navigation(this, 2)
    }

    /**
     * Without extras nothing is read and babyList stays empty; flag and babyIndex default to 0
     * when their keys are absent.
     */
    private fun readIntentExtras() {
        val bundle = intent.extras ?: return
        flag = bundle.getInt("flag", 0)
        babyIndex = bundle.getInt("babyIndex")
        hasHeightWeight = bundle.getBoolean("hasWeiHei")

        updateTitleVisibility()

        babyList.clear()
        // Assumes every cached entry is non-null; updateEmptyView runs before the placeholder is
        // appended, so it sees only real babies.
        HeiWeiApplication.getBabyInfoList()?.list?.forEach { babyList.add(it!!) }
        updateEmptyView()
        addAddBabyPlaceholder()
        setupBottomView(hasHeightWeight)
        chooseBaby()
        loadLastRecords()
    }

    /**
     * Builds the horizontal baby strip over the shared babyList and selects and scrolls to
     * babyIndex.
     */
    fun setupBabyRecycler() {
        babyRecyclerView = findViewById(R.id.babyRecyclerView)
        val adapter = BabyHomeAdapter(babyList)
        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val decoration = SpacingItemDecoration(ScreenUtils.dpToPx(this, 20f), 0, true)

        adapter.setOnItemClickListener { _, _, position ->
            if (position == babyList.size - 1) {
                openAddBabyPage()
            } else {
                adapter.setSelectedPosition(position)
                babyIndex = position
                chooseBaby()
            }
        }

        babyAdapter = adapter
        babyRecyclerView?.apply {
            addItemDecoration(decoration)
            setLayoutManager(layoutManager)
            this.adapter = adapter
        }
        adapter.setSelectedPosition(babyIndex)
        babyRecyclerView?.smoothScrollToPosition(babyIndex)
    }

    /**
     * Both tabs start with the baby at babyIndex; indexing is valid because readIntentExtras has
     * already appended the placeholder when extras were present.
     */
    private fun setupViewPager() {
        val birthday = babyList[babyIndex].dateBirth
        val babyId = babyList[babyIndex].id
        val babySex = babyList[babyIndex].sex

        // After a re-creation the pager shows the pages the framework restored, so those are taken
        // back instead of new ones.
        fragmentList.add(supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0") as HeightWeightFragment?
            ?: HeightWeightFragment(0, birthday, babyId, babySex,hasHeightWeight))
        fragmentList.add(supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:1") as HeightWeightFragment?
            ?: HeightWeightFragment(1, birthday, babyId, babySex,hasHeightWeight))

        val pagerAdapter = BabyPagerAdapter(supportFragmentManager)
        viewPager?.adapter = pagerAdapter
        // Swiping is turned off, so pages change only through the tab layout, whose listener keeps
        // flag in step.
        viewPager?.setScroll(false)

        tabLayout?.apply {
            setViewPager(viewPager, tabTitles)
            setOnTabSelectListener(this@HeiWeiMainActivity)
            // Opens on the tab from the launch extras without animation.
            setCurrentTab(flag, false)
        }
    }

    /**
     * Shows the device purchase prompt when no height/weight device is bound and hides it
     * otherwise.
     */
    fun setupBottomView(hasHeightWeight: Boolean) {
        if (!hasHeightWeight) {
            if (bottomView == null) {
                // A ViewStub is replaced by its layout once inflated, so it is inflated only while
                // bottomView is still null.
                bottomView = findViewById<ViewStub>(R.id.viewStubBottom).inflate()
                val buyView = bottomView?.findViewById<TextView>(R.id.tv_add_device)

                val tvTipsTem = bottomView?.findViewById<TextView>(R.id.tv_device_no_data_desc)

                // Builds a three-part tip in which the middle part uses the dialog confirm color
                // and the outer parts are black.
                SpanUtils.with(tvTipsTem)
                    .append(resources.getString(R.string.add_baby_no_device_buy01))
                    .setForegroundColor(resources.getColor(R.color.black,null))
                    .append(resources.getString(R.string.add_baby_no_device_buy02))
                    .setForegroundColor(resources.getColor(R.color.dialog_confirm_color,null))
                    .append(resources.getString(R.string.add_baby_no_device_buy03))
                    .setForegroundColor(resources.getColor(R.color.black,null))
                    .create()


                buyView?.setOnClickListener {
                    X5WebLauncher.openUrl(this,
                        "https://detail.tmall.com/item.htm?id=663551722878")
                }
            }
            // Reached again on later calls with bottomView already set, so only visibility changes
            // then.
            bottomView?.visibility = View.VISIBLE
        } else {
            if (bottomView == null) {
                bottomView = findViewById<ViewStub>(R.id.viewStubBottom).inflate()
            }
            bottomView?.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_height_weight

    /**
     * Pushes the selected baby's id, birth date and sex into the given page; with fewer than two
     * entries only the placeholder exists, so nothing is sent.
     */
    fun applyBabyInfoToFragment(fragment: HeightWeightFragment) {
        if (babyList.size < 2) {
            return
        }
        fragment.updateBaby(
            babyList[babyIndex].id,
            babyList[babyIndex].dateBirth,
            babyList[babyIndex].sex
        )
    }


    /**
     * The placeholder has only a nickname set and serves as the strip's last "add" item.
     */
    fun addAddBabyPlaceholder() {
        val placeholder = BabyInfoListRes.BabyInfoListResDetail()
        placeholder.nickname = resources.getString(R.string.add_baby_info)
        babyList.add(placeholder)
    }

    /**
     * Callers run this before appending the placeholder, so "empty" means no real baby; the pager
     * is then swapped for emptyLayout.
     */
    private fun updateEmptyView() {
        if (babyList.isEmpty()) {
            tabLayout?.intercept = true
            viewPager?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
        } else {
            tabLayout?.intercept = false
            emptyLayout?.visibility = View.GONE
            viewPager?.visibility = View.VISIBLE
        }
    }

    /**
     * Tabs are shown only when WeightHeightFragment reports both hasAuth and hasBaby; otherwise a
     * single title for the current flag replaces them.
     */
    fun updateTitleVisibility() {
        val state = WeightHeightFragment.Companion

        if (state.hasAuth() && state.hasBaby()) {
            tabLayout?.visibility = View.VISIBLE
            titleView?.visibility = View.GONE
        } else {
            tabLayout?.visibility = View.GONE
            titleView?.text = tabTitles[flag]
            titleView?.visibility = View.VISIBLE
        }
    }

    /**
     * Every path out of this method, whether an early return, an error or a success, calls
     * cancelRequests after attachRequests.
     */
    fun loadBabyList() {
        attachRequests()
        val userUid = SpUtils.getString(this, "USERUID").toString()
        if (TextUtils.isEmpty(userUid)) {
            cancelRequests()
            return
        }
        val url =
            ServerConfig.getBodyFromServer("bind/baby/info/hmbb/query", RequestParams.babyInfoQuery(userUid), 0)

        OkHttp3Utils.getInstance().get(url, object : JsonCallback<BabyInfoListBean>() {
            override fun onError(call: Call, e: IOException) {
                cancelRequests()
            }

            override fun onSuccess(response: BabyInfoListBean?) {
                cancelRequests()
                if (response == null) {
                    ToastUtil.showCenter(this@HeiWeiMainActivity, Utils.getApp().getString(R.string.failed_to_get_data))
                    return
                }
                // Code 500713 goes to the login page; only a success code of 1 changes local
                // state.
                if (500713 == response.is_success) {
                    // token 过期
                    Router.jumpToLogin(this@HeiWeiMainActivity, true, true)
                } else if (response.is_success == 1) {
                    // Replaces the list, caches the response in HeiWeiApplication, updates the
                    // empty view, then re-adds the placeholder so the "add" entry stays last.
                    babyList.clear()
                    babyList.addAll(response.data.list)
                    HeiWeiApplication.setBabyInfoList(response.data)
                    updateEmptyView()
                    addAddBabyPlaceholder()
                    heightWeightDialog?.updateBabyList(babyList)
                    SpUtils.put(this@HeiWeiMainActivity, "guardTime", response.data.guardTime)
                    // More than one entry means at least one real baby, so babyIndex can be pushed
                    // to the current tab's fragment and the choice re-sent.
                    if (babyList.size > 1) {
                        fragmentList[flag].babyId = babyList[babyIndex].id
                        chooseBaby()
                    }
                    // The adapter is refreshed last, after the placeholder and selection are in
                    // place.
                    babyAdapter?.setNewData(babyList)
                }
            }
        })
    }

    /**
     * Closes any open dialog first, so showHeightWeightDialog builds a new one with the reloaded
     * recordList.
     */
    fun loadLastRecords() {
        heightWeightDialog?.dismiss()
        val userUid = SpUtils.getString(this, "USERUID")
        val url =
            ServerConfig.getServerPath(
                "bind/recorder/lastWhRecords",
                0
            )

        val prams = RequestParams.lastRecordsParams(flag, userUid, true)

        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<RecordsBean>() {
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(response: RecordsBean?) {
                if (response == null) {
                    return
                }

                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == response.is_success) {

                    recordList.clear()
                    response.data?.forEach {
                        recordList.add(it)
                    }
                    // The dialog opens only when pending records exist, and the first record's
                    // last value is then fetched for the selected baby.
                    if (recordList.isNotEmpty()) {
                        showHeightWeightDialog()
                        loadLastRecord(0, babyIndex)
                    }
                } else {
                    ToastUtil.showErrorCode(mContext, response.is_success)
                }
            }
        })
    }

    /**
     * Fetches the latest height or weight for babyList[position] and shows it in the dialog row
     * for record index.
     */
    fun loadLastRecord(index: Int, position: Int) {
        val url =
            ServerConfig.getServerPath("bind/recorder/getLastRecordByBabyId", 0)
        val prams = RequestParams.lastRecordByBabyParams(flag, babyList[position].id,true)

        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<LastRecordByBabyBean>() {
            override fun onError(call: Call, e: IOException) {
                // A network failure shows "0.0" rather than leaving the row without a value.
                heightWeightDialog?.updateLastValue(index, position, "0.0")
            }

            override fun onSuccess(response: LastRecordByBabyBean?) {
                if (response == null) {
                    return
                }

                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (response.is_success == 1) {
                    // Height is used when flag is 0, otherwise weight; a missing value falls back
                    // to "0.0".
                    heightWeightDialog?.updateLastValue(
                        index,
                        position,
                        (if (flag == 0) response.data?.babyHeight
                        else response.data?.babyWeight) ?: "0.0"
                    )
                }
            }
        })
    }

    /**
     * babyId is the id the dialog passed with the record; the local entry at index is removed only
     * after the server reports success.
     */
    fun deleteBabyHeightWeight(babyId: String, index: Int) {
        val prams = RequestParams.deleteRecordParams(flag, babyId,true)
        val url = ServerConfig.getServerPath("bind/recorder/delBabyWh", 0)

        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(this@HeiWeiMainActivity, resources.getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(response: BaseBean?) {
                if (response == null) {
                    return
                }

                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == response.is_success) {
                    recordList.removeAt(index)
                    heightWeightDialog?.updateRecords(recordList)
                } else {
                    ToastUtil.showErrorCode(mContext, response.is_success)
                }
            }

        })
    }

    /**
     * Both babyId and mark are asserted non-null, so a null from the dialog throws before any
     * request is sent.
     */
    fun confirmBabyMarks(index: Int, mark: String?, babyId: String?) {
        val url =
            ServerConfig.getServerPath("bind/recorder/confirmMarks", 0)
        val prams = RequestParams.confirmMarksParams(flag, babyId!!, mark!!,true)

        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(this@HeiWeiMainActivity, resources.getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(response: BaseBean?) {
                if (response == null) {
                    return
                }

                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == response.is_success) {
                    // A confirmed record leaves the pending list the same way a deleted one does.
                    recordList.removeAt(index)
                    heightWeightDialog?.updateRecords(recordList)
                } else {
                    ToastUtil.showErrorCode(mContext, response.is_success)
                }
            }
        })
    }

    override fun isImmersiveEnabled(): Boolean = false

    /**
     * Request code 2 comes from openAddBabyPage and 4 from the edit page opened in onClick;
     * results without RESULT_OK or without data are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) {
            return
        }

        if (1 == requestCode) {
            // The "type" extra picks which tab fragment, 0 or 1, receives the current baby.
            val index = data.getIntExtra("type", 0)
            applyBabyInfoToFragment(fragmentList[index])

        } else if (2 == requestCode) {
            val bundle = data.extras
            if (bundle?.getBoolean("isUpdate") == true) {
                // After a baby change the selection resets to the first entry before the list is
                // reloaded.
                babyIndex = 0
                loadBabyList()

            }

        } else if (4 == requestCode) {
            // After editing, both tab fragments receive the current baby.
            fragmentList.forEach { applyBabyInfoToFragment(it) }
        }
    }

    /**
     * Unbinds the current tab's device; on success the screen is left via the back dispatcher and
     * a toast is shown.
     */
    fun unbindDevice() {
        attachRequests()
        val url =
            ServerConfig.getServerPath("bind/recorder/ubindWhDevice", 0)
        val userUid = SpUtils.getString(this, "USERUID")
        val prams = RequestParams.unbindDeviceParams(
            flag,
            userUid!!,
            scaleDeviceId(),true
        )
        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                cancelRequests()
            }

            override fun onSuccess(response: BaseBean?) {
                cancelRequests()

                if (response == null) {
                    ToastUtil.showCenter(this@HeiWeiMainActivity,resources.getString(R.string.failed_to_get_data))
                    return
                }

                if (500713 == response.is_success) {
                    // token过期
                    Router.jumpToLogin(this@HeiWeiMainActivity, true, true)
                } else if (1 == response.is_success) {
                    onBackPressedDispatcher.onBackPressed()
                    ToastUtil.showDefault(
                        this@HeiWeiMainActivity,
                        resources.getString(R.string.doorbell_unbind_successful)
                    )
                } else {
                    ToastUtil.showErrorCode(this@HeiWeiMainActivity, response.is_success)
                }
            }
        })
    }

    /**
     * Returns the first stored device; reached only through the menu, which is visible only while
     * deviceList is non-empty.
     */
    fun scaleDeviceId(): String {
        return deviceList[0].deviceId
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the record dialog with the activity.
        heightWeightDialog?.dismiss()
    }

    /**
     * Reports the selected baby to the server; with only the placeholder in the list no request is
     * sent.
     */
    fun chooseBaby() {
        if (babyList.size <= 1) {
            return
        }
        val url =
            ServerConfig.getServerPath("bind/bind/choseBaby", 0)

        val userUid = SpUtils.getString(this, "USERUID").toString()
        val babyId = babyList[babyIndex].id

        val prams = RequestParams.chooseBabyParams(userUid, babyId)

        OkHttp3Utils.getInstance().post(url, prams, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(response: BaseBean?) {
                if (response == null) {
                    return
                }

                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == response.is_success) {
                    // The strip selection and the current tab's fragment change only after the
                    // server accepts the choice.
                    babyAdapter?.setSelectedPosition(babyIndex)
                    applyBabyInfoToFragment(fragmentList[flag])
                }
            }
        })

    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.iv_back) {
            onBackPressedDispatcher.onBackPressed()
        } else if (id == R.id.deleteDevice) {
            MoreMenuDialog(this)
                .show(deleteDeviceView, object : DialogActionListener {
                    // The menu's cancel action opens the edit page for the selected baby with
                    // request code 4.
                    override fun onCancel(dialog: Dialog) {
                        val bundle = Bundle()
                        bundle.putString("babyId", babyList[babyIndex].id)
                        ActivityNavigator.startActivityForResult(
                            this@HeiWeiMainActivity,
                            HeiWeiEditActivity::class.java,
                            bundle,
                            4
                        )
                    }

                    // The menu's confirm action asks for unbinding before any request is sent.
                    override fun onConfirm(dialog: Dialog) {
                        showUnbindDialog()
                    }
                })
        } else if (id == R.id.emptyAddBabyTv) {
            openAddBabyPage()
        }
    }

    /**
     * The tab index becomes flag, then the device list and the current page's baby are refreshed
     * for that tab.
     */
    override fun onTabSelect(v: Int) {
        flag = v
        reloadDeviceList()
        applyBabyInfoToFragment(fragmentList[v])
    }

    /**
     * Requeries devices for the type that matches flag and shows the menu button only if any are
     * found.
     */
    private fun reloadDeviceList() {
        deviceList.clear()
        deviceList.addAll(DeviceDbUtils.queryByType(this, if (flag == 0) 24 else 23))
        deleteDeviceView?.visibility = if (deviceList.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onTabReselect(position: Int) {
    }

    /**
     * Runs on the main thread: switches to the tab from the event, with animation, and reloads the
     * pending records for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainActivityRefreshMessageEvent(event: MainRefreshEvent) {
        flag = event.type
        reloadDeviceList()
        tabLayout?.setCurrentTab(flag, true)
        loadLastRecords()
    }

    override fun finish() {
        // Posts a KeyValueSlot named "NeedRefreshHeiWei" to EventBus before the activity closes.
        EventBus.getDefault().post(KeyValueSlot("NeedRefreshHeiWei", null))
        super.finish()
    }

    // 解绑弹窗提示
    fun showUnbindDialog() {
        // The title joins "height" or "weight", chosen by flag, with the unbind label.
        val positiveText = getString(R.string.baby_hei_wei_unbind)
        val negativeText = getString(R.string.common_dialog_cancel)
        val content = getString(R.string.baby_hei_wei_unbind_tips)
        val positiveColor = getColor(R.color.pic_delete_red)
        val negativeColor = getColor(R.color.basis_black)
        val title =
            resources.getString(if (flag == 0) R.string.baby_height else R.string.baby_weight) + "-" + resources.getString(
                R.string.baby_hei_wei_unbind
            )

        CommonDialog.getOrCreate(this)
            .setCancelText(negativeText)
            .setConfirmTextAndColor(positiveText, positiveColor)
            .setContentAndColor(content, negativeColor)
            .setTitle(title)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                // Closes the prompt before starting the unbind request.
                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    unbindDevice()
                }
            }).show()
    }

    // 适配器
    inner class BabyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = fragmentList.size
        override fun getItem(position: Int): Fragment = fragmentList[position]
        override fun getPageTitle(position: Int): CharSequence = tabTitles[position]
    }
}
