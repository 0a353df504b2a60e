/*
 * Shows a dialog that either lets the user pick one of the babies in dataBean to link to a newly
 * bound device, or, when there are none, asks the user to add baby info. onCreateDialog picks
 * texts and layout height from dialogType and from whether the baby list is empty, may append a
 * placeholder entry, and wires the adapter and button clicks. A tap on the last list entry reports
 * onConfirm with the add-baby text, while other taps record selectedIndex for onConfirmClick.
 * onConfirmClick merges device ids, posts the update through updateBabyInfo and then reports
 * onConfirm. mContext must be set, by the three-argument constructor or onAttach, before
 * onCreateDialog and onStart run, since both dereference it.
 */
package com.bridarex.device.dialog

import com.blankj.utilcode.util.StringUtils

import com.bridarex.baselib.util.ScreenUtils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.CheckNewDeviceBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.device.R
import com.bridarex.device.adapter.BabyInfoAdapter
import app.config.ServerConfig
import app.reminder.KeyValueSlot
import org.greenrobot.eventbus.EventBus
import okhttp3.Call
import java.io.IOException

/**
 * 绑定宝宝信息弹窗
 */
@SuppressLint("SetTextI18n")
class AddBabyInfoDialog : DialogFragment {

    /**
     * Set by the three-argument constructor; onAttach fills it only when it is still null, so a
     * context passed in explicitly is kept.
     */
    private var mContext: Context? = null
    /**
     * Only 5 and 22 load texts; any other value leaves noAssociationContent and chooseDeviceText
     * null, so the linked-baby branch shows null texts.
     */
    private var dialogType: Int = 0
    private var listener: AddBabyInfoListener? = null
    /**
     * Index into dataBean.babyInfoList read by onConfirmClick; it starts at 0 to match the
     * adapter's initial setSelectedPosition(0).
     */
    private var selectedIndex: Int = 0
    private var chooseDeviceText: String? = null
    /**
     * Public and shared with BabyInfoAdapter; onCreateDialog may append an entry to its
     * babyInfoList in place.
     */
    var dataBean: CheckNewDeviceBean.DataBean? = null
    private var noAssociationContent: String? = null

    interface AddBabyInfoListener {
        fun onConfirm(dialog: DialogFragment, text: String)
        fun onCancel(dialog: DialogFragment)
    }

    constructor(context: Context, type: Int, dataBean: CheckNewDeviceBean.DataBean?) {
        mContext = context
        dialogType = type
        this.dataBean = dataBean;
    }

    /**
     * With this constructor dialogType stays 0 and dataBean stays null, so onCreateDialog always
     * takes the add-info branch.
     */
    constructor()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mContext == null) mContext = context
    }

    fun setListener(listener: AddBabyInfoListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_fragment_add_baby_info, null)
        builder.setView(view)
        val tvChoiceTips = view.findViewById<TextView>(R.id.tv_choice_tips)
        val tvAddBabyInfo = view.findViewById<TextView>(R.id.addBabyInTv)
        val cancel = view.findViewById<AppCompatImageView>(R.id.addInfoCancel)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val recycleViewLayout = view.findViewById<LinearLayout>(R.id.recycleViewLayout)
        val contentLayout = view.findViewById<RelativeLayout>(R.id.contentLayout)
        val addInfoContextTitle = view.findViewById<TextView>(R.id.addInfoContextTitle)
        val addInfoContextTv = view.findViewById<TextView>(R.id.addInfoContextTv)
        // Lays the baby entries out horizontally.
        recyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        (recyclerView.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false
        // These params are changed in each branch below and assigned back to contentLayout after
        // the if/else.
        val params = contentLayout.layoutParams
        var bindBabyInfoTitle = ""
        var confirmAddBabyInfoBtnText = ""
        // 5: 宝宝设备, 22: 座椅设备
        if (dialogType == 5) {
            noAssociationContent = mContext!!.getResources().getString(R.string.baby_no_association_content)
            chooseDeviceText =  mContext!!.getResources().getString(R.string.chose_baby_device)
        }else if (dialogType == 22) {
            noAssociationContent =  mContext!!.getResources().getString(R.string.chair_no_association_content)
            chooseDeviceText =  mContext!!.getResources().getString(R.string.chose_chair_device)
        }
        //如果宝宝信息不为空，那么新绑定的设备和宝宝信息关联
        if (dataBean != null && dataBean!!.babyInfoList .isNotEmpty()) {
            bindBabyInfoTitle = mContext!!.getResources().getString(R.string.associated_baby_info_title)
            confirmAddBabyInfoBtnText = mContext!!.getResources().getString(R.string.confirm_add_baby_info_btn_text)
            // Placeholder with empty strings and sex 0; it becomes the last entry, which the click
            // handler treats as the add-baby entry.
            val noInfoAdd=CheckNewDeviceBean.DataBean.BabyInfoListBean()
            noInfoAdd.babyGenderName=""
            noInfoAdd.dateBirth=""
            noInfoAdd.deviceId=""
            noInfoAdd.userId=""
            noInfoAdd.sex=0

            // 没有性别为0的宝宝时，在末尾追加一个空的宝宝信息项
            var b=true
            for (item in dataBean!!.babyInfoList) {
                if (item.sex==0){
                    b=false
                }
            }
            // A sex-0 entry counts as an existing placeholder, so calling onCreateDialog again
            // does not append a second one. Example: babies with sex 1 and 2 give a list of size
            // 3, and index 2 is the add entry.
            if (b){
                dataBean!!.babyInfoList.add(noInfoAdd)
            }
            recycleViewLayout.visibility=View.VISIBLE
            // 310dp leaves room for the baby list; the no-baby layout below uses 210dp.
            params.height = ScreenUtils.dpToPx(mContext!!, 310f)
            addInfoContextTitle.text = bindBabyInfoTitle
            addInfoContextTv.text = noAssociationContent
            tvChoiceTips.text = chooseDeviceText
            tvAddBabyInfo.text = confirmAddBabyInfoBtnText
        } else {
            bindBabyInfoTitle =  mContext!!.getResources().getString(R.string.add_baby_info_title)
            noAssociationContent =  mContext!!.getResources().getString(R.string.add_baby_info_content)
            confirmAddBabyInfoBtnText = mContext!!.getResources().getString(R.string.add_baby_info)
            recycleViewLayout.visibility = View.GONE
            tvChoiceTips.visibility = View.GONE
            params.height = ScreenUtils.dpToPx(mContext!!, 210f)
            addInfoContextTitle.text = bindBabyInfoTitle
            addInfoContextTv.text = noAssociationContent
            tvAddBabyInfo.text = confirmAddBabyInfoBtnText
        }
        contentLayout.layoutParams = params
        // The adapter gets dataBean even when it is null, in which case the hidden list has
        // nothing to show.
        val babyInfoAdapter = BabyInfoAdapter( mContext!!,dataBean)
        recyclerView.adapter = babyInfoAdapter
        val list = dataBean?.babyInfoList

        if (list != null && list.isNotEmpty()) {
            // Preselects the first entry so the highlight matches the initial selectedIndex of 0.
            babyInfoAdapter.setSelectedPosition(0)

        }
        (recyclerView.itemAnimator as DefaultItemAnimator?)?.supportsChangeAnimations = false

        cancel.setOnClickListener {onCancelClick(it) }
        // The callback receives the tapped position; the confirm button is enabled only when a
        // newly bound device is present.
        babyInfoAdapter.setOnItemClickListener {
            val enabled = dataBean?.newBindDevice != null
            tvAddBabyInfo.isEnabled = enabled
            tvAddBabyInfo.isClickable = enabled
            tvAddBabyInfo.isFocusable = enabled
            tvAddBabyInfo.alpha = if (enabled) 1f else 0.5f
            // selectedIndex is updated only when a baby entry is selected, not when the "add"
            // entry is tapped.
            val data = dataBean
            // The last position counts as the add entry whatever it holds, so it triggers
            // onConfirm without changing selectedIndex.
            if (data != null && it == data.babyInfoList.size - 1) {
                //去添加宝宝信息
                listener?.onConfirm(this,mContext!!.getResources().getString(R.string.add_baby_info)  )
            } else {
                selectedIndex = it
                babyInfoAdapter.setSelectedPosition(it)
            }
        }
        tvAddBabyInfo.setOnClickListener {onConfirmClick(tvAddBabyInfo, it) }
        // builder.show() displays the AlertDialog and returns it as this fragment's dialog.
        return builder.show()
    }

    /**
     * Sends the update only when dataBean, a non-empty baby list and newBindDevice are all
     * present. The listener's onConfirm is called afterwards in every case, with the button text
     * trimmed of spaces and control characters.
     */
    fun onConfirmClick(tvAddBabyInfo:TextView, view: View) {
        dataBean?.let { data ->
            val device = data.newBindDevice
            if (data.babyInfoList != null && data.babyInfoList.isNotEmpty() && device != null) {
                val babyInfo = data.babyInfoList[selectedIndex]
                val bd = babyInfo.dateBirth
                val bid = babyInfo.id
                val bn = babyInfo.nickname
                val bs = babyInfo.sex
                val bgn = babyInfo.babyGenderName
                var deviceId = device.deviceId
                val img = babyInfo.img ?: ""

                // Appends the new device to the baby's existing ids, e.g. "A1" plus "B2" gives
                // "A1,B2"; an empty or null existing id keeps just the new one.
                if (babyInfo.deviceId != null && babyInfo.deviceId.isNotEmpty()) {
                    deviceId = babyInfo.deviceId + "," + deviceId
                }
                // Each argument marked !! must be non-null on the selected entry, or this call
                // throws before the request is sent.
                updateBabyInfo(bd!!, bn!!, bs, deviceId!!, bid!!, img, bgn!!)
                dismiss()
            }
        }
        listener?.onConfirm(this,  tvAddBabyInfo.text.toString().trim { it <= ' ' } )
    }

    fun onCancelClick(view: View) {
        listener?.onCancel(this)
    }

    /**
     * Sets DialogFragment's private dismissed and shown flags by reflection, then adds this
     * fragment in a transaction. A reflection failure is caught and discarded and the transaction
     * still runs; a null manager adds nothing.
     */
    fun show2(manager: FragmentManager?, tag: String?) {
        try {
            // 设置dismissed为false
            val dismissedField = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissedField.setAccessible(true)
            dismissedField.set(this, false)
        } catch (e: Exception) {
            val message = "dismissed出现异常" + e.message
        }
        try {
            // 设置shown为true
            val shownField = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shownField.setAccessible(true)
            shownField.set(this, true)
        } catch (e: Exception) {
            val message = "shown出现异常" + e.message
        }
        val ft: FragmentTransaction? = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commit()
    }

    /**
     * 更新宝宝信息
     */
    fun updateBabyInfo(
        dateBirth: String,
        nickname: String,
        sex: Int,
        deviceId: String,
        id: String,
        img: String,
        babyGenderName: String
    ) {
        // Posts asynchronously; the JsonCallback methods below run when the response arrives,
        // which may be after the dialog was dismissed in onConfirmClick.
        val url = ServerConfig.getServerPath("bind/baby/info/update", 0)
        // The request includes the user id stored under "USERUID" in SpUtils.
        val params = RequestParamBuilder.buildBabyInfoParams(
            dateBirth, nickname, sex,
            SpUtils.getString(mContext, "USERUID"), deviceId, id, img, babyGenderName
        )
        val map = UrlParamUtil.toDataMap(params)
        OkHttp3Utils.getInstance().postAsync(url, map, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                dismiss()
            }

            override fun onSuccess(t: BaseBean) {
                // A result of 500713 sends the user to login, 1 shows a success toast and posts a
                // refresh event, and any other value shows an error-code toast.
                if (500713 == t.is_success) {
                    Router.jumpToLogin(Utils.getApp().getApplicationContext(), true, true)
                } else if (t.is_success == 1) {
                    ToastUtil.showCenter(
                        Utils.getApp().getApplicationContext(), StringUtils.getString(
                            R.string.simcam_add_face_success
                        )
                    )
                    // Subscribers to KeyValueSlot events receive the "NeedRefresh" key with a null
                    // value.
                    EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
                } else {
                    ToastUtil.showErrorCode(Utils.getApp().getApplicationContext(), t.is_success)
                }
            }
        })
    }

    /**
     * 设置窗口透明背景、居中及宽高
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val lp = window.attributes
                lp.gravity = Gravity.CENTER
                // Both sizes derive from screen width: with a 1080 px width, the window is 1026 px
                // wide and 1296 px high.
                val widths = (ScreenUtils.getScreenWidth(mContext) * 0.95).toInt()
                val heights = (ScreenUtils.getScreenWidth(mContext) * 1.2).toInt()
                lp.width = widths
                lp.height = heights
                window.attributes = lp
            }
        }
    }
}
