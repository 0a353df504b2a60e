/*
 * Shows a dialog that pages sideways through a baby's height or weight records, one card per
 * record, with a row of dots under the cards and a row of baby avatars inside each card. Callers
 * set it up with withData and setListener, then call show. While the dialog is open,
 * updateRecords, updateBabyList and updateLastValue refresh the existing adapters. measureType 0
 * selects the height fields (hid, babyHeight) and any other value selects the weight fields. The
 * touching flag and pointIndex are shared by all three lists: a swipe moves pointIndex by one
 * record, and touching stops the outer lists from scrolling while the avatar row is being dragged.
 */
package com.bridarex.height_weight.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.GlideProvider
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.height_weight.R
import com.bridarex.height_weight.bean.RecordsBean
import growth.GrowthStandardUtil
import ui.common.SpacingItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Holds the dialog and its adapters between calls; the constructor's activity is used for
 * resources and sizes, while show takes its own activity for the Dialog itself.
 */
class BabyHeightWithWeightDialog(private val activity: Activity) {
    private var dialog: Dialog? = null
    /**
     * Shared by every avatar adapter; its last entry is always drawn as the add entry, not as a
     * baby.
     */
    private val babyList = ArrayList<BabyInfoListRes.BabyInfoListResDetail>()
    /**
     * Position of the selected baby in babyList; each card reads dateBirth and sex from it, so it
     * must stay in range.
     */
    private var babyIndex = 0
    private var measureType = 0
    private var cancelable = false
    private var listener: RecordListener? = null
    /**
     * The same list is given to both the dot adapter and the record adapter when show builds them.
     */
    private var records: List<RecordsBean.DataBean>? = null
    /**
     * Index of the record page shown now; it picks the highlighted dot and is kept between 0 and
     * records.size - 1 whenever records are present.
     */
    private var pointIndex = 0
    /**
     * True while a gesture is under way in an avatar row; the outer lists stop scrolling and swipe
     * paging is skipped until it clears.
     */
    var touching = false
    private var touchStartX = 0f
    private val width: Int = ScreenUtils.getScreenWidth(activity)
    /**
     * Fixed at construction as three quarters of the screen height, for example 1600 px gives
     * 1200; show applies it to the window.
     */
    private val height: Int = (ScreenUtils.getScreenHeight(activity) * 0.75).toInt()
    private var recordAdapter: BabyRecordAdapter? = null
    private var pointAdapter: BabyPointAdapter? = null
    private var pointRecyclerView: RecyclerView? = null
    private val gravity = Gravity.CENTER

    /**
     * Every callback receives the current dialog, which is null once dismiss has run.
     */
    interface RecordListener {
        fun onAddRecord(dialog: Dialog?)

        fun onRecordCancel(dialog: Dialog?, index: Int, id: String?)

        fun onRecordEdit(dialog: Dialog?, index: Int, id: String?, weight: String?)

        /**
         * id is the hid or wid of the card, index is the card position and babyIndex is the tapped
         * avatar position.
         */
        fun onRecordSelect(dialog: Dialog?, id: String?, index: Int, babyIndex: Int)
    }

    /**
     * Draws the page dots; only the dot at pointIndex gets the highlighted shape.
     */
    inner class BabyPointAdapter(
        records: List<RecordsBean.DataBean>?
    ) : BaseQuickAdapter<RecordsBean.DataBean, BaseViewHolder>(
            R.layout.dialog_point_baby_height_weight, records
        ) {
        override fun convert(baseViewHolder: BaseViewHolder, record: RecordsBean.DataBean?) {
            val pointIv = baseViewHolder.itemView.findViewById<ImageView>(R.id.pointIv)
            // pointIndex is read only at bind time, so the swipe handler calls
            // notifyDataSetChanged after changing it.
            if (pointIndex == baseViewHolder.layoutPosition) {
                pointIv.background = this@BabyHeightWithWeightDialog.activity.resources.getDrawableForDensity(
                    R.drawable.shape_point_weight_height, Bitmap.DENSITY_NONE, null
                )
            } else {
                pointIv.background = this@BabyHeightWithWeightDialog.activity.resources.getDrawableForDensity(
                    R.drawable.head_bg_shape, Bitmap.DENSITY_NONE, null
                )
            }
        }
    }

    inner class BabyRecordAdapter(
        records: List<RecordsBean.DataBean>?
    ) : BaseQuickAdapter<RecordsBean.DataBean, BaseViewHolder>(
            R.layout.dialog_baby_record_height_weight, records
        ) {
        /**
         * Set only through setLastCheck; lastCheckValue is shown on every card, not just the card
         * at lastCheckPosition.
         */
        private var lastCheckPosition = 0
        private var lastCheckValue: String? = null

        // Holds the outer record paging still while the baby list inside a record is being touched
        private inner class BabyRecordTouchListener(private val owner: BabyHeightWithWeightDialog) :
            RecyclerView.OnItemTouchListener {
            override fun onRequestDisallowInterceptTouchEvent(z: Boolean) {
            }

            override fun onInterceptTouchEvent(rv: RecyclerView, motionEvent: MotionEvent): Boolean {
                // Any action other than ACTION_UP keeps touching true; returning false lets the
                // avatar row go on handling the event.
                owner.touching = motionEvent.action != MotionEvent.ACTION_UP
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, motionEvent: MotionEvent) {
            }
        }

        /**
         * Redraws every card so the new value reaches each one.
         */
        fun setLastCheck(checkPosition: Int, checkValue: String?) {
            this.lastCheckPosition = checkPosition
            this.lastCheckValue = checkValue
            notifyDataSetChanged()
        }

        override fun convert(baseViewHolder: BaseViewHolder, record: RecordsBean.DataBean) {
            val babyRecyclerView: RecyclerView = baseViewHolder.itemView.findViewById(R.id.babyRecyclerView)
            val ivCancel = baseViewHolder.itemView.findViewById<ImageView>(R.id.iv_cancel)
            val tvHeightDay = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_height_day)
            val tvHeight = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_height)
            val tvHeightLast = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_height_last)
            val tv_check_cancel = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_check_cancel)
            val tv_sure_record = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_sure_record)
            val owner = this@BabyHeightWithWeightDialog
            // A new avatar adapter is built on every bind, over the shared babyList, so it always
            // sees the list's current contents.
            val babyHeadAdapter = BabyHeadAdapter(owner.babyList)
            val space = SpacingItemDecoration(ScreenUtils.dpToPx(owner.activity, 20.0f), 0)
            val dateBirth = owner.babyList[owner.babyIndex].dateBirth
            val sex = babyList[babyIndex].sex
            // A tap on the last avatar asks the caller to add a baby; a tap on any other avatar
            // reports the card's record id, the card position and the avatar position.
            babyHeadAdapter.setOnItemClickListener { babyChooseAdapter, _, position ->
                if (position == owner.babyList.size - 1) {
                    if (owner.listener != null) {
                        owner.listener!!.onAddRecord(owner.dialog)
                    }
                    return@setOnItemClickListener
                }
                if (owner.listener != null) {
                    listener!!.onRecordSelect(
                        owner.dialog,
                        if (owner.measureType == 0) record.hid else record.wid,
                        baseViewHolder.layoutPosition,
                        position
                    )
                }
            }
            babyHeadAdapter.setSelectedPosition(owner.babyIndex)
            // Cards are recycled, so without this check each rebind would add another spacing
            // decoration to the same view.
            if (babyRecyclerView.itemDecorationCount == 0) {
                babyRecyclerView.addItemDecoration(space)
            }
            // Turning off change animations keeps notifyItemChanged from cross-fading the avatar
            // views.
            val animator = babyRecyclerView.itemAnimator
            if (animator != null) {
                (animator as SimpleItemAnimator).supportsChangeAnimations = false
            }
            // This is the reverse of the outer lists: the avatar row scrolls only while touching
            // is true.
            val layoutManager = object : LinearLayoutManager(owner.activity, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return owner.touching
                }
            }
            // The tag marks a recycled view that already has the touch listener, so no second copy
            // is added.
            if (babyRecyclerView.getTag(R.id.babyRecyclerView) == null) {
                babyRecyclerView.addOnItemTouchListener(BabyRecordTouchListener(owner))
                babyRecyclerView.setTag(R.id.babyRecyclerView, true)
            }
            babyRecyclerView.layoutManager = layoutManager
            babyRecyclerView.adapter = babyHeadAdapter
            babyRecyclerView.smoothScrollToPosition(owner.babyIndex)
            // uploadTime must match yyyy-MM-dd HH:mm:ss. If the formatted date is empty, the
            // header text is left unchanged.
            val uploadTime =
                DateTimeHelper.formatMonthDay(DateTimeHelper.parseDate(record.uploadTime, "yyyy-MM-dd HH:mm:ss"))
            if (!TextUtils.isEmpty(uploadTime)) {
                // Example: the third card shows the date, the height or weight suffix, then "·3",
                // because the position starts at 0.
                tvHeightDay.text =
                    "$uploadTime ${
                        StringUtils.getString(if (owner.measureType == 0) R.string.height_end else R.string.weight_end)
                    }·${baseViewHolder.layoutPosition + 1}"
            }
            tvHeight.text = "${
                if (owner.measureType == 0) record.babyHeight else record.babyWeight
            } ${
                StringUtils.getString(if (owner.measureType == 0) R.string.height_end1 else R.string.weight_end1)
            }"
            ivCancel.setOnClickListener {
                if (owner.listener != null) {
                    owner.listener!!.onRecordCancel(
                        owner.dialog,
                        baseViewHolder.layoutPosition,
                        if (owner.measureType == 0) record.hid else record.wid
                    )
                }
            }
            // The edit callback gets the current height or weight as a string, along with the
            // record id and the card position.
            tv_sure_record.setOnClickListener {
                if (owner.listener != null) {
                    owner.listener!!.onRecordEdit(
                        owner.dialog,
                        baseViewHolder.layoutPosition,
                        if (owner.measureType == 0) record.hid else record.wid,
                        if (owner.measureType == 0) record.babyHeight.toString() else record.babyWeight.toString()
                    )
                }
            }
            // Behaves like ivCancel and reports the same position and id.
            tv_check_cancel.setOnClickListener {
                if (owner.listener != null) {
                    owner.listener!!.onRecordCancel(
                        owner.dialog,
                        baseViewHolder.layoutPosition,
                        if (owner.measureType == 0) record.hid else record.wid
                    )
                }
            }
            try {
                if (lastCheckValue!!.toDouble() > 0.0) {
                    tvHeightLast.text = "${StringUtils.getString(R.string.last_check)}" +
                            "$lastCheckValue${
                                StringUtils.getString(if (owner.measureType == 0) R.string.height_end1 else R.string.weight_end1)
                            } | ${StringUtils.getString(R.string.rang)}${
                                GrowthStandardUtil.getRangeText(owner.measureType, sex, dateBirth!!)
                            }"
                    // Ends convert early so the "--" text below does not overwrite the value just
                    // set.
                    return
                }
                tvHeightLast.text =
                    "${StringUtils.getString(R.string.last_check)}--" +
                            " | ${StringUtils.getString(R.string.rang)}${
                                GrowthStandardUtil.getRangeText(owner.measureType, sex, dateBirth!!)
                            }"
            } catch (unused: Exception) {
                tvHeightLast.text = "${StringUtils.getString(R.string.last_check)}--" +
                        " | ${StringUtils.getString(R.string.rang)}${
                            GrowthStandardUtil.getRangeText(owner.measureType, sex, dateBirth!!)
                        }"
            }
        }
    }

    /**
     * Draws the avatar row; the selected baby gets the arrow, the check view and a highlight
     * colour.
     */
    inner class BabyHeadAdapter(list: List<BabyInfoListRes.BabyInfoListResDetail>?) :
        BaseQuickAdapter<BabyInfoListRes.BabyInfoListResDetail, BaseViewHolder>(
            R.layout.dialog_adapter_baby_height_weight, list
        ) {
        override fun convert(baseViewHolder: BaseViewHolder, babyInfoListRes: BabyInfoListRes.BabyInfoListResDetail) {
            val circleImageView = baseViewHolder.itemView.findViewById<CircleImageView>(R.id.babyHeadIv)
            val textView = baseViewHolder.itemView.findViewById<TextView>(R.id.babyName)
            val imageView = baseViewHolder.itemView.findViewById<ImageView>(R.id.babyChoiceArrow)
            val babyCheckView = baseViewHolder.itemView.findViewById<View>(R.id.babyCheck)
            textView.isSelected = true
            // The last item is the "add baby" entry
            if (baseViewHolder.layoutPosition == babyList.size - 1) {
                imageView.visibility = View.INVISIBLE
                textView.visibility = View.INVISIBLE
                babyCheckView.visibility = View.INVISIBLE
                val glideProvider = GlideProvider.getRequestManager(mContext)
                glideProvider?.load(R.drawable.dialog_add_baby)?.into(circleImageView)
                return
            }
            textView.visibility = View.VISIBLE
            if (baseViewHolder.layoutPosition == babyIndex) {
                imageView.visibility = View.VISIBLE
                babyCheckView.visibility = View.VISIBLE
                textView.setTextColor(mContext.resources.getColor(R.color.growth_bg4_color, null))
            } else {
                imageView.visibility = View.INVISIBLE
                babyCheckView.visibility = View.INVISIBLE
                textView.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
            }
            textView.text = babyInfoListRes.nickname
            // An image key is turned into a presigned URL and loaded with the default head as
            // placeholder and error image; without an image, sex 1 gets the boy picture and any
            // other value the girl picture.
            if (!TextUtils.isEmpty(babyInfoListRes.img)) {
                OssUtils.getPresignedUrl(
                    babyInfoListRes.img
                ).let { ossResp: String? ->
                    GlideProvider.getRequestManager(mContext)
                            ?.load(ossResp)
                            ?.placeholder(R.drawable.default_head)
                            ?.error(R.drawable.default_head)?.into(circleImageView)
                }
            } else {
                val glideProvider = GlideProvider.getRequestManager(mContext)
                glideProvider?.load(
                    if (babyInfoListRes.sex == 1) R.drawable.hei_wei_baby_boy else R.drawable.hei_wei_baby_girl
                )?.into(circleImageView)
            }
        }

        /**
         * Only rebinds the item at that position; convert reads the dialog's babyIndex, not this
         * argument.
         */
        fun setSelectedPosition(babyIndex: Int) {
            this.notifyItemChanged(babyIndex)
        }
    }

    /**
     * Example: with pointIndex 4 and three new records, pointIndex becomes 2. An empty list sets
     * it to -1, so no dot is highlighted. With fewer than two records the dot row is hidden.
     */
    fun updateRecords(dataBeans: List<RecordsBean.DataBean>) {
        this.records = dataBeans
        if (pointIndex > dataBeans.size - 1) {
            pointIndex = dataBeans.size - 1
        }
        pointRecyclerView?.visibility = if (dataBeans.size < 2) View.GONE else View.VISIBLE
        pointAdapter?.setNewData(dataBeans)
        recordAdapter?.setNewData(dataBeans)
    }

    /**
     * Changes the selected baby first, so the redraw that setLastCheck triggers uses the new
     * babyIndex.
     */
    fun updateLastValue(checkPosition: Int, index: Int, checkValue: String?) {
        this.babyIndex = index
        recordAdapter?.setLastCheck(checkPosition, checkValue)
    }

    /**
     * Clearing the reference makes the next show build a fresh dialog. The dismiss listener calls
     * this again, but then the dialog is no longer showing, so only the reference is cleared.
     */
    fun dismiss() {
        val dialog = dialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
            dialog.cancel()
        }
        this.dialog = null
    }

    val isShowing: Boolean
        get() {
            val dialog = dialog
            return dialog != null && dialog.isShowing
        }

    /**
     * When the new list is longer, the selection moves forward by one. Example: three entries with
     * babyIndex 1 become four entries with babyIndex 2. The cards are then redrawn, and each one
     * builds an avatar adapter over the new list.
     */
    fun updateBabyList(babyInfoListResList: List<BabyInfoListRes.BabyInfoListResDetail>) {
        if (babyInfoListResList.size > this.babyList.size) {
            babyIndex++
        }
        this.babyList.clear()
        this.babyList.addAll(babyInfoListResList)
        recordAdapter?.notifyDataSetChanged()
    }

    /**
     * Only stores the values and refreshes no adapter, so it is meant to be called before show.
     */
    fun withData(
        babyInfoListResList: List<BabyInfoListRes.BabyInfoListResDetail>,
        type: Int,
        index: Int,
        records: List<RecordsBean.DataBean>?
    ): BabyHeightWithWeightDialog {
        this.babyList.clear()
        this.babyList.addAll(babyInfoListResList)
        this.measureType = type
        babyIndex = index
        this.records = records
        return this
    }

    fun setListener(listener: RecordListener?): BabyHeightWithWeightDialog {
        this.listener = listener
        return this
    }

    @SuppressLint("InflateParams", "ClickableViewAccessibility")
    fun show(activity: FragmentActivity) {
        val currentDialog = dialog
        if (currentDialog == null || !currentDialog.isShowing) {
            dialog = Dialog(activity, R.style.BaseDialogFullStyle)
            val baseViewHolder = LayoutInflater.from(activity)
            val rt = baseViewHolder.inflate(R.layout.dialog_baby_height_weight, null)
            dialog!!.setContentView(rt)
            val window = dialog!!.window
            // The window is sized to the full screen width and the stored height and placed at the
            // centre.
            val attributes = window!!.attributes
            window.setGravity(gravity)
            attributes.width = width
            attributes.height = height
            window.attributes = attributes
            // When cancelable is false, neither an outside touch nor the back key closes the
            // dialog.
            if (cancelable) {
                dialog!!.setCanceledOnTouchOutside(true)
            } else {
                dialog!!.setCanceledOnTouchOutside(false)
                dialog!!.setCancelable(false)
            }
            pointRecyclerView = rt.findViewById(R.id.pointRecyclerView)
            // The dots stop scrolling while an avatar row is being touched.
            val pointLayoutManager = object : LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return !touching
                }
            }
            pointRecyclerView?.layoutManager = pointLayoutManager
            pointRecyclerView?.addItemDecoration(
                SpacingItemDecoration(
                    ScreenUtils.dpToPx(activity, 5.0f), 0, true
                )
            )
            pointAdapter = BabyPointAdapter(records)
            pointRecyclerView?.adapter = pointAdapter
            // records must be non-null here, so withData has to supply a list before show.
            pointRecyclerView?.visibility = if (records!!.size < 2) View.GONE else View.VISIBLE
            val recyclerView = rt.findViewById<RecyclerView>(R.id.babyRecordRecyclerView)
            recyclerView.layoutManager = object : LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean {
                    return !touching
                }
            }
            // Cards are spaced by 15% of the screen width, for example 162 px on a 1080 px screen.
            recyclerView.addItemDecoration(
                SpacingItemDecoration(
                    ((ScreenUtils.getScreenWidth(activity) * 0.15).toInt()), 0, true
                )
            )
            val animator = recyclerView.itemAnimator
            if (animator != null) {
                (animator as SimpleItemAnimator).supportsChangeAnimations = false
            }
            recordAdapter = BabyRecordAdapter(records)
            recyclerView.adapter = recordAdapter
            // Paging follows the swipe direction rather than the scroll distance. Only DOWN and UP
            // are read, so any non-zero horizontal displacement moves exactly one record.
            recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onRequestDisallowInterceptTouchEvent(z: Boolean) {
                }

                // A horizontal swipe moves the records and the page indicator by one position
                override fun onInterceptTouchEvent(rv: RecyclerView, motionEvent: MotionEvent): Boolean {
                    if (!touching) {
                        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                            touchStartX = motionEvent.x
                        } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                            val f = motionEvent.x - touchStartX
                            // A tap with no horizontal movement does not page, so clicks reach the
                            // card's buttons.
                            if (f == 0.0f) {
                                return false
                            }
                            val owner = this@BabyHeightWithWeightDialog
                            // A swipe to the right goes back one record and a swipe to the left
                            // goes forward one. Example: at pointIndex 0 a right swipe stays at 0,
                            // and with three records at 2 a left swipe stays at 2.
                            val i = if (f > 0.0f) {
                                (owner.pointIndex - 1).coerceAtLeast(0)
                            } else {
                                (owner.pointIndex + 1).coerceAtMost(records!!.size - 1)
                            }
                            pointIndex = i
                            recyclerView.smoothScrollToPosition(pointIndex)
                            pointRecyclerView?.smoothScrollToPosition(pointIndex)
                            // Rebinds every dot so the highlight follows the new pointIndex.
                            pointAdapter?.notifyDataSetChanged()
                        }
                    }
                    // Returning false means the listener only watches; the gesture still reaches
                    // the list and its children.
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, motionEvent: MotionEvent) {
                }
            })
            // Showing on a finishing or destroyed activity is skipped, but the dismiss listener is
            // still attached.
            if (!activity.isFinishing && !activity.isDestroyed) {
                dialog!!.show()
            }
            // Any way the dialog closes passes through dismiss, which clears the stored reference.
            dialog!!.setOnDismissListener { dialogInterface: DialogInterface -> onDialogDismiss(dialogInterface) }
        }
    }

    private fun onDialogDismiss(dialogInterface: DialogInterface) {
        this.dismiss()
    }
}
