/*
 * Shows the membership purchase screen: it reads the stored phone number and avatar key, fetches
 * membership cards into a horizontal price list, and reflects the membership state published by
 * VipApp.vipLiveData. Choosing a card updates the pay button text and a per-month price hint.
 * Tapping pay checks the agreement box and that at least one device is stored, then runs an
 * account-choice dialog, a share-membership lookup, a pay-method dialog and PayUtils.pay in that
 * order. The payment result dialog and the redeem-code flow both refresh membership state after a
 * two-second delay. View references are nullable fields assigned in onLayoutInit, and the methods
 * that fill them use safe calls.
 */
package com.bridarex.vip.activity

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.VipPriceAdapter

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.device.x5web.WebActivity
import com.bridarex.vip.R
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.AccountData
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.data.VipCardInfo
import com.bridarex.vip.dialog.ExchangeDialog
import com.bridarex.vip.dialog.ExchangeSuccessDialog
import com.bridarex.vip.dialog.PayDialog
import com.bridarex.vip.dialog.PayResultDialog

import com.bridarex.vip.dialog.VipOrderDialog
import com.bridarex.vip.http.HttpUtils
import com.bridarex.vip.manager.DataUtils
import com.bridarex.vip.manager.ExpirationType
import com.bridarex.vip.manager.PayType
import com.bridarex.vip.manager.PayUtils

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

import listener.DialogActionListener

class VipMainActivity :BaseActivity2() {

    private var priceRecyclerView: RecyclerView? = null
    private var priceAdapter: VipPriceAdapter? = null
    private var userAccountView: TextView? = null
    private var deadlineTipsView: TextView? = null
    private var payOpenTextView: TextView? = null
    private var userHeadImageView: AppCompatImageView? = null
    private var closeView: AppCompatImageView? = null
    private var payExpireLayout: RelativeLayout? = null
    private var activityCard: CardView? = null
    private var activityImageView: AppCompatImageView? = null
    private var agreementCheckBox: CheckBox? = null
    private var payTipsTextView: TextView? = null
    /**
     * Account chosen in the order dialog, kept so the payment result dialog can rerun fetchVipInfo
     * with the same account.
     */
    private var accountData: AccountData? = null
    /**
     * Latest membership state from updateVipStatus; selectPrice and the result dialog pass it to
     * DataUtils.isVipInitial to choose between open-now and renew wording.
     */
    private var userVipData: UserVipData? = null
    /**
     * Backing list handed to VipPriceAdapter by reference and refilled in place by loadPriceList,
     * so every position used by selectPrice and the click handlers indexes this same list.
     */
    private val vipCardList = ArrayList<VipCardInfo>()
    /**
     * -1 means no card chosen yet; the all-rights handler returns early on a negative value, and
     * selectPrice sets it, starting at 0 once a non-empty list arrives.
     */
    private var selectedPosition = -1

    override fun getLayoutId(): Int = R.layout.vip_activity_main

    override fun onPostInit() {
        super.onPostInit()
        showUserInfo()
        loadPriceList()

        // Applies the current value at once, then observes later changes; updateVipStatus accepts
        // null and shows the not-opened text in that case.
        VipApp.vipLiveData.value.let {
            updateVipStatus(it)
        }

        VipApp.vipLiveData.observe(this) {
            updateVipStatus(it)
        }
    }

    fun loadPriceList() {
        // On success the list is replaced rather than appended, so repeated loads do not duplicate
        // cards; the first card is selected only when the list is non-empty, so an empty reply
        // leaves the pay button text unchanged. A failure shows a centered error toast.
        HttpUtils.queryVipCardList(this, {
            vipCardList.clear()
            vipCardList.addAll(it)
            priceAdapter?.setNewData(vipCardList)
            if (vipCardList.isNotEmpty()) {
                selectPrice(0)
            }
        }) { ToastUtil.showCenter(this, "获取数据失败") }
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // Makes the status bar transparent with dark icons, sets parentLayout as the title bar,
        // uses a white navigation bar with dark icons and hides the navigation bar.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(R.id.parentLayout)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }



    /**
     * --------------------
     * 用户信息显示
     * --------------------
     */
    fun showUserInfo() {
        // Phone and avatar key are read from SpUtils under PHONE and HEAD; the key is turned into
        // a presigned URL and loaded circle-cropped, with the app icon shown while loading and on
        // error.
        val phone = SpUtils.get(this, "PHONE")
        val headUid = SpUtils.get(this, "HEAD")
        userHeadImageView?.let {
            OssUtils.getPresignedUrl(headUid).let { url ->
                GlideProvider.getRequestManager(this)
                    ?.load(url)
                    ?.placeholder(R.drawable.app_icon)
                    ?.error(R.drawable.app_icon)
                    ?.circleCrop()
                    ?.into(it)
            }
        }
        userAccountView?.text = phone
    }

    /**
     * --------------------
     * View 初始化
     * --------------------
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<RelativeLayout>(R.id.titleLayout)
        titleLayout?.let {
            // The top margin equals the status bar height so the title row sits below the
            // transparent status bar; the cast requires the title layout to sit in a
            // ConstraintLayout.
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ImmersionBar.getStatusBarHeight(this)
            it.layoutParams = layoutParams
            // Children are addressed by index: 0 goes back after setting RESULT_OK, 2 opens the
            // redeem-code dialog and 3 opens the order list; child 1 gets no listener here.
            it.getChildAt(0).setOnClickListener {
                setResult(Activity.RESULT_OK)
                onBackPressedDispatcher.onBackPressed()
            }
            it.getChildAt(2).setOnClickListener {
                showServiceDialog()
            }
            it.getChildAt(3).setOnClickListener {
                ActivityNavigator.start(this, VipOrderActivity::class.java, null)
            }
        }
        userHeadImageView = findViewById(R.id.userHeadImageView)
        userAccountView = findViewById(R.id.userAccount)
        deadlineTipsView = findViewById(R.id.deadlineTips)
        payOpenTextView = findViewById(R.id.payOpenTextView)
        priceRecyclerView = findViewById(R.id.priceRecyclerView)
        closeView = findViewById(R.id.closeView)
        payExpireLayout = findViewById(R.id.payExpireLayout)
        activityCard = findViewById(R.id.activityCard)
        activityImageView = findViewById(R.id.activityImageView)
        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        priceRecyclerView?.let {
            val layoutManager = LinearLayoutManager(this)
            // 横向列表
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            it.layoutManager = layoutManager
            // The adapter keeps its own selected position, which the pay and result dialogs read,
            // while selectPrice sets this activity's selectedPosition; a click updates both.
            priceAdapter = VipPriceAdapter(vipCardList).apply {
                setOnItemClickListener { adapter, view, position ->
                    setSelectedPosition(position)
                    selectPrice(position)
                }
            }

            it.adapter = priceAdapter
        }
        // Sends the selected card's price, days, name, id and label to the rights screen; nothing
        // happens until a card has been selected.
        findViewById<TextView>(R.id.allRightsView).setOnClickListener {
            if (selectedPosition < 0) return@setOnClickListener
            val bundle = Bundle().apply {
                putDouble("price", vipCardList[selectedPosition].price)
                putInt("deadlineDay", vipCardList[selectedPosition].deadlineDay)
                putString("name", vipCardList[selectedPosition].name)
                putInt("id", vipCardList[selectedPosition].id)
                putString("label", vipCardList[selectedPosition].label)
            }
            ActivityNavigator.start(this, VipRightsActivity::class.java, bundle)
        }
        payTipsTextView = findViewById(R.id.payTipsTextView)
        // Called last so payOpenTextView and closeView are already assigned when their listeners
        // are attached.
        initClickListeners()
    }

    /**
     * --------------------
     * SwipeBack 设置
     * --------------------
     */
    fun supportsSwipeBack(): Boolean {
        // Returns false for this screen.
        return false
    }

    /**
     * --------------------
     * 状态更新
     * --------------------
     */
    fun updateVipStatus(data: UserVipData?) {
        // Stored before branching so later card selections word the pay button from the newest
        // state.
        userVipData = data
        data?.let {
            // When isMemberExpiration is false, the expiry time is appended to the deadline label
            // and the expiring-soon banner is shown only when DataUtils rates that time Nearly
            // against the server timestamp.
            if (it.isMemberExpiration) {
                // 未开通
                deadlineTipsView?.text = getString(R.string.vip_open_title)
                deadlineTipsView?.setTextColor(resources.getColor(R.color.vip_main_text, null))
            } else {
                // 已开通
                deadlineTipsView?.text = getString(R.string.vip_pay_deadline) + data.memberExpirationTime
                deadlineTipsView?.setTextColor(resources.getColor(R.color.basis_gray_2, null))

                val type = DataUtils.getExpirationType(
                    data.memberExpirationTime,
                    data.systemTimestamp
                )
                payExpireLayout?.visibility = if (type == ExpirationType.Nearly) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        } ?: run {
            // 未开通
            deadlineTipsView?.text = getString(R.string.vip_open_title)
            deadlineTipsView?.setTextColor(resources.getColor(R.color.vip_main_text, null))
        }
    }

    /**
     * --------------------
     * 价格更新
     * --------------------
     */
    fun selectPrice(position: Int) {
        selectedPosition = position
        // 更新 支付按钮文本
        payOpenTextView?.let {
            // The text is currency symbol, price, a space, then open-now for an initial member or
            // renew otherwise; a price of 68.0 gives the symbol, 68.0, a space and the label.
            val sb = StringBuilder()
            sb.append(resources.getString(R.string.vip_currency))
            sb.append(vipCardList[position].price)
            sb.append(" ")
            if (DataUtils.isVipInitial(userVipData)) {
                sb.append(getString(R.string.vip_open_now))
            } else {
                sb.append(getString(R.string.vip_renew))
            }
            it.text = sb.toString()
        }

        // 更新 文案提示
        // 默认按 1 个月计算
        var months = 1
        // 年付 季付 半年付 折算成每月价格
        when (vipCardList[position].productIdentifier) {
            "music_vip_year" -> {
                months = 12
            }

            "music_vip_season" -> {
                months = 3
            }

            "music_vip_halfYear" -> {
                months = 6
            }
        }
        // The price is divided by 12, 3 or 6 for the year, season and half-year product ids and by
        // 1 for any other id; a yearly card at 120.0 puts 10.0 into vip_pay_tips, formatted with
        // the default locale.
        payTipsTextView?.let {
            it.text = String.format(
                Locale.getDefault(),
                resources.getString(R.string.vip_pay_tips),
                vipCardList[position].price / months.toDouble()
            )
        }
    }

    /**
     * --------------------
     * 点击 支付按钮 业务
     * --------------------
     */
    fun onPayClick() {
        // 判断 用户协议
        agreementCheckBox?.let { checkBox ->
            if (!checkBox.isChecked) {
                // 未勾选 用户协议
                ToastUtil.showDefault(this, this.getString(R.string.vip_pay_read_agreement))
                // Stops before the device check, so no dialog opens until the box is ticked; if
                // the checkbox view is missing this check is skipped.
                return
            }
        }
        // 判断 设备数量, 设备为0的话不让支付
        val devices = DeviceDbUtils.queryAll(this)
        // The stored device list must be non-empty; otherwise a dialog explains why and payment
        // stops.
        if (devices.isEmpty()) {
            showNoDeviceDialog()
            return
        }

        // The chosen account is saved for retries from the result dialog, then its
        // share-membership data is fetched before the pay-method dialog opens.
        VipOrderDialog().show(this) { account ->
            accountData = account
            fetchVipInfo(account)
        }
    }

    override fun onResume() {
        super.onResume()
        // The activity banner and the current user are both reloaded each time the screen returns
        // to the foreground.
        loadActivity()
        VipApp.refreshCurrentUser(this)
    }

    /**
     * --------------------
     * 没有设备数量
     * --------------------
     */
    fun showNoDeviceDialog() {
        // Both buttons only close this dialog, through DialogDismissListener.
        CommonDialog.getOrCreate(this)
            .setContentWithGravity(
                this.getString(R.string.vip_non_device),
                getColor(R.color.basis_black),
                Gravity.START
            )
            .setCancelTextAndColor(
                this.getString(R.string.dialog_negative_button_cancel),
                getColor(R.color.basis_gray)
            )
            .setConfirmTextAndColor(
                this.getString(R.string.dialog_baby_offline_help_confirm),
                getColor(R.color.growth_tips_color)
            )
            .setListener(DialogDismissListener())
            .show()
    }

    /**
     * --------------------
     * 显示 兑换码弹窗
     * --------------------
     */
    fun showServiceDialog() {
        // Success opens the success dialog; on failure a toast appears only when a message is
        // given.
        ExchangeDialog().show(this) { code ->
            HttpUtils.exchangeSecret(
                this,
                code,
                { showExchangeDialog() },
                { msg -> msg?.let { ToastUtil.showCenter(this, it) } }
            )
        }
    }

    /**
     * --------------------
     * 显示 兑换后的弹窗
     * --------------------
     */
    fun showExchangeDialog() {
        ExchangeSuccessDialog().show(this, true, -1) {
            // The refresh waits two seconds on the main thread inside lifecycleScope, so it is
            // cancelled if the activity is destroyed first.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(2.seconds)
                VipApp.refreshCurrentUser(this@VipMainActivity)
            }
        }
    }

    private fun showPayChoiceDialog(data: AccountData, userVipData: UserVipData?) {
        val currentUid = SpUtils.get(this, "USERUID")
        // The card comes from the adapter's selected position, or index 0 when the adapter is
        // null; its price and days go to the dialog with the share-membership expiry time.
        val vipInfo = vipCardList[priceAdapter?.getSelectedPosition() ?: 0]
        PayDialog().show(
            this,
            userVipData?.memberExpirationTime,
            vipInfo.price,
            vipInfo.deadlineDay
        ) { payType ->
            showLoading("")
            // Registered before pay starts so the result is handled: it hides the loading view and
            // shows the result for the chosen account's uid.
            PayUtils.setOnSuccess { isSuccess ->
                dismissLoading()
                showPurchaseDialog(payType, isSuccess, data.uid)
            }
            // The description is name and label joined by an underscore and the price is sent as
            // its Double text, such as 68.0; the buyer uid comes from USERUID while the chosen
            // account and its uid are sent last.
            PayUtils.pay(
                this,
                payType,
                vipInfo.name,
                currentUid!!,
                vipInfo.id.toString(),
                vipInfo.name + "_" + vipInfo.label,
                vipInfo.price.toString(),
                data.account,
                data.uid
            )
        }
    }

    /**
     * --------------------
     * 显示 支付结果 弹窗
     * --------------------
     */
    fun showPurchaseDialog(
        payType: PayType,
        isSuccess: Boolean,
        payUid: String
    ) {
        // Compares the stored USERUID with the paid account's uid to tell the dialog whether the
        // purchase was for the current user.
        val isSelf = SpUtils.get(this, "USERUID") == payUid
        val cardInfo = vipCardList[priceAdapter?.getSelectedPosition() ?: 0]
        // The first callback refreshes the paid account's state, the second reruns fetchVipInfo
        // with the saved account so the pay flow starts again, and the trailing one refreshes only
        // after a successful payment.
        PayResultDialog().show(
            this,
            isSelf,
            DataUtils.isVipInitial(userVipData),
            cardInfo.price,
            isSuccess,
            payType,
            {
                refreshVipStatus(payUid)
            },
            {
                fetchVipInfo(accountData)
            }
        ) {
            // 更新状态
            if (isSuccess) {
                refreshVipStatus(payUid)
            }
        }
    }

    /**
     * 延时 2 秒后刷新会员状态
     */
    private fun refreshVipStatus(uid: String) {
        // Runs on the IO dispatcher within lifecycleScope, so the refresh is dropped if the
        // activity is destroyed within the two seconds.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(2.seconds)
            VipApp.refreshVip(this@VipMainActivity, uid)
        }
    }

    /**
     * --------------------
     * 弹窗取消确认
     * --------------------
     */
    class DialogDismissListener : DialogActionListener {
        /**
         * Cancel and confirm both just dismiss, so the no-device dialog has no further effect.
         */
        override fun onCancel(dialog: Dialog?) {
            dialog?.dismiss()
        }

        override fun onConfirm(dialog: Dialog?) {
            dialog?.dismiss()
        }

    }

    /**
     * --------------------
     * 活动
     * --------------------
     */
    private fun loadActivity() {
        // A null or empty activity id hides the card, as does a failed request; otherwise the
        // image path is appended to a fixed host and loaded into the banner.
        HttpUtils.queryShowActivity(this, { activityData ->
            if (activityData.id.isNullOrEmpty()) {
                activityCard?.visibility = View.GONE
            } else {
                activityCard?.visibility = View.VISIBLE
                val imgUrl =
                    "https://assets.vendor.example/${activityData.img}"
                activityImageView?.let {
                    GlideProvider.getRequestManager(this)?.load(imgUrl)?.into(it)
                }

                // The listener is reset on each load, so a tap always passes the latest activity
                // data's toString text to VipActionActivity.
                activityImageView?.setOnClickListener {
                    val bundle = Bundle().apply {
                        putString("ActivityData", activityData.toString())
                    }
                    ActivityNavigator.start(
                        this,
                        VipActionActivity::class.java,
                        bundle
                    )
                }
            }
        }, {
            activityCard?.visibility = View.GONE
        })
    }

    /**
     * --------------------
     * 点击事件 初始化
     * --------------------
     */
    private fun initClickListeners() {
        payOpenTextView?.setOnClickListener {
            onPayClick()
        }

        findViewById<LinearLayout>(R.id.helpLayout)?.setOnClickListener {
            // Help and payment-agreement pages open in WebActivity.
            WebActivity.start(this, "https://www.vendor.example/music-box-help.html")
        }

        closeView?.setOnClickListener {
            // Hides the expiring banner only until the next updateVipStatus call that rates the
            // expiry Nearly.
            payExpireLayout?.visibility = View.GONE
        }

        findViewById<TextView>(R.id.agreementText)?.setOnClickListener {
            WebActivity.start(this, "https://www.vendor.example/app-sleep/music-box-payment.html")
        }
    }

    fun fetchVipInfo(account: AccountData?) {
        // A null account ends here, so a result-dialog retry before any account was chosen does
        // nothing.
        account ?: return

        // The share-membership data loaded for the account's uid is passed to the pay-method
        // dialog along with the account.
        VipApp.loadShareVip(account.uid) {
            showPayChoiceDialog(account, it)
        }
    }
}
