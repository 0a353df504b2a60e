/*
 * Shows a parenting page for one active baby: a name and age line, the birth date, weight and
 * height range texts, a background chosen by month age, and knowledge articles split into three
 * tabs. All baby state lives in the fragment's fields and in babyInfoList. The constructor or
 * updateBabyInfo fills that state, updateParentingTab picks the active baby, and loadBabyKnowData
 * fetches articles for the baby's sex and month age before selectKnowTab shows one tab.
 * BabySwitcher callbacks and the two activity-result launchers change the active baby. They then
 * redraw views, reload lists, post EventBus refresh events and notify babyInfoChangedListener.
 */
package com.bridarex.cn.aiothd.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListBean
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.BabyInfoListRes.BabyInfoListResDetail
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.activity.CloudMainActivity
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.discover.adapter.BabyKnowAdapter
import com.bridarex.discover.data.BabyKnowData
import com.bridarex.height_weight.bean.GrowTipsBean
import ui.common.SpacingItemDecoration
import dialog.BabySwitcher
import app.reminder.KeyValueSlot
import com.chad.library.adapter.base.BaseQuickAdapter
import growth.GrowthStandardUtil
import okhttp3.Call
import app.shared.RequestParams
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.UrlParamUtil
import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * Implements View.OnClickListener so that setClickListeners in initData can send the name,
 * switch-icon and album clicks to onClick.
 */
class ParentingFragment() : BaseFragment<BaseActivity2>(), View.OnClickListener {

    /**
     * The tab containers and labels use fixed indexes shared by selectKnowTab, updateTabIcons and
     * setupTabListeners: 0 is feed, 1 is growth, 2 is sleep.
     */
    var feedLayout: LinearLayout? = null

    var growthLayout: LinearLayout? = null

    var sleepLayout: LinearLayout? = null

    var feedTextView: AppCompatTextView? = null

    var growthTextView: AppCompatTextView? = null

    var sleepTextView: AppCompatTextView? = null

    /**
     * A '-' separated date string; the views show it with '.' separators, and a null or empty
     * value shows "--".
     */
    var babyBirthDate: String? = null
    var babyAgeView: TextView? = null
    var babyBirthView: TextView? = null
    var babyWeightView: TextView? = null
    var babyHeightView: TextView? = null
    var monthsBgImage: AppCompatImageView? = null
    var bottomRecyclerView: RecyclerView? = null

    var knowAdapter: BabyKnowAdapter? = null
    /**
     * Items of the tab currently shown; onKnowItemClick indexes into this list by adapter
     * position.
     */
    var knowItems: List<BabyKnowData.DataBean.KnowsBean.ItemsBean> = mutableListOf()
    /**
     * One entry per tab from the last successful knowledge response; selecting a tab index at or
     * beyond its size clears the adapter.
     */
    val knowsList: MutableList<BabyKnowData.DataBean.KnowsBean> = mutableListOf()
    /** 带宝宝列表 */
    val babyInfoList = arrayListOf<BabyInfoListResDetail>()
    /** 监听宝宝信息*/
    var babyInfoChangedListener: ((babySex: Int, babyMonthAge: Int, babyBirthDate: String?) -> Unit)? =
        null
    /** 当前月份*/
    var babyMonthAge = 1
    /** 性别*/
    var babySex = 1
    /** 当前宝宝id*/
    var babyId: String? = null
    var babyNickname: String? = null
    var babyHeadImg: String? =null
    /**
     * Sent to the edit screen as "babySelectedDeviceIds".
     */
    var galraRaId: String? = null
    var babyTop: Int = 0
    /**
     * Set only by the constructor and updateBabyInfo; initViews passes it back into
     * updateBabyInfo.
     */
    var babySelectedId: String? = null
    /**
     * Both launchers are null until initData registers them, so any earlier launch call is skipped
     * by the safe call.
     */
    var addBabyLauncher: ActivityResultLauncher<Intent>? = null
    var editBabyLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * growTipsList holds every tip from the server, and monthlyTipsList holds only the entries
     * that loadGrowTips keeps for the current age.
     */
    var growTipsList: List<GrowTipsDetailBean>? = null
    val monthlyTipsList: MutableList<GrowTipsDetailBean> = mutableListOf()
    /**
     * Kept so that initViews can replay the list given to the constructor through updateBabyInfo.
     */
    var babyListRes: BabyInfoListRes? = null
    /** 用户是否同意隐私政策*/
    var isAgreePrivacy = false

    /**
     * Posts the baby's sex and clamped month age. Only when showDialog is true does attachRequests
     * run first, but both callbacks call cancelRequests either way.
     */
    fun loadBabyKnowData(showDialog: Boolean) {
        if (showDialog) {
            this.attachRequests()
        }
        val url = ServerConfig.getServerPath("bind/baby/v2/getBabyKnowDatas", 0)
        val params = HashMap<String, String>()
        params["babySex"] = babySex.toString()
        params["babyTime"] = babyMonthAge.toString()
        OkHttp3Utils.getInstance()
            .post(url, params, object : HttpCallback<BabyKnowData?>() {
                override fun onFailure(call: Call, e: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(response: BabyKnowData?) {
                    cancelRequests()
                    // A null response ends here after the request state is cleared.
                    response ?: return
                    // A 500713 status sends the user to login; any status other than 1 leaves
                    // knowsList unchanged.
                    if (500713 == response.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == response.is_success) {
                        knowsList.clear()
                        knowsList.addAll(response.data.knows)
                        // A successful reload always resets the visible tab to feed (index 0).
                        this@ParentingFragment.selectKnowTab(0)
                    }
                }
            })
    }

    fun setOnBabyInfoChangedListener(listener: (babySex: Int, babyMonthAge: Int, babyBirthDate: String?) -> Unit) {
        babyInfoChangedListener = listener
    }

    /**
     * Pins the active babyId on the server, and only when a USERUID is stored. The local list
     * changes only after the server answers with status 1. The index must be a valid position in
     * babyInfoList, the same list shown by the switcher.
     */
    fun setTop(index: Int) {
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (!uid.isNullOrEmpty()) {
            val url = ServerConfig.getServerPath("bind/baby/info/updateParentingTop", 0)
            val params = HashMap<String, String>()
            params["id"] = babyId.toString()
            params["parentingTop"] = "1"
            params["userId"] = uid
            OkHttp3Utils.getInstance()
                .post(url, params, object : HttpCallback<BabyKnowData?>() {
                    override fun onFailure(call: Call, e: IOException) {
                        cancelRequests()
                    }

                    override fun onSuccess(response: BabyKnowData?) {
                        cancelRequests()
                        if (response != null) {
                            if (500713 == response.is_success) {
                                Router.jumpToLogin(mActivity, true, true)
                                return
                            }
                            if (1 == response.is_success) {
                                // parentingTop 1 marks the pinned baby that updateParentingTab
                                // searches for; every other baby is set to 2 so only one stays
                                // pinned.
                                babyInfoList.forEach { it.parentingTop = 2 }
                                babyInfoList[index].parentingTop = 1
                                babyInfoList[index].isChecked = true
                            }
                        }
                    }
                })
        }
    }

    /**
     * The icons are updated before the data check, so the tab underline moves even when that tab
     * has nothing to show. For example, with two entries in knowsList, index 2 clears the list.
     */
    fun selectKnowTab(index: Int) {
        updateTabIcons(index)
        if (knowsList.size <= index) {
            knowAdapter?.clearData()
            return
        }
        knowItems = knowsList.get(index).items
        if (knowItems.isNotEmpty()) {
            knowAdapter?.setNewData(knowItems)
        } else {
            knowAdapter?.clearData()
        }
    }

    /**
     * The same drawable is placed as the bottom compound drawable on the selected label, and the
     * other two labels get null.
     */
    fun updateTabIcons(index: Int) {
        val icon =
            resources.getDrawableForDensity(R.drawable.parenting_icon_select, 0, null)
        feedTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            null,
            if (index == 0) icon else null
        )
        growthTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            null,
            if (index == 1) icon else null
        )
        sleepTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            null,
            if (index == 2) icon else null
        )
    }

    /**
     * Copies a baby's fields into the active state only when its nickname is non-empty; otherwise
     * the previous baby's state stays. babyHeadImg is not touched here.
     */
    fun applyBabyDetail(detail: BabyInfoListResDetail) {
        detail.nickname.let { name ->
            if (!name.isNullOrEmpty()) {
                babyNickname = detail.nickname
                babyBirthDate = detail.dateBirth
                // The month age is clamped to 1..12, so 0 becomes 1 and 15 becomes 12.
                babyMonthAge = ScreenUtils.getAgeInMonths(babyBirthDate).coerceIn(1, 12)
                babyId = detail.id
                galraRaId = detail.deviceId
                babyTop = detail.top
                babySex = detail.sex
            }
        }
    }

    /**
     * Picks the active baby from babyInfoList and then redraws the header. The loop stops at the
     * first baby that either matches babyId (only when hasBaby is true) or is pinned, in list
     * order. For example, with [A, B pinned, C], a request for C stops at B.
     */
    fun updateParentingTab(babyId: String?, hasBaby: Boolean) {
        if (babyInfoList.isNotEmpty()) {
            var targetIndex = -1
            for ((i, baby) in babyInfoList.withIndex()) {
                val find = hasBaby && babyId == baby.id
                if (find) {
                    // Weight and height texts refresh only when the requested id matched.
                    updateWeightAndHeight()
                }
                // 命中指定宝宝或置顶宝宝时停止查找
                if (find || 1 == baby.parentingTop) {
                    targetIndex = i
                    break
                }
            }
            // When nothing matched, targetIndex stays -1 and the first baby becomes active.
            val safeIndex = maxOf(targetIndex, 0)
            applyBabyDetail(babyInfoList[safeIndex])
        }
        // The header is redrawn from the current fields even when the list is empty. The age line
        // needs both a nickname and a birth date.
        babyAgeView?.text = if (!babyNickname.isNullOrEmpty() && !babyBirthDate.isNullOrEmpty()) {
            "$babyNickname ${ScreenUtils.getAge(babyBirthDate)}"
        } else {
            "--"
        }
        val birthText = if (!babyBirthDate.isNullOrEmpty()) {
            babyBirthDate?.replace("-", ".")
        } else {
            "--"
        }
        babyBirthView?.text = "出生：$birthText"
        // Month ages 1 to 5 get one background and 6 to 12 the other.
        monthsBgImage?.background = if (babyMonthAge < 6) {
            resources.getDrawableForDensity(
                R.drawable.iv_parenting_bg,
                0,
                null
            )
        } else {
            resources.getDrawableForDensity(
                R.drawable.iv_parenting_baby_bg,
                0,
                null
            )
        }
    }

    /**
     * Opens the switcher with three callbacks: select, edit, and add. Select copies the chosen
     * baby into the active fields, refreshes ranges, reloads knowledge without the dialog, redraws
     * the header, pins the baby through setTop and finally notifies the listener with the new
     * values.
     */
    fun showBabySwitcher() {
        val switcher = BabySwitcher()

        switcher.show(
            mActivity,
            babyInfoList,
            { index: Int ->
                babyId = babyInfoList[index].id
                // The also block stores babyBirthDate before the age is computed, so later calls
                // in this callback see the new date.
                babyMonthAge = ScreenUtils.getAgeInMonths(babyInfoList[index].dateBirth.also { babyBirthDate = it })
                    .coerceIn(1, 12)
                babySex = babyInfoList[index].sex
                babyNickname = babyInfoList[index].nickname
                babyHeadImg = babyInfoList[index].img
                galraRaId = babyInfoList[index].deviceId
                babyTop = babyInfoList[index].top
                updateWeightAndHeight()
                loadBabyKnowData(false)
                updateBabyInfoViews()
                setTop(index)
                babyInfoChangedListener?.invoke(babySex, babyMonthAge, babyBirthDate)
            },
            { index: Int ->
                babyId = babyInfoList[index].id
                // The edit callback copies the same fields first because buildEditBabyIntent reads
                // them to fill the edit screen.
                babyMonthAge = ScreenUtils.getAgeInMonths(babyInfoList[index].dateBirth.also { babyBirthDate = it })
                    .coerceIn(1, 12)
                babySex = babyInfoList[index].sex
                babyNickname = babyInfoList[index].nickname
                babyHeadImg = babyInfoList[index].img
                galraRaId = babyInfoList[index].deviceId
                babyTop = babyInfoList[index].top
                editBabyLauncher?.launch(buildEditBabyIntent())
            },
            {
                // Adding is refused at five or more babies.
                if (babyInfoList.size >= 5) {
                    ToastUtil.showCenter(mActivity, getString(R.string.home_baby_upper_limit))
                } else {
                    val bundle = Bundle()
                    // page_flag 4 opens the baby screen for adding; buildEditBabyIntent uses 5 for
                    // editing.
                    bundle.putInt("page_flag", 4)
                    val intent = Intent(mActivity, MyFragmentBabyInfoActivity::class.java)
                    intent.putExtras(bundle)
                    addBabyLauncher?.launch(intent)
                }
            }
        )
    }

    /**
     * Updates the active state from outside and rebuilds babyInfoList. skip returns before any
     * field changes. Sex and month age are always applied. The selected id and birth date are
     * replaced only when the field already holds a different non-null value, so a null field stays
     * null.
     */
    fun updateBabyInfo(
        sex: Int,
        babyTime: Int,
        id: String?,
        birth: String?,
        listRes: BabyInfoListRes?,
        autoShow: Boolean = false,
        loadKnowData: Boolean = true,
        skip: Boolean = false,
    ) {
        // For example, babyTime 0 becomes 1 and 18 becomes 12.
        val clamp = babyTime.coerceIn(1, 12)
        if (skip) {
            return
        }

        if (babySex != sex) {
            babySex = sex
        }
        if (babyMonthAge != clamp) {
            babyMonthAge = clamp
        }
        if (babySelectedId != null && babySelectedId != id) {
            babySelectedId = id
        }
        if (babyBirthDate != null && babyBirthDate != birth) {
            babyBirthDate = birth
        }
        babyListRes = listRes
        // A null listRes or a null list leaves babyInfoList empty, and the header then falls back
        // to the current fields.
        babyInfoList.clear()
        if (listRes != null) {
            val details = listRes.list
            if (details != null) {
                for (detail in details) {
                    babyInfoList.add(detail)
                }
            }
        }
        // autoShow decides whether id is matched at all. Without it only a pinned baby or the
        // first baby is picked.
        updateParentingTab(id, autoShow)
        // loadKnowData only decides whether attachRequests runs; the knowledge request is sent in
        // both cases.
        this.loadBabyKnowData(loadKnowData)
    }

    /**
     * Redraws the header from the current fields. Unlike updateParentingTab, a nickname without a
     * birth date still shows the name followed by "--".
     */
    private fun updateBabyInfoViews() {
        if (!babyNickname.isNullOrEmpty()) {
            if (!babyBirthDate.isNullOrEmpty()) {
                babyAgeView?.text = "$babyNickname ${ScreenUtils.getAge(babyBirthDate)}"
            } else {
                babyAgeView?.text = "$babyNickname-- "
            }
        } else {
            babyAgeView?.text = "-- "
        }
        val birthText = if (!babyBirthDate.isNullOrEmpty()) {
            babyBirthDate?.replace("-", ".")
        } else {
            "--"
        }
        babyBirthView?.text = "出生：$birthText"
        monthsBgImage?.background = if (babyMonthAge < 6) {
            resources.getDrawableForDensity(
                R.drawable.iv_parenting_bg,
                0,
                null
            )
        } else {
            resources.getDrawableForDensity(
                R.drawable.iv_parenting_baby_bg,
                0,
                null
            )
        }
    }

    /**
     * Acts only when the returned extras set isUpdate. It reloads the list with the first baby
     * made active and posts two refresh events for other listeners.
     */
    fun handleAddBabyResult(data: Intent) {
        val bundle = data.extras ?: return
        if (bundle.getBoolean("isUpdate")) {
            loadBabyList(true)
            EventBus.getDefault().post(KeyValueSlot("NeedFreshBabyInfo", null))
            EventBus.getDefault().post(KeyValueSlot("NeedRefreshMyFragment", null))
        }
    }

    /**
     * Builds the edit intent from the current active fields, so they must already describe the
     * baby being edited. parentingTop is always sent as 1.
     */
    fun buildEditBabyIntent(): Intent {
        val bundle = Bundle().apply {
            putString("headImg", babyHeadImg)
            putString("nickName", babyNickname)
            putInt("sex", babySex)
            putString("birthday", babyBirthDate)
            putString("babyId", babyId)
            putInt("parentingTop", 1)
            putInt("page_flag", 5)
            putString("babySelectedDeviceIds", galraRaId)
            putInt("top", babyTop)
        }
        return Intent(mActivity, MyFragmentBabyInfoActivity::class.java).apply {
            putExtras(bundle)
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.changeBabyIv,
            R.id.cl_name,
                -> {
                // Without privacy consent, the current activity is finished and login is opened
                // instead of the switcher.
                if (!isAgreePrivacy) {
                    ActivityNavigator.finishActivity(mActivity)
                    Router.jumpToLogin(mActivity, false, false)
                    return
                }
              showBabySwitcher()
            }

            // The album screen receives the active birth date, which may be null.
            R.id.discoverAlbum -> {
                val extras: Bundle = Bundle()
                extras.putString("babyBirth", babyBirthDate)
                ActivityNavigator.startActivity(
                    this.mActivity,
                    CloudMainActivity::class.java,
                    extras
                )

            }
        }
    }

    /** 设置了解列表*/
    fun setKnowView() {
        // The adapter starts with the current knowItems. It must exist before selectKnowTab, since
        // the data calls are skipped while knowAdapter is null.
        knowAdapter = BabyKnowAdapter(knowItems)
        knowAdapter!!.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            this.onKnowItemClick(adapter, view, position)
        }
        bottomRecyclerView?.setLayoutManager(LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false))
        bottomRecyclerView?.addItemDecoration(SpacingItemDecoration(0, 0))
        bottomRecyclerView?.setAdapter(knowAdapter)
    }

    /**
     * Marks the tapped item read and writes it back at the same position so its row redraws. The
     * article opens in the web view only when articleUrl is non-empty.
     */
    private fun onKnowItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int,
    ) {
        val item = knowItems[position]
        item.isRead = true
        knowAdapter?.setData(position, item)
        if (!item.articleUrl.isNullOrEmpty()) {
            X5WebLauncher.openUrl(
                mActivity,
                item.articleUrl
            )
        }
    }

    /**
     * Does nothing while no birth date is set, so the old texts stay. The range type passed is 1
     * for the weight view and 0 for the height view.
     */
    fun updateWeightAndHeight() {
        val birthDate = babyBirthDate
        if (birthDate != null) {
            babyWeightView?.text =
                GrowthStandardUtil.getRangeText(1, babySex, birthDate)
            babyHeightView?.text =
                GrowthStandardUtil.getRangeText(0, babySex, birthDate)
        }
    }

    /**
     * Finds the three tab containers and labels and wires each container to its fixed tab index.
     */
    fun setupTabListeners() {
        feedLayout = findViewById(R.id.feedLayout) as LinearLayout?
        growthLayout = findViewById(R.id.growthLayout) as LinearLayout?
        sleepLayout = findViewById(R.id.sleepLayout) as LinearLayout?
        feedTextView = findViewById(R.id.feedView) as AppCompatTextView?
        growthTextView = findViewById(R.id.growthView) as AppCompatTextView?
        sleepTextView = findViewById(R.id.sleepView) as AppCompatTextView?
        feedLayout?.setOnClickListener { onFeedTabClick(it) }
        growthLayout?.setOnClickListener { onGrowthTabClick(it) }
        sleepLayout?.setOnClickListener { onSleepTabClick(it) }
    }

    private fun onFeedTabClick(view: View) {
        selectKnowTab(0)
    }

    private fun onGrowthTabClick(view: View) {
        selectKnowTab(1)
    }

    private fun onSleepTabClick(view: View) {
        selectKnowTab(2)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_parenting
    }

    /**
     * The privacy flag counts as agreed when it was never stored. The month age from the
     * constructor is clamped before the constructor values are replayed through updateBabyInfo
     * with default arguments. That replay means a pinned or first baby is chosen and
     * attachRequests runs.
     */
    override fun initViews() {
        super.initViews()
        isAgreePrivacy = SpUtils.getBoolean(this.mActivity, "IS_AGREE_PRIVACY", true)
        babyMonthAge = babyMonthAge.coerceIn(1, 12)
        babyAgeView?.setSingleLine(true)
        babyAgeView?.setSelected(true)
        babyAgeView?.setFocusable(true)
        babyAgeView?.setFocusableInTouchMode(true)
        updateBabyInfo(babySex, babyMonthAge, babySelectedId, babyBirthDate, babyListRes)
        updateWeightAndHeight()
        loadGrowTips()
    }

    /**
     * A delete reloads the list with the first baby made active. An update applies the returned
     * values directly, redraws the header and reloads the list without changing the active baby.
     */
    fun handleEditBabyResult(data: Intent) {
        val bundle = data.extras ?: return
        if (bundle.getBoolean("isDelete")) {
            loadBabyList(true)
            EventBus.getDefault().post(KeyValueSlot("NeedFreshBabyInfo", null))
            EventBus.getDefault().post(KeyValueSlot("NeedRefreshMyFragment", null))
        } else if (bundle.getBoolean("isUpdate")) {
            // The update path sends true with the first event, while the delete path sends null.
            EventBus.getDefault().post(KeyValueSlot("NeedFreshBabyInfo", true))
            EventBus.getDefault().post(KeyValueSlot("NeedRefreshMyFragment", null))
            babyBirthDate = bundle.getString("dateBirth")
            babySex = bundle.getInt("babySex")
            babyNickname = bundle.getString("babyName")
            babyHeadImg = bundle.getString("headUrl")

            if (!babyNickname.isNullOrEmpty()) {
                // The returned babyId is taken only when the returned name is non-empty.
                babyId = bundle.getString("babyId")
                babyAgeView?.text =
                    "$babyNickname ${ScreenUtils.getAge(babyBirthDate)}"
            } else {
                babyAgeView?.text = "宝宝：-- 天"
            }

            if (!babyBirthDate.isNullOrEmpty()) {
                babyBirthView?.text = "出生：${babyBirthDate?.replace("-", ".")}"
                // Knowledge, the background and the listener are refreshed only when the month age
                // changed.
                if (babyMonthAge != ScreenUtils.getAgeInMonths(babyBirthDate)) {
                    babyMonthAge = ScreenUtils.getAgeInMonths(babyBirthDate).coerceIn(1, 12)
                    loadBabyKnowData(false)
                    monthsBgImage?.setBackgroundResource(
                        if (babyMonthAge < 6) R.drawable.iv_parenting_bg else R.drawable.iv_parenting_baby_bg
                    )
                    babyInfoChangedListener?.invoke(babySex, babyMonthAge, babyBirthDate)
                }
            } else {
                babyBirthView?.text = "出生：--"
            }
            loadBabyList(false)
        }
    }

    /**
     * The result launchers are registered here, during fragment setup, because
     * registerForActivityResult must be called before the fragment is started. The views are then
     * found, the list and tabs wired, tab 0 selected and the header clicks routed to onClick.
     */
    override fun initData() {
        super.initData()
        addBabyLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onAddBabyResult(result) }
        editBabyLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onEditBabyResult(result) }
        monthsBgImage = findViewById(R.id.iv_parenting_months_bg) as AppCompatImageView?
        babyAgeView = findViewById(R.id.tv_baby_age) as TextView?
        babyBirthView = findViewById(R.id.tv_baby_birth) as TextView?
        babyWeightView = findViewById(R.id.tv_baby_weight_show) as TextView?
        babyHeightView = findViewById(R.id.tv_baby_height_show) as TextView?
        feedTextView = findViewById(R.id.feedView) as AppCompatTextView?
        growthTextView = findViewById(R.id.growthView) as AppCompatTextView?
        sleepTextView = findViewById(R.id.sleepView) as AppCompatTextView?
        setupTabListeners()
        bottomRecyclerView = findViewById(R.id.recyclerVie_bottom) as RecyclerView?
        setKnowView()
        selectKnowTab(0)
        setClickListeners(R.id.cl_name, R.id.changeBabyIv, R.id.discoverAlbum)
    }

    /**
     * A result without a data intent is ignored, whatever its result code.
     */
    fun onAddBabyResult(result: ActivityResult) {
        val data = result.data ?: return
        handleAddBabyResult(data)
    }

    fun onEditBabyResult(result: ActivityResult) {
        val data = result.data ?: return
        handleEditBabyResult(data)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment becomes visible again, it re-runs the base class's first-resume setup.
        if (!hidden) {
            onFirstResumeInit()
        }
    }


    /** 加载宝宝列表*/
 fun loadBabyList(updateActiveBaby: Boolean) {
        // No request is sent without a stored USERUID. A failure is silent, a null response shows
        // a toast, and status 500713 opens login.
        val uid = SpUtils.getString(this.mActivity, "USERUID")
        if (!uid.isNullOrEmpty()) {
            val url = ServerConfig.getServerPath("bind/baby/info/hmbb/query", 0)
            val params = UrlParamUtil.toDataMap(RequestParams.buildUserIdParams(uid))
            OkHttp3Utils.getInstance().post(
                url,
                params,
                object : HttpCallback<BabyInfoListBean?>() {
                    override fun onFailure(call: Call, e: IOException) {}

                    override fun onSuccess(response: BabyInfoListBean?) {
                        response ?: run {
                            ToastUtil.showCenter(
                                this@ParentingFragment.mActivity,
                                BaseApplication.getContext().getString(R.string.failed_to_get_data),
                            )
                            return
                        }
                        if (500713 == response.is_success) {
                            Router.jumpToLogin(mActivity, true, true)
                            return
                        }
                        if (response.is_success == 1) {
                            babyInfoList.clear()
                            // On success the list is always replaced and guardTime is stored. The
                            // active baby changes only when updateActiveBaby is true, and then it
                            // becomes the first baby.
                            babyInfoList.addAll(response.data.list)
                            SpUtils.put(
                                mActivity,
                                "guardTime",
                                response.data.guardTime,
                            )
                            if (updateActiveBaby) {
                                if (babyInfoList.isNotEmpty()) {
                                    babyId = babyInfoList[0].id
                                    babyBirthDate = babyInfoList[0].dateBirth
                                    babySex = babyInfoList[0].sex
                                    babyNickname = babyInfoList[0].nickname
                                    babyHeadImg = babyInfoList[0].img

                                        babyMonthAge = ScreenUtils.getAgeInMonths(babyBirthDate).coerceIn(1, 12)
                                    updateBabyInfoViews()
                                } else {
                                    babyAgeView?.text = "--"
                                    babyBirthView?.text = "出生：--"
                                    babyMonthAge = 1
                                    monthsBgImage?.background = resources.getDrawableForDensity(
                                        R.drawable.iv_parenting_bg,
                                        0, null,
                                    )
                                }
                                // Ranges and knowledge reload for both the empty and the non-empty
                                // case.
                                updateWeightAndHeight()
                                loadBabyKnowData(false)
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Fetches the full tip list and keeps the tips up to the baby's age by list position, not by
     * each tip's month field. For example, an age of 3 months keeps indices 0, 1 and 2. An age of
     * 0 is treated as 1, and with no birth date, or "--", nothing is kept.
     */
    private fun loadGrowTips() {
        val url = ServerConfig.getServerPath("bind/weights/getGrowList", 0)
        OkHttp3Utils.getInstance().get(
            url,
            object : HttpCallback<GrowTipsBean?>() {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onSuccess(response: GrowTipsBean?) {
                    val resData = response ?: return
                    if (500713 == resData.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                        return
                    }
                    if (1 != resData.is_success) {
                        // Any status other than 1 or 500713 shows its error code and keeps the old
                        // lists.
                        ToastUtil.showErrorCode(mActivity, resData.is_success)
                        return
                    }
                    growTipsList = resData.data
                    monthlyTipsList.clear()
                    if (!babyBirthDate.isNullOrEmpty() && babyBirthDate != "--") {
                        var babyAge = ScreenUtils.getAgeInMonths(babyBirthDate)
                        if (babyAge == 0) {
                            babyAge = 1
                        }
                        // 仅保留不超过当前月龄的成长提示
                        growTipsList?.forEachIndexed { idx, resDetail ->
                            if (babyAge - 1 >= idx) {
                                // Each kept tip is a new bean with four copied fields, not the
                                // server object itself.
                                val tip = GrowTipsDetailBean().apply {
                                    month = resDetail.month
                                    content = resDetail.content
                                    link = resDetail.link
                                    createTime = resDetail.createTime
                                }
                                monthlyTipsList.add(tip)
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Stores the given values and fills babyInfoList the same way updateBabyInfo does. It picks no
     * active baby and touches no views. The month age is not clamped here; initViews clamps it
     * later.
     */
    constructor(
        babySex: Int,
        babyMonthAge: Int,
        babySelectedId: String?,
        babyBirthDate: String?,
        babyListRes: BabyInfoListRes?,
    ) : this() {
        this.babySex = babySex
        this.babyMonthAge = babyMonthAge
        this.babySelectedId = babySelectedId
        this.babyBirthDate = babyBirthDate
        this.babyListRes = babyListRes
        babyInfoList.clear()
        if (babyListRes != null) {
            val details = babyListRes.list
            if (details != null) {
                for (detail in details) {
                    babyInfoList.add(detail)
                }
            }
        }
    }
}
