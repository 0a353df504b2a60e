/*
 * Shows the VIP rights screen and runs the purchase flow for one plan whose price, duration, id,
 * name and label arrive as intent extras. A horizontal tab list and a paged carousel are built
 * from the same string-array resources and kept on the same index in both directions. The pay
 * button runs a chain of dialog callbacks: agreement and device check, account choice, loading
 * that account's VIP info, payment-type choice, the PayUtils payment, and a result dialog. After
 * success the VIP status is refreshed. The app-wide VIP LiveData feeds vipData, which decides
 * whether the button reads as opening or renewing.
 */
package com.bridarex.vip.activity

import adapter.ContentPagerAdapter
import adapter.TitleTabAdapter
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.WebActivity
import com.bridarex.vip.R
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.AccountData
import com.bridarex.vip.data.RightsContent
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.dialog.PayDialog
import com.bridarex.vip.dialog.PayResultDialog
import com.bridarex.vip.dialog.VipOrderDialog
import com.bridarex.vip.manager.DataUtils
import com.bridarex.vip.manager.PayType
import com.bridarex.vip.manager.PayUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import listener.DialogActionListener
import app.pager.transform.ScalePageTransformer

/**
 * Keeps the selected account between steps so a cancelled payment can reopen the payment-type
 * dialog for it.
 */
class VipRightsActivity : BaseActivity2() {

    private var titleRecycler: RecyclerView? = null
    private var contentPager: ViewPager2? = null
    private var titleAdapter: TitleTabAdapter? = null
    private var payOpenTextView: TextView? = null
    private var agreementCheckBox: CheckBox? = null
    /** 保存当前已选账号，用于重新拉起「选择支付方式」 */
    private var account: AccountData? = null
    /**
     * Mirrors VipApp.vipLiveData and is updated by onVipDataChanged. It is also passed to
     * PayResultDialog and DataUtils.isVipInitial.
     */
    var vipData: UserVipData? = null

    /**
     * The plan fields are filled from intent extras in onPostInit and keep these defaults (0, 0.0,
     * "") when no extras are present.
     */
    var price = 0.0
    private var deadlineDay = 0
    var id = 0
    private var name = ""
    var label = ""

    /** ViewPager2 页切换时同步 RecyclerView 标题的选中项与滚动位置 */
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // Swiping the pager marks the matching tab as selected and scrolls it into view, so the
        // tab strip follows the visible page.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            contentPager?.currentItem = position
            titleAdapter?.setSelectedPosition(position)
            titleRecycler?.smoothScrollToPosition(position)
        }
    }

    override fun getLayoutId(): Int = R.layout.vip_activity_rights

    override fun onPostInit() {
        super.onPostInit()
        // The current value is read first so vipData is set at once. The observer then keeps it
        // and the button text updated for as long as this activity's lifecycle is active.
        vipData = VipApp.vipLiveData.value
        VipApp.vipLiveData.observe(
            this,
            Observer<UserVipData?> { t: UserVipData? -> onVipDataChanged(t) })
        intent.extras?.let {
            price = it.getDouble("price")
            deadlineDay = it.getInt("deadlineDay")
            name = it.getString("name", "")
            id = it.getInt("id")
            label = it.getString("label", "")
            // Runs only when extras exist. updatePriceText returns without doing anything if the
            // pay text view has not been looked up yet.
            updatePriceText()
        }
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // The title bar's left view only finishes the activity.
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { view -> this.closeActivity(view) }
        titleRecycler = findViewById(R.id.titleRecyclerView)
        contentPager = findViewById(R.id.contentViewPager)
        titleRecycler?.let { rv ->
            rv.layoutManager = LinearLayoutManager(this@VipRightsActivity, RecyclerView.HORIZONTAL, false)
            // Tabs come from the same titles array as the pages, so tab index i and page index i
            // refer to the same right.
            val adapter = TitleTabAdapter(buildTitleItems())
            // 点击标题时切换到对应内容页
            adapter.setOnItemClickListener { _, _, position ->
                contentPager?.currentItem = position
                titleAdapter?.setSelectedPosition(position)
            }
            rv.adapter = adapter
            titleAdapter = adapter
        }
        // An 8% side padding with clipping turned off leaves the neighbouring pages partly
        // visible. For a 1080 px screen that is (1080*0.08).toInt() = 86 px on each side. Two
        // offscreen pages are kept so the scale transform has neighbours to draw.
        contentPager?.let { vp ->
            val screenWidth = vp.resources.displayMetrics.widthPixels
            val padding = (screenWidth * 0.08).toInt()
            vp.setPadding(padding, 0, padding, 0)
            vp.clipToPadding = false
            vp.clipChildren = false
            vp.offscreenPageLimit = 2
            vp.setPageTransformer(ScalePageTransformer())
            vp.adapter = ContentPagerAdapter(buildRightsContents())
            vp.registerOnPageChangeCallback(onPageChangeCallback)
        }
        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        // Tapping the pay button runs the whole purchase chain through startPayment.
        payOpenTextView = findViewById<TextView>(R.id.payOpenTextView)
            ?.also { it.setOnClickListener { view -> this.onPayClick(view) } }
        findViewById<TextView>(R.id.agreementText)
            ?.setOnClickListener(View.OnClickListener { view -> this.openPaymentAgreement(view) })
    }

    fun isSwipeBackEnabled(): Boolean = false

    private fun closeActivity(view: View) {
        finish()
    }

    private fun onPayClick(view: View) {
        startPayment()
    }

    private fun openPaymentAgreement(view: View) {
        WebActivity.start(this, "https://www.vendor.example/app-sleep/music-box-payment.html")
    }

    /**
     * The launch is tied to lifecycleScope, so the delayed refresh is cancelled if the activity is
     * destroyed within the 2 seconds.
     */
    private fun refreshVipStatus(uid: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            // 延迟 2 秒后再刷新会员状态
            delay(2.seconds)
            VipApp.refreshVip(this@VipRightsActivity, uid)
        }
    }

    private fun startPayment() {
        val checkedBox = agreementCheckBox
        // A missing checkbox skips the agreement check. Only a checkbox that exists and is
        // unchecked blocks payment, with a toast.
        if (checkedBox != null && !checkedBox.isChecked()) {
            ToastUtil.showDefault(
                this,
                getString(R.string.vip_pay_read_agreement)
            )
            return
        }
        // Purchase needs at least one stored device whose type is one of the VIP card type ids.
        // Without one, an explanatory dialog is shown instead.
        if (DeviceDbUtils.queryByTypes(this, DataUtils.getVipCardTypeIds()).isEmpty()) {
            showNoDeviceDialog()
        } else {
            VipOrderDialog().show(this) { onAccountSelected(it) }
        }
    }

    private fun onAccountSelected(it: AccountData) {
        account = it
        loadVipInfo(it)
    }

    /**
     * Both buttons of this dialog only dismiss it, through DismissListener.
     */
    private fun showNoDeviceDialog() {
        CommonDialog.getOrCreate(this)
            .setContentWithGravity(getString(R.string.vip_non_device), getColor(R.color.basis_black), 8388611)
            .setCancelTextAndColor(getString(R.string.dialog_negative_button_cancel), getColor(R.color.basis_gray))
            .setConfirmTextAndColor(getString(R.string.dialog_baby_offline_help_confirm), getColor(R.color.growth_tips_color))
            .setListener(DismissListener())
            .show()
    }

    /**
     * The first flag tells the result dialog whether the paying account matches the uid stored
     * under "USERUID". The callbacks route success and finish to a refresh, and cancel back to
     * payment-type selection.
     */
    private fun startPay(payType: PayType, userIdSame: Boolean, userUid: String) {
        val pay = PayResultDialog()
        val currentUserUid = SpUtils.getString(this, "USERUID")
        pay.show(
            this,
            currentUserUid == userUid,
            DataUtils.isVipInitial(vipData),
            price,
            userIdSame,
            payType,
            { onPaymentSucceeded(userIdSame, userUid) },
            { onPaymentCancelled() },
            { onPaymentFinished(userIdSame, userUid) }
        )
    }

    /**
     * Success and finish both refresh VIP status, but only when userIdSame is true.
     */
    private fun onPaymentSucceeded(userIdSame: Boolean, userUid: String) {
        if (userIdSame) refreshVipStatus(userUid)
    }

    /**
     * Cancelling restarts from loading the remembered account's VIP info, which shows the
     * payment-type dialog again.
     */
    private fun onPaymentCancelled() {
        loadVipInfo(account)
    }

    private fun onPaymentFinished(userIdSame: Boolean, userUid: String) {
        if (userIdSame) refreshVipStatus(userUid)
    }

    private fun onVipDataChanged(userVipData: UserVipData?) {
        vipData = userVipData
        updatePriceText()
    }

    /**
     * Without a selected account the flow stops here.
     */
    private fun loadVipInfo(account: AccountData?) {
        if (account == null) return
        // The account's own VIP data is loaded so the payment dialog can show its member
        // expiration time.
        VipApp.loadShareVip(account.uid) { onVipInfoLoaded(account, it) }
    }

    private fun onVipInfoLoaded(account: AccountData, it: UserVipData?) {
        // The stored user uid is read here and carried into the pay request as the paying user.
        val uid = SpUtils.getString(this@VipRightsActivity, "USERUID")
        PayDialog().show(
            this,
            it?.memberExpirationTime,
            price,
            deadlineDay
        ) { onPayTypeSelected(uid, account, it) }
    }

    private fun onPayTypeSelected(uid: String?, account: AccountData, it: PayType) {
        // The loading indicator stays until PayUtils reports back through the callback registered
        // on the next line, which dismisses it in onPayResult.
        showLoading("")
        PayUtils.setOnSuccess { success -> onPayResult(it, account, success) }
        // The order description joins name and label with an underscore. For example, name "Gold"
        // and label "Year" give "Gold_Year". Price is sent as the Double's string form, for
        // example 30.0 becomes "30.0".
        PayUtils.pay(
            this,
            it,
            name,
            uid!!,
            id.toString(),
            "$name${"_"}$label",
            price.toString(),
            account.account,
            account.uid
        )
    }

    /**
     * The boolean from the PayUtils callback becomes userIdSame for the result dialog and for the
     * later refresh decision.
     */
    private fun onPayResult(payType: PayType, account: AccountData, userIdSame: Boolean) {
        dismissLoading()
        startPay(payType, userIdSame, account.uid)
    }

    /** 构建 ViewPager2 内容数据：权益项（标题/副标题/内容/背景图） */
    fun buildRightsContents(): List<RightsContent> {
        // The subtitle, content and background arrays are indexed by title position, so each must
        // have at least as many entries as the titles array.
        val titles = resources.getStringArray(R.array.vip_rights_titles)
        val subtitles = resources.getStringArray(R.array.vip_rights_subtitles)
        val contents = resources.getStringArray(R.array.vip_rights_contents)
        val backgroundDrawables = resources.obtainTypedArray(R.array.vip_rights_bg_drawables)
        val result = ArrayList<RightsContent>(titles.size)
        for (i in titles.indices) {
            result.add(
                RightsContent(
                    titles[i],
                    subtitles[i],
                    contents[i],
                    ContextCompat.getDrawable(this, backgroundDrawables.getResourceId(i, 0))
                )
            )
        }
        // The TypedArray is recycled only after every resource id has been read from it.
        backgroundDrawables.recycle()
        return result
    }

    /** 构建 RecyclerView 标题数据：图标与标题 */
    fun buildTitleItems(): List<Pair<Drawable?, String>> {
        val titles = resources.getStringArray(R.array.vip_rights_titles)
        val drawables = resources.obtainTypedArray(R.array.vip_rights_drawables)
        val result = ArrayList<Pair<Drawable?, String>>(titles.size)
        for (i in titles.indices) {
            result.add(Pair(ContextCompat.getDrawable(this, drawables.getResourceId(i, 0)), titles[i]))
        }
        drawables.recycle()
        return result
    }

    /**
     * Builds currency + price + space + action. For example, price 19.9 gives currency text, then
     * "19.9 ", then the open-now text if the user has no VIP yet, otherwise the renew text.
     */
    fun updatePriceText() {
        val textView = payOpenTextView ?: return
        val sb = StringBuilder()
        sb.append(resources.getString(R.string.vip_currency)).append(price).append(" ")
        if (DataUtils.isVipInitial(vipData)) {

            sb.append(getString(R.string.vip_open_now))
        } else {
            sb.append(getString(R.string.vip_renew))
        }
        textView.text = sb.toString()
    }

    /**
     * Both actions simply dismiss the dialog, and a null dialog is ignored.
     */
    private class DismissListener : DialogActionListener {
        override fun onCancel(dialog: Dialog?) {
            dialog?.dismiss()
        }

        override fun onConfirm(dialog: Dialog?) {
            dialog?.dismiss()
        }
    }
}
