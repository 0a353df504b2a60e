/*
 * Builds bottom-anchored dialogs, 90% of the screen wide, for choosing nursing staff, timed
 * actions, one of two or three options or a sensitivity level, and for deleting and sharing. Each
 * builder inflates a layout into a new Dialog with the base full style, sets window gravity and
 * width, binds texts and click handlers, and returns the dialog without showing it. Choices reach
 * the caller through the passed listener as a numeric code, an index, a list or a string. If the
 * dialog has no window, the builder returns early with only the content view set and no handlers
 * bound.
 */
package com.bridarex.baselib.util

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.bean.SensitivityBean

import adapter.NursingAdapter
import app.adapter3.SensitivityAdapter
import app.adapter3.ShareAdapter

import ui.common.SpacingItemDecoration

import listener.ConfirmListener
import listener.DeviceSelectListener
import listener.OnItemClickListener
import listener.ShareListener

/**
 * Holds no fields, so the shared instance from getInstance keeps nothing between calls; each
 * builder call makes an independent dialog.
 */
class DialogFactory {
    companion object {
        private val lazyInstance = lazy { create() }
        @JvmStatic
        fun getInstance(): DialogFactory =
            lazyInstance.value // 懒加载单例（使用 lazy 委托，线程安全）
        private fun create(): DialogFactory = DialogFactory() // 私有 create
    }

    // 选择护理人员界面
    fun createNursingDialog(
        context: Context,
        title: String?,
        mNursingList: List<DataBean>?,
        mNursingMap: Map<Int, Boolean>?,
        deviceSelectedListener: DeviceSelectListener?
    ): Dialog {
        val v: View
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        context.apply {
            val inflater = LayoutInflater.from(this)
            // Inflating against a throwaway FrameLayout with attachToRoot false lets the layout's
            // root params be resolved without attaching the view to any parent.
            v = inflater.inflate(R.layout.dialog_choice_nursing, FrameLayout(this), false)
            dialog.setContentView(v)
            // Touching outside does not close this dialog, unlike the other builders here, so ok
            // and cancel are the on-screen ways out.
            dialog.setCanceledOnTouchOutside(false)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            // Example: a 1080-pixel-wide screen gives a 972-pixel dialog width.
            wlp.width = (display * 0.9).toInt() //设置宽度
            // Writing the attributes back is what applies the new width to the window.
            window.attributes = wlp

            val recyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
            val dialogTitleTv = v.findViewById<TextView>(R.id.dialogTitleTv)
            val cancel = v.findViewById<TextView>(R.id.cancelTv)
            val ok = v.findViewById<TextView>(R.id.okTv)

            // Nursing entries are laid out three per row.
            val layoutManager = GridLayoutManager(this, 3)
            recyclerView.layoutManager = layoutManager

            // The title argument only decides whether the heading shows; the heading text itself
            // comes from two string resources, the first black at 15sp and the second gray at
            // 13sp.
            if (!TextUtils.isEmpty(title)) {
                dialogTitleTv.visibility = View.VISIBLE
                SpanUtils.with(dialogTitleTv)
                    .append(this.resources.getString(R.string.baby_info_chose_nursing_title01))
                    .setForegroundColor(this.resources.getColor(R.color.black, null))
                    .setFontSize(ScreenUtils.spToPx(this, 15f))
                    .append(this.resources.getString(R.string.baby_info_chose_nursing_title02))
                    .setForegroundColor(this.resources.getColor(R.color.basis_text_v2_gray, null))
                    .setFontSize(ScreenUtils.spToPx(this, 13f))
                    .create()

            } else {
                dialogTitleTv.visibility = View.GONE
            }

            // The adapter gets the list and the selection map; its getSelectedList result is what
            // ok hands to the listener.
            val mNursingAdapter = NursingAdapter(this, mNursingList, mNursingMap)
            recyclerView.adapter = mNursingAdapter
            // Ok reports before dismissing, so the listener receives a dialog that is still open;
            // the dialog closes even when no listener was passed.
            ok.setOnClickListener {
                if (deviceSelectedListener != null) {
                    deviceSelectedListener.onConfirm(
                        dialog,
                        mNursingAdapter.getSelectedList()
                    )
                }
                dialog.dismiss()
            }
            cancel.setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }
    }

    //设置界面 定时染回弹框
    fun createTimedChoiceDialog(
        mContext: Context,
        showTime: Boolean,
        seconds: Long,
        onItemClickListener: OnItemClickListener?
    ): Dialog {
        val view: View

        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        mContext.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.fm_setting_choice_dialog, FrameLayout(this), false)
            dialog.setContentView(view)
            // An outside touch closes this dialog and goes through the dismiss listener below,
            // which reports code 4.
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度

            val addDev: TextView = view.findViewById(R.id.add_to_device)
            val changeSong: TextView = view.findViewById(R.id.set_cry_music)
            val distanceTime: RelativeLayout = view.findViewById(R.id.rl_time)
            val remainTime: TextView = view.findViewById(R.id.time_close)
            val cancel: TextView = view.findViewById(R.id.cancel)
            window.attributes = wlp

            // timer and handled are captured by every click handler and by the dismiss listener;
            // handled records that a button already reported its code.
            var timer: CountDownTimer? = null
            var handled = false
            if (showTime) {
                // seconds is turned into milliseconds for the count, so 90 gives a 90,000 ms
                // countdown that rewrites remainTime about once a second; when showTime is false,
                // timer stays null and each later cancel call does nothing.
                timer = CountDownLabelTimer(remainTime, seconds, seconds * 1000)
                timer.start()
            }

            // The four handlers report codes 1 to 4 for the add-to-device row, the music row, the
            // time row and cancel; each sets handled before dismissing so the dismiss listener
            // does not report again.
            addDev.setOnClickListener { view ->
                handled = true
                onItemClickListener?.onItemClick(view, 1, null)
                dialog.dismiss()
                // Cancelling stops further ticks from writing into the label of the closed dialog.
                timer?.cancel()
            }

            changeSong.setOnClickListener { view ->
                handled = true
                onItemClickListener?.onItemClick(view, 2, null)
                dialog.dismiss()
                timer?.cancel()
            }

            distanceTime.setOnClickListener { view ->
                handled = true
                onItemClickListener?.onItemClick(view, 3, null)
                dialog.dismiss()
                timer?.cancel()
            }

            cancel.setOnClickListener { view ->
                handled = true
                onItemClickListener?.onItemClick(view, 4, null)
                dialog.dismiss()
                timer?.cancel()
            }
            // A close not caused by a button tap, such as a touch outside, reports code 4 with a
            // null view; a button tap has already reported its own code.
            dialog.setOnDismissListener {
                if (!handled) onItemClickListener?.onItemClick(null, 4, null)
                dialog.dismiss()
                // Cancelling here too means any close, by button or otherwise, stops the count.
                timer?.cancel()
            }
            return dialog
        }
    }

    //设置界面 二选一弹框
    fun createTwoItemDialog(
        mContext: Context,
        title: String?,
        firstItemText: String,
        secondItemText: String,
        firstItemTextInfo: String,
        secondItemTextInfo: String,
        state: String,    //默认选中
        onItemClickListener: OnItemClickListener?
    ): Dialog {
        val view: View

        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        mContext.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.simcam_setting_choice_dialog, FrameLayout(this), false)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度

            val dialogTitle = view.findViewById<TextView>(R.id.title)
            val first = view.findViewById<TextView>(R.id.first_item)
            val second = view.findViewById<TextView>(R.id.second_item)
            val firstItemInfo = view.findViewById<TextView>(R.id.first_item_text)
            val secondItemInfo = view.findViewById<TextView>(R.id.second_item_text)
            val firstItemCorrect = view.findViewById<ImageView>(R.id.first_item_image)
            val secondItemCorrect = view.findViewById<ImageView>(R.id.second_item_image)
            val firstLayout = view.findViewById<RelativeLayout>(R.id.first_item_layout)
            val secondLayout = view.findViewById<RelativeLayout>(R.id.second_item_layout)

            // A null title leaves the title view empty.
            dialogTitle.text = title
            first.text = firstItemText
            second.text = secondItemText
            // The check mark goes to the first item whose text contains state, checking the first
            // before the second; if neither contains it, no mark is set here.
            if (firstItemText.contains(state)) {
                firstItemCorrect.visibility = View.VISIBLE
            } else if (secondItemText.contains(state)) {
                secondItemCorrect.visibility = View.VISIBLE
            }
            // Both info lines appear only when both info strings are non-empty; if either is
            // empty, both keep the visibility from the layout.
            if (firstItemTextInfo.isNotEmpty() && secondItemTextInfo.isNotEmpty()) {
                firstItemInfo.visibility = View.VISIBLE
                secondItemInfo.visibility = View.VISIBLE
                firstItemInfo.text = firstItemTextInfo
                secondItemInfo.text = secondItemTextInfo
            }

            window.attributes = wlp

            // A row tap moves the mark, reports 1 or 2 with the tapped row as the view, and closes
            // the dialog at once.
            firstLayout.setOnClickListener { view ->
                firstItemCorrect.visibility = View.VISIBLE
                secondItemCorrect.visibility = View.INVISIBLE
                onItemClickListener?.onItemClick(view, 1, null)
                dialog.dismiss()
            }
            secondLayout.setOnClickListener { view ->
                firstItemCorrect.visibility = View.INVISIBLE
                secondItemCorrect.visibility = View.VISIBLE
                onItemClickListener?.onItemClick(view, 2, null)
                dialog.dismiss()
            }
            return dialog
        }
    }

    //设置界面 三选一弹框
    fun createThreeItemDialog(
        mContext: Context,
        title: String?,
        firstItemText: String,
        secondItemText: String,
        thirdItemText: String,
        firstItemTextInfo: String,
        secondInfo: String?,
        thirdInfo: String?,
        state: String,    //默认选中
        cancelBtnText: String,
        confirmBtnText: String,
        confirmClickListener: ConfirmListener?
    ): Dialog {
        val view: View
        // A single-element array lets the click lambdas write the chosen code; it stays 0 until a
        // row is tapped, even when state has put the mark on a row.
        val choiceId = intArrayOf(0)

        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        mContext.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.setting_choice_v2_dialog, FrameLayout(this), false)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度

            val dialogTitle = view.findViewById<TextView>(R.id.title)
            val first = view.findViewById<TextView>(R.id.first_item)
            val second = view.findViewById<TextView>(R.id.second_item)
            val third = view.findViewById<TextView>(R.id.third_item)
            val firstItemInfo = view.findViewById<TextView>(R.id.first_item_text)
            val secondItemInfo = view.findViewById<TextView>(R.id.second_item_text)
            val thirdItemInfo = view.findViewById<TextView>(R.id.third_item_text)
            val firstItemCorrect = view.findViewById<ImageView>(R.id.first_item_image)
            val secondItemCorrect = view.findViewById<ImageView>(R.id.second_item_image)
            val thirdItemCorrect = view.findViewById<ImageView>(R.id.third_item_image)
            val cancel = view.findViewById<TextView>(R.id.cancel)
            val confirm = view.findViewById<TextView>(R.id.confirm)
            val firstLayout = view.findViewById<RelativeLayout>(R.id.first_item_layout)
            val secondLayout = view.findViewById<RelativeLayout>(R.id.second_item_layout)
            val thirdLayout = view.findViewById<RelativeLayout>(R.id.third_item_layout)

            dialogTitle.text = title
            first.text = firstItemText
            second.text = secondItemText
            third.text = thirdItemText
            cancel.text = cancelBtnText
            confirm.text = confirmBtnText
            // An empty item text hides its whole row, so the same layout can offer two or three
            // options.
            if ("" == firstItemText) {
                firstLayout.visibility = View.GONE
            }
            if ("" == secondItemText) {
                secondLayout.visibility = View.GONE
            }
            if ("" == thirdItemText) {
                thirdLayout.visibility = View.GONE
            }
            // Only the first item, in first, second, third order, whose text contains state gets
            // the initial mark.
            if (firstItemText.contains(state)) {
                firstItemCorrect.visibility = View.VISIBLE
            } else if (secondItemText.contains(state)) {
                secondItemCorrect.visibility = View.VISIBLE
            } else if (thirdItemText.contains(state)) {
                thirdItemCorrect.visibility = View.VISIBLE
            }
            // Each info line appears on its own when its text is present; the second and third may
            // also be null.
            if (firstItemTextInfo.isNotEmpty()) {
                firstItemInfo.visibility = View.VISIBLE
                firstItemInfo.text = firstItemTextInfo
            }
            if (!secondInfo.isNullOrEmpty()) {
                secondItemInfo.visibility = View.VISIBLE
                secondItemInfo.text = secondInfo
            }
            if (!thirdInfo.isNullOrEmpty()) {
                thirdItemInfo.visibility = View.VISIBLE
                thirdItemInfo.text = thirdInfo
            }

            window.attributes = wlp

            // Row taps only move the mark and record 1, 2 or 3; nothing is reported until confirm.
            firstLayout.setOnClickListener {
                firstItemCorrect.visibility = View.VISIBLE
                secondItemCorrect.visibility = View.INVISIBLE
                thirdItemCorrect.visibility = View.INVISIBLE
                choiceId[0] = 1
            }
            secondLayout.setOnClickListener {
                firstItemCorrect.visibility = View.INVISIBLE
                secondItemCorrect.visibility = View.VISIBLE
                thirdItemCorrect.visibility = View.INVISIBLE
                choiceId[0] = 2
            }
            thirdLayout.setOnClickListener {
                firstItemCorrect.visibility = View.INVISIBLE
                secondItemCorrect.visibility = View.INVISIBLE
                thirdItemCorrect.visibility = View.VISIBLE
                choiceId[0] = 3
            }
            // Cancel closes without calling the listener.
            cancel.setOnClickListener { dialog.dismiss() }
            // Confirm passes choiceId, which is 0 if no row was tapped, and leaves the dialog
            // open, so closing it is up to the listener.
            confirm.setOnClickListener { confirmClickListener?.onConfirm(dialog, choiceId[0]) }
            return dialog
        }
    }

    //设置界面 指导性信息敏感度
    fun createSensitivityDialog(
        mContext: Context,
        title: String?,
        checkItems: List<SensitivityBean>,
        defaultStation: String?,    //默认选中
        cancelBtnText: String,
        confirmBtnText: String,
        confirmClickListener: ConfirmListener?
    ): Dialog {
        val view: View

        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        // Holds the selected position, first taken from defaultStation, then updated on taps and
        // read by confirm.
        val fastChoiceIndex = intArrayOf(0)
        mContext.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.setting_choice_list_dialog, FrameLayout(this), false)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度
            window.attributes = wlp

            val dialogTitle = view.findViewById<TextView>(R.id.title)
            val cancel = view.findViewById<TextView>(R.id.cancel)
            val confirm = view.findViewById<TextView>(R.id.confirm)
            dialogTitle.text = title
            cancel.text = cancelBtnText
            confirm.text = confirmBtnText
            val recyclerView = view.findViewById<RecyclerView>(R.id.itemsRecyclerView)
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = RecyclerView.VERTICAL
            // 找到选中index
            for (item in checkItems) {
                // Counting stops at the first item whose title equals defaultStation; titles low,
                // mid, high with "mid" give 1. If nothing matches, the index ends equal to
                // checkItems.size.
                if (item.title == defaultStation) {
                    break
                }
                fastChoiceIndex[0]++
            }
            // The adapter is built with the starting index, so its first mark matches what confirm
            // reports if nothing is tapped.
            val sensitivityAdapter = SensitivityAdapter(fastChoiceIndex[0], checkItems)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(
                SpacingItemDecoration(
                    0,
                    ScreenUtils.dpToPx(this, 12f)
                )
            )
            recyclerView.adapter = sensitivityAdapter

            // A tap updates both the adapter's selection and the stored position, keeping the
            // visible mark and the reported index in step.
            sensitivityAdapter.setOnItemClickListener { item, view, position ->
                sensitivityAdapter.setSelectedIndex(position)
                fastChoiceIndex[0] = position
            }
            cancel.setOnClickListener { dialog.dismiss() }
            // Confirm reports the current position and does not close the dialog; cancel closes it
            // without reporting.
            confirm.setOnClickListener { confirmClickListener?.onConfirm(dialog, fastChoiceIndex[0]) }
            return dialog
        }
    }

    //删除对话选择框
    fun createDeleteDialog(
        mContext: Context, onItemClickListener: OnItemClickListener?
    ): Dialog {
        val view: View

        val dialog = Dialog(mContext, R.style.BaseDialogFullStyle)
        mContext.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.video_delete_dialog, FrameLayout(this), false)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度
            // 删除录像视频
            val delete = view.findViewById<TextView>(R.id.delete)
            val cancel = view.findViewById<TextView>(R.id.cancel)
            window.attributes = wlp
            // Delete reports code 0 with the tapped view and then closes; cancel and an outside
            // touch close without calling the listener.
            delete.setOnClickListener { view ->
                onItemClickListener?.onItemClick(view, 0, null)
                dialog.dismiss()
            }
            cancel.setOnClickListener { dialog.dismiss() }
            dialog.setOnDismissListener { dialog.dismiss() }
            return dialog
        }
    }

    /**
     * 分享
     */
    fun createShareDialog(
        context: Context, mList: List<String>, shareListener: ShareListener?
    ): Dialog {
        val view: View

        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        context.apply {
            val inflater = LayoutInflater.from(this)
            view = inflater.inflate(R.layout.dialog_choice_share, FrameLayout(this), false)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window ?: return dialog
            val wlp = window.attributes
            val display = ScreenUtils.getScreenWidth(this)
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            wlp.width = (display * 0.9).toInt() //设置宽度
            window.attributes = wlp

            val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
            val cancel = view.findViewById<TextView>(R.id.cancel)

            // 列数限制在 1 到 4 之间
            val spanCount = mList.size.coerceAtMost(4).coerceAtLeast(1)
            val layoutManager = GridLayoutManager(this, spanCount)

            recyclerView.layoutManager = layoutManager
            // Each grid cell shows one entry from mList in list order.
            val shareAdapter = ShareAdapter(this, mList)
            recyclerView.adapter = shareAdapter
            // The listener receives the mList string at the tapped position, then the dialog
            // closes; cancel closes without reporting.
            shareAdapter.setCommonOnItemClickListener { view, position, item ->
                shareListener?.onShareSelected(mList[position])
                dialog.dismiss()
            }
            cancel.setOnClickListener { dialog.dismiss() }
            return dialog
        }
    }
}
