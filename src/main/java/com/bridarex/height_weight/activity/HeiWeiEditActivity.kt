/*
 * Shows one height or weight record passed in the launching Intent as JSON, and lets the user
 * confirm it against a chosen baby or delete it on the server. initData copies the app-wide baby
 * list and then calls loadIntentData. That call fills the value, change, age and date views and
 * highlights the baby whose id matches the "babyId" extra. Tapping a baby stores its position in
 * mStartPos, which the confirm button uses to pick the baby id. A successful confirm or delete
 * sets changed and closes the screen, so the caller gets RESULT_OK with the measure type.
 */
package com.bridarex.height_weight.activity

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SpanUtils
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.height_weight.R
import com.bridarex.height_weight.base.HeiWeiApplication
import com.bridarex.height_weight.bean.HeightWithWeightBean
import app.config.ServerConfig
import app.heightweight.BabyMemberAdapter
import api.RequestParams
import app.number.NumberFormatter
import okhttp3.Call
import ui.common.SpacingItemDecoration
import java.io.IOException

class HeiWeiEditActivity : BaseActivity2() {
    /**
     * Read from the "babyId" extra and used only to choose which list entry to highlight when the
     * screen opens.
     */
    private var babyId = ""
    /**
     * Filled from HeiWeiApplication in initData; adapter positions index into this list, so
     * mStartPos is a valid index into it.
     */
    private var babyList = mutableListOf<BabyInfoListRes.BabyInfoListResDetail>()
    /**
     * Set only after a successful confirm or delete; onBackPressed returns a result to the caller
     * only when it is true.
     */
    private var changed = false
    private var heightWeight: HeightWithWeightBean? = null
    /**
     * Stays -1 until the user taps a baby. Highlighting by babyId in loadIntentData does not set
     * it.
     */
    private var mStartPos = -1
    private lateinit var mUserUID: String
    /**
     * Taken from the "type" extra, or 0 if that extra is absent; it is sent with both requests and
     * returned in the result Intent.
     */
    private var measureType = 0
    private var mBabyMemberAdapter: BabyMemberAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var titleLayout: TitleLayout? = null
    private var tvConfirm: TextView? = null
    private var tvDate: TextView? = null
    private var tvMoreOne: TextView? = null
    private var tvSum: TextView? = null
    private var tvUnit: TextView? = null


    override fun getLayoutId(): Int {
        return R.layout.activity_hei_wei_edit
    }

    override fun initData() {
        super.initData()
        val babyInfoListRes = HeiWeiApplication.getBabyInfoList()
        if (babyInfoListRes != null) {
            val list = babyInfoListRes.list
            if (list != null) {
                for (detail in list) {
                    babyList.add(detail)
                }
            }
        }
        // The adapter is built from babyList in initRecyclerView, so this call only matters if the
        // adapter already exists at this point.
        mBabyMemberAdapter?.setNewData(babyList)
        loadIntentData()
        mUserUID = SpUtils.get(this, "USERUID").toString()
    }

    override fun initView() {
        super.initView()

        titleLayout = findViewById(R.id.title)
        tvSum = findViewById(R.id.measureValueTv)
        tvUnit = findViewById(R.id.measureChangeTv)
        tvDate = findViewById(R.id.measureDateTv)
        tvMoreOne = findViewById(R.id.babyAgeTv)
        tvConfirm = findViewById(R.id.confirmEdit)
        recyclerView = findViewById(R.id.babyRecyclerView)
        initListeners()
        initRecyclerView()
    }

    // 初始化所有点击监听器
    private fun initListeners() {
        // 标题栏
        titleLayout?.setOnLeftViewClickListener { handleLeftClick(it) }

        titleLayout?.setOnRightViewClickListener { handleRightClick(it) }

        // 确认按钮
        tvConfirm?.setOnClickListener { handleConfirmClick(it) }
    }

    // 处理左边按钮点击事件
    private fun handleLeftClick(view: View) {
        onBackPressed()
    }

    // 处理右边按钮点击事件
    private fun handleRightClick(view: View) {
        deleteRecord()
    }

    // 处理确认按钮点击事件
    private fun handleConfirmClick(view: View) {
        // With no baby tapped there is nothing to confirm, so the button just closes the screen.
        if (mStartPos < 0) {
            onBackPressed()
            return
        }
        // If the record or the tapped baby has no id, submitConfirm returns without sending
        // anything.
        submitConfirm(heightWeight?.id, babyList[mStartPos].id)
    }

    private fun initRecyclerView() {
        val adapter = BabyMemberAdapter(babyList)
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val itemDecoration = SpacingItemDecoration(ScreenUtils.dpToPx(this, 20.0f), 0, true)
        adapter.setOnItemClickListener { _, view, position ->
            onBabyItemSelected(adapter, view, position)
        }
        mBabyMemberAdapter = adapter
        recyclerView?.apply {
            addItemDecoration(itemDecoration)
            layoutManager = linearLayoutManager
            this.adapter = mBabyMemberAdapter
        }
    }

    private fun onBabyItemSelected(adapter: BabyMemberAdapter, view: View, position: Int) {
        // Highlights the row and remembers its index for the confirm button.
        adapter.setSelectedPosition(position)
        mStartPos = position
    }

    private fun loadIntentData() {
        // Without extras the views stay empty and no baby is highlighted.
        val extras = intent.extras ?: return

        val str = extras.getString("HeightWithWeightBean")
        babyId = extras.getString("babyId", "")

        // A missing "HeightWithWeightBean" extra makes this null, which skips all the view filling
        // below.
        heightWeight = Gson().fromJson(str, HeightWithWeightBean::class.java)
        measureType = extras.getInt("type")

        heightWeight?.let {
            tvSum?.let { view ->
                SpanUtils.with(view).append(it.sum.toString() + " ")
                    .setFontSize(ScreenUtils.spToPx(mActivity, 26.0f)).append(it.unit.toString())
                    .setFontSize(ScreenUtils.spToPx(mActivity, 14.0f)).create()
            }
            // Shows the magnitude only; the sign is shown by the color and arrow chosen below.
            tvUnit?.text = NumberFormatter.format(Math.abs(it.change), 2, true)

            // A positive change gets the growth color with an up arrow, a negative one gets red
            // with a down arrow, and zero gets the hint color with no icon.
            when {
                it.change > 0 -> {
                    tvUnit?.setTextColor(resources.getColor(R.color.growth_tips_color, null))
                    tvUnit?.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        resources.getDrawableForDensity(R.drawable.weight_height_up, 0, null),
                        null
                    )
                }

                it.change < 0 -> {
                    tvUnit?.setTextColor(resources.getColor(R.color.pic_delete_red, null))
                    tvUnit?.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        resources.getDrawableForDensity(R.drawable.weight_height_down, 0, null),
                        null
                    )
                }

                else -> {
                    tvUnit?.setTextColor(resources.getColor(R.color.text_hint_color, null))
                    tvUnit?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            }

            tvMoreOne?.text = ScreenUtils.getAgeBetween(it.age, it.time)

            if (!TextUtils.isEmpty(it.time)) {
                // 日期显示为 年/月/日 时:分
                val split = it.time!!.split(" ")
                val split2 = split[0].split("-")
                val split3 = split[1].split(":")
                tvDate?.text =
                    split2[0] + "/" + split2[1] + "/" + split2[2] + " " + split3[0] + ":" + split3[1]
            }
        }

        // The loop does not stop at the first match, so if several ids match, the last one stays
        // highlighted. It only highlights the row and does not set mStartPos.
        for ((index, item) in babyList.withIndex()) {
            if (item.id == babyId) {
                mBabyMemberAdapter?.setSelectedPosition(index)
                recyclerView?.smoothScrollToPosition(index)
            }
        }
    }

    override fun needEventBus(): Boolean {
        return false
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Makes the status and navigation bars transparent with dark icons so they stay readable
        // on a light layout.
        ImmersionBar.with(this).statusBarColor(R.color.transparent).statusBarDarkFont(true).navigationBarColor(R.color.transparent).navigationBarDarkIcon(true).init()
    }

    override fun onBackPressed() {
        // When nothing changed, no result is set, so the caller sees the default canceled result.
        if (changed) {
            val intent = Intent()
            intent.putExtra("type", measureType)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
        super.onBackPressed()
    }


    /**
     * str is the record id and str2 is the baby id; both are needed, and a null in either sends no
     * request.
     */
    fun submitConfirm(str: String?, str2: String?) {
        if (str == null || str2 == null) {
            return
        }
        OkHttp3Utils.getInstance()
            .post(
                ServerConfig.getServerPath("bind/recorder/confirmMarks", 0),
                RequestParams.confirmMarksParams(measureType, str2, str, true),
                object : JsonCallback<BaseBean>() {
                    // Network failure leaves the screen as it is and shows a failure toast.
                    override fun onError(call: Call, e: IOException) {
                        // 请求失败时提示错误
                        ToastUtil.showCenter(mActivity, getString(R.string.failed_to_get_data))
                    }

                    override fun onSuccess(bean: BaseBean?) {
                        if (bean == null) {
                            return
                        }

                        if (500713 == bean.is_success) {
                            Router.jumpToLogin(mActivity, true, true)
                        } else if (1 == bean.is_success) {
                            changed = true
                            onBackPressed()
                        } else {
                            ToastUtil.showErrorCode(mActivity, bean.is_success)
                        }
                    }
                })
    }

    /**
     * Same flow as submitConfirm, but it always posts. If no record was loaded, it sends an empty
     * record id.
     */
    fun deleteRecord() {
        OkHttp3Utils.getInstance()
            .post(
                ServerConfig.getServerPath("bind/recorder/delBabyWh", 0),
                RequestParams.deleteRecordParams(measureType, heightWeight?.id ?: "", true),
                object : JsonCallback<BaseBean>() {
                    override fun onError(call: Call, e: IOException) {
                        // 请求失败时提示错误
                        ToastUtil.showCenter(mActivity, getString(R.string.failed_to_get_data))
                    }

                    override fun onSuccess(bean: BaseBean?) {
                        if (bean == null) {
                            return
                        }
                        if (500713 == bean.is_success) {
                            Router.jumpToLogin(mActivity, true, true)
                        } else if (1 == bean.is_success) {
                            // Marks the change before closing so onBackPressed reports RESULT_OK
                            // to the caller.
                            changed = true
                            onBackPressed()
                        } else {
                            ToastUtil.showErrorCode(mActivity, bean.is_success)
                        }
                    }
                })
    }
}
