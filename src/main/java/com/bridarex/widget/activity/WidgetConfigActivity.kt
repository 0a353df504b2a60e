/*
 * Lets the user pick, for one app widget instance, which baby it follows and which entry type
 * fills each of five slots. It then stores those choices in shared preferences and tells the
 * widget provider to refresh. On start it reads the widget id from the launching intent, fills the
 * five slots from saved values or defaults, and fetches the baby list from the server to preselect
 * the previously saved baby. The baby row and each slot open a single shared popup list through
 * showPopup, whose callback writes the choice into this activity's fields. Nothing is stored until
 * the complete button runs saveConfig, which also returns RESULT_OK with the widget id.
 */
package com.bridarex.widget.activity

import adapter.SelectOptionAdapter
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.feed_diary.data.DiaryBabyData
import com.bridarex.feed_diary.data.FeedBaby
import com.bridarex.feed_diary.http.HttpUtils
import com.bridarex.widget.R
import com.bridarex.widget.bean.SelectOption
import com.bridarex.widget.provider.NavigationWidget
import com.bridarex.baselib.util.DateTimeHelper

/**
 * Pending choices live only in memory. The close button finishes without setting a result, so the
 * default canceled result is returned, while the complete button stores everything and returns
 * RESULT_OK.
 */
class WidgetConfigActivity: BaseActivity2() {

    /**
     * Stays INVALID_APPWIDGET_ID only until initData reads the extra; if it is still invalid
     * there, the activity finishes at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Kept in sorted order, and getBabyOptions maps this list in the same order, so a popup
     * position indexes straight back into it.
     */
    private val babies = mutableListOf<FeedBaby>()

    private var closeView: ImageView? = null
    private var completeView: ImageView? = null
    private var babyLayout: RelativeLayout? = null
    private var babyNameView: TextView? = null
    private var babyNameArrow: ImageView? = null
    private var typeOneLayout: RelativeLayout? = null
    private var typeOneText: TextView? = null
    private var typeOneIcon: ImageView? = null
    private var typeTwoLayout: RelativeLayout? = null
    private var typeTwoText: TextView? = null
    private var typeTwoIcon: ImageView? = null
    private var typeThreeLayout: RelativeLayout? = null
    private var typeThreeText: TextView? = null
    private var typeThreeIcon: ImageView? = null
    private var typeFourLayout: RelativeLayout? = null
    private var typeFourText: TextView? = null
    private var typeFourIcon: ImageView? = null
    private var typeFiveLayout: RelativeLayout? = null
    private var typeFiveText: TextView? = null
    private var typeFiveIcon: ImageView? = null

    /**
     * The one open popup; showPopup dismisses it before opening another, so at most one list is on
     * screen.
     */
    private var popupWindow: PopupWindow? = null
    private var popupAnchor: ImageView? = null

    /**
     * Current baby choice shown in the baby row, written to preferences only by saveConfig; an
     * empty babyId means no baby is chosen and saving is refused.
     */
    private var babyName: String? = null
    private var babyBirthDate: String? = null
    private var babyId: String? = null

    /**
     * Label and drawable id per slot, seeded by loadTypeOptions and replaced by the popup
     * callback; saveConfig stores them under type_text_N and type_icon_N, where N is the slot
     * number 1 to 5.
     */
    private var typeOneLabel: String? = null
    private var typeOneIconRes: Int? = null
    private var typeTwoLabel: String? = null
    private var typeTwoIconRes: Int? = null
    private var typeThreeLabel: String? = null
    private var typeThreeIconRes: Int? = null
    private var typeFourLabel: String? = null
    private var typeFourIconRes: Int? = null
    private var typeFiveLabel: String? = null
    private var typeFiveIconRes: Int? = null

    override fun getLayoutId(): Int = R.layout.activity_config_widget

    override fun initData() {
        super.initData()
        // A missing extras bundle and a missing key both end up as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // loadTypeOptions dereferences the slot text views with !!, so initViews must have run
        // before this point.
        loadTypeOptions()
        // The user id stored under USERUID is sent as the userId query parameter.
        val uid = SpUtils.getString(this, "USERUID")
        loadBabies(uid)
    }

    override fun initViews() {
        super.initViews()
        closeView = findViewById(R.id.closeIv)
        completeView = findViewById(R.id.completeIv)
        babyLayout = findViewById(R.id.choseBabyLayout)
        babyNameView = findViewById(R.id.babyNameTv)
        babyNameArrow = findViewById(R.id.babyNameIv)
        typeOneLayout = findViewById(R.id.choseTypeOne)
        typeOneText = findViewById(R.id.typeOneTv)
        typeOneIcon = findViewById(R.id.typeOneIv)
        typeTwoLayout = findViewById(R.id.choseTypeTwo)
        typeTwoText = findViewById(R.id.typeTwoTv)
        typeTwoIcon = findViewById(R.id.typeTwoIv)
        typeThreeLayout = findViewById(R.id.choseTypeThree)
        typeThreeText = findViewById(R.id.typeThreeTv)
        typeThreeIcon = findViewById(R.id.typeThreeIv)
        typeFourLayout = findViewById(R.id.choseTypeFour)
        typeFourText = findViewById(R.id.typeFourTv)
        typeFourIcon = findViewById(R.id.typeFourIv)
        typeFiveLayout = findViewById(R.id.choseTypeFive)
        typeFiveText = findViewById(R.id.typeFiveTv)
        typeFiveIcon = findViewById(R.id.typeFiveIv)

        // Every clickable row reports to onClick, which dispatches on the view id.
        closeView?.setOnClickListener(this)
        completeView?.setOnClickListener(this)
        babyLayout?.setOnClickListener(this)
        typeOneLayout?.setOnClickListener(this)
        typeTwoLayout?.setOnClickListener(this)
        typeThreeLayout?.setOnClickListener(this)
        typeFourLayout?.setOnClickListener(this)
        typeFiveLayout?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.closeIv -> finish()
            R.id.completeIv -> saveConfig()
            R.id.choseBabyLayout -> showBabyPopup(v!!)
            // Each slot passes its own icon as the arrow to rotate, and its current label as the
            // list's current value.
            R.id.choseTypeOne -> showTypePopup(v!!, typeOneIcon!!, typeOneText, typeOneLabel)
            R.id.choseTypeTwo -> showTypePopup(v!!, typeTwoIcon!!, typeTwoText, typeTwoLabel)
            R.id.choseTypeThree -> showTypePopup(v!!, typeThreeIcon!!, typeThreeText, typeThreeLabel)
            R.id.choseTypeFour -> showTypePopup(v!!, typeFourIcon!!, typeFourText, typeFourLabel)
            R.id.choseTypeFive -> showTypePopup(v!!, typeFiveIcon!!, typeFiveText, typeFiveLabel)
        }
    }

    private fun loadTypeOptions() {
        // Each pair is the saved label and icon for that slot, or the given default string and
        // drawable when no text is saved.
        val (typeOne, typeOneIcon) = getTypeLabelPair(1, R.string.breast_milk, R.drawable.config_breast)
        val (typeTwo, typeTwoIcon) = getTypeLabelPair(2, R.string.bottle_milk, R.drawable.config_bottle)
        val (typeThree, typeThreeIcon) = getTypeLabelPair(3, R.string.baby_food, R.drawable.config_food)
        val (typeFour, typeFourIcon) = getTypeLabelPair(4, R.string.change_diapers, R.drawable.config_diapers)
        val (typeFive, typeFiveIcon) = getTypeLabelPair(5, R.string.widget_baby_height, R.drawable.config_height)

        typeOneLabel = typeOne
        typeOneIconRes = typeOneIcon
        typeTwoLabel = typeTwo
        typeTwoIconRes = typeTwoIcon
        typeThreeLabel = typeThree
        typeThreeIconRes = typeThreeIcon
        typeFourLabel = typeFour
        typeFourIconRes = typeFourIcon
        typeFiveLabel = typeFive
        typeFiveIconRes = typeFiveIcon

        setTypeLabel(typeOneText!!, typeOneIcon, typeOne)
        setTypeLabel(typeTwoText!!, typeTwoIcon, typeTwo)
        setTypeLabel(typeThreeText!!, typeThreeIcon, typeThree)
        setTypeLabel(typeFourText!!, typeFourIcon, typeFour)
        setTypeLabel(typeFiveText!!, typeFiveIcon, typeFive)
    }

    private fun loadBabies(uid: String) {
        val params = HashMap<String, String>().apply {
            put("userId", uid)
        }
        // Read before the request so the callback can restore the last saved baby.
        val selectedId = SpUtils.getString(this, "selected_baby_id")
        HttpUtils.sendGet(
            "/feed/baby/query",
            params,
            { resp ->
                val response = Gson().fromJson(resp, DiaryBabyData::class.java)
                // A null parse result or any is_success other than 1 leaves the list and the row
                // text as they were, as does the empty error callback.
                if (response != null && response.is_success == 1) {
                    babies.clear()
                    // Own babies are added before shared ones; the sort below is stable, so that
                    // order survives among babies created on the same day.
                    babies.addAll(response.data.feedBabyInfo)
                    babies.addAll(response.data.shareFeedBabyInfo)
                    // Sorts newest creation day first: with b1 on day 19000 and b2 on day 19001
                    // the comparator returns 1, placing b2 ahead. A missing createTime, or one for
                    // which parseDate returns null, counts as day 0, so such babies go last.
                    babies.sortWith { b1, b2 ->
                        val t1 = (DateTimeHelper.parseDate(b1.createTime ?: "", "yyyy-MM-dd HH:mm:ss")?.time ?: 0L)
                        val t2 = (DateTimeHelper.parseDate(b2.createTime ?: "", "yyyy-MM-dd HH:mm:ss")?.time ?: 0L)
                        // 两个时间相差多少天
                        val day1 = t1 / (24 * 60 * 60 * 1000)
                        val day2 = t2 / (24 * 60 * 60 * 1000)
                        (day2 - day1).toInt()
                    }
                    // If the saved id is not in the new list, the first baby after sorting is
                    // preselected.
                    val selected = babies.findLast { it.id == selectedId }
                    if (babies.isNotEmpty()) {
                        val current = selected ?: babies[0]
                        babyName = current.nickname ?: "宝宝"
                        babyBirthDate = current.dateBirth ?: ""
                        babyId = current.id ?: ""
                        babyNameView?.text = babyName
                    } else {
                        // With no babies the row shows a placeholder and babyId stays empty, so
                        // saveConfig will refuse to save.
                        babyName = "请选择"
                        babyBirthDate = ""
                        babyId = ""
                        babyNameView?.text = "请选择"
                    }
                }
            },
            { }
        )
    }

    private fun showBabyPopup(anchor: View) {
        // The baby row supplies the popup width, with the clicked view as fallback.
        val popupAnchor = babyLayout ?: anchor
        val options = getBabyOptions()
        showPopup(anchor, popupAnchor, options, babyNameArrow!!, babyName) { option ->
            babyName = option.text
            babyBirthDate = option.extraData as? String ?: ""
            // The identity lookup finds the exact tapped option even when two babies share a name
            // and birth date. Because the options mirror the babies in order, its index picks the
            // same baby, and getOrNull yields an empty id if the index is beyond the current list.
            val index = options.indexOfFirst { it === option }
            val selected = babies.getOrNull(index)
            babyId = selected?.id ?: ""
            babyNameView?.text = option.text
        }
    }

    private fun showTypePopup(anchor: View, arrow: ImageView, label: TextView?, originText: String?) {
        // Maps the clicked row or its icon to the row whose width sizes the popup; any other view,
        // or a null row field, falls back to the anchor itself.
        val target = when (anchor.id) {
            R.id.choseTypeOne, R.id.typeOneIv -> typeOneLayout
            R.id.choseTypeTwo, R.id.typeTwoIv -> typeTwoLayout
            R.id.choseTypeThree, R.id.typeThreeIv -> typeThreeLayout
            R.id.choseTypeFour, R.id.typeFourIv -> typeFourLayout
            R.id.choseTypeFive, R.id.typeFiveIv -> typeFiveLayout
            else -> anchor
        } ?: anchor
        // Only the fifth slot opens its list above the row instead of below it.
        val allowCustom = label?.id == R.id.typeFiveTv
        val options = getTypeOptions()
        showPopup(anchor, target, options, arrow, originText, allowCustom) { option ->
            if (label != null) {
                setTypeLabel(label, option.iconRes, option.text)
            }
            // The label view's id decides which slot's fields take the choice; a null label
            // updates no fields.
            when (label?.id) {
                R.id.typeOneTv -> {
                    typeOneLabel = option.text
                    typeOneIconRes = option.iconRes
                }
                R.id.typeTwoTv -> {
                    typeTwoLabel = option.text
                    typeTwoIconRes = option.iconRes
                }
                R.id.typeThreeTv -> {
                    typeThreeLabel = option.text
                    typeThreeIconRes = option.iconRes
                }
                R.id.typeFourTv -> {
                    typeFourLabel = option.text
                    typeFourIconRes = option.iconRes
                }
                R.id.typeFiveTv -> {
                    typeFiveLabel = option.text
                    typeFiveIconRes = option.iconRes
                }
            }
        }
    }

    private fun saveConfig() {
        // Both checks matter: the list can hold babies while babyId is still empty, for example
        // when the chosen baby has no id.
        if (babies.isEmpty() || babyId.isNullOrEmpty()) {
            ToastUtil.showCenter(this, getString(R.string.diary_empty_baby))
            return
        }
        // Read before overwriting so the broadcast can tell whether the baby changed. The same id
        // sends ACTION_REFRESH, and a different id sends ACTION_REFRESH_BABY.
        val oldId = SpUtils.getString(this, "selected_baby_id")
        SpUtils.putString(this, "selected_baby_name", babyName ?: "")
        SpUtils.putString(this, "selected_baby_DATE", babyBirthDate ?: "")
        SpUtils.putString(this, "selected_baby_id", babyId ?: "")

        saveTypeOption(1, typeOneLabel, typeOneIconRes)
        saveTypeOption(2, typeTwoLabel, typeTwoIconRes)
        saveTypeOption(3, typeThreeLabel, typeThreeIconRes)
        saveTypeOption(4, typeFourLabel, typeFourIconRes)
        saveTypeOption(5, typeFiveLabel, typeFiveIconRes)

        val refreshIntent = Intent(this, NavigationWidget::class.java).apply {
            action = if (oldId == babyId) {
                "com.bridarex.widget.ACTION_REFRESH"
            } else {
                "com.bridarex.widget.ACTION_REFRESH_BABY"
            }
            // The explicit component and package address the broadcast to this app's
            // NavigationWidget receiver.
            setPackage(packageName)
        }
        sendBroadcast(refreshIntent)

        // The widget host expects RESULT_OK carrying the same widget id before it keeps the new
        // widget.
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, result)
        finish()
    }

    private fun saveTypeOption(index: Int, text: String?, icon: Int?) {
        SpUtils.putString(this, "type_text_$index", text)
        // A null icon is stored as 0.
        SpUtils.putInt(this, "type_icon_$index", icon ?: 0)
    }

    private fun getBabyOptions(): List<SelectOption> {
        return babies.map { baby ->
            SelectOption(
                text = baby.nickname ?: "宝宝",
                iconRes = null,
                extraData = baby.dateBirth
            )
        }
    }

    /**
     * An empty saved text falls back to the default string, and iconRes is passed as the default
     * for the stored icon.
     */
    private fun getTypeLabelPair(index: Int, defaultRes: Int, iconRes: Int): Pair<String, Int> {
        val saved = SpUtils.getString(this, "type_text_$index")
        val label = if (saved.isNotEmpty()) saved else getString(defaultRes)
        val icon = SpUtils.getInt(this, "type_icon_$index", iconRes)
        return Pair(label, icon)
    }

    /**
     * The first five entries match the slot defaults. The last three are extra choices offered to
     * every slot; allowCustom only changes where the list appears.
     */
    private fun getTypeOptions(): List<SelectOption> {
        return listOf(
            SelectOption(getString(R.string.breast_milk), R.drawable.config_breast),
            SelectOption(getString(R.string.bottle_milk), R.drawable.config_bottle),
            SelectOption(getString(R.string.baby_food), R.drawable.config_food),
            SelectOption(getString(R.string.change_diapers), R.drawable.config_diapers),
            SelectOption(getString(R.string.widget_baby_height), R.drawable.config_height),
            SelectOption(getString(R.string.outdoor_activities), R.drawable.config_outdoor),
            SelectOption(getString(R.string.parenting_diary), R.drawable.config_parenting),
            SelectOption(getString(R.string.customize), R.drawable.config_customize)
        )
    }

    private fun showPopup(
        anchor: View,
        target: View,
        options: List<SelectOption>,
        arrowView: ImageView,
        current: String?,
        allowCustom: Boolean = false,
        onSelect: (SelectOption) -> Unit
    ) {
        // Dismissing first runs the old popup's dismiss listener, which resets its arrow and
        // clears the fields before the new popup is stored.
        popupWindow?.dismiss()

        val contentView = LayoutInflater.from(this).inflate(R.layout.popup_baby_list, FrameLayout(this), false)
        val listView = contentView.findViewById<ListView>(R.id.list_view_babies)
        listView.adapter = SelectOptionAdapter(this, options, current)
        listView.divider = null

        // A row that has not been laid out yet reports width 0, so it is measured unconstrained
        // instead.
        val width = if (target.width == 0) {
            target.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            target.measuredWidth
        } else {
            target.width
        }
        // Measures the list at the popup's exact width to learn its height, which is needed only
        // when placing the popup above the anchor.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val popupHeight = contentView.measuredHeight

        // Created focusable so the popup takes input while open; the transparent background leaves
        // the inflated layout's own look unchanged.
        val popup = PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnDismissListener {
                arrowView.animate().rotation(0f).start()
                // A stale popup dismissed after a newer one was shown must not clear the newer
                // popup's references.
                if (popupWindow === this) {
                    popupWindow = null
                    popupAnchor = null
                }
            }
        }

        // The arrow turns 180 degrees while the list is open and turns back in the dismiss
        // listener.
        arrowView.animate().rotation(180f).start()
        if (allowCustom) {
            // Show above the anchor
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            // Places the list's bottom 8 dp above the anchor's top. At density 3, an anchor top at
            // y 1500 and a 600 px list give y = 1500 - 600 - 24 = 876.
            val offsetY = -popupHeight - (8 * resources.displayMetrics.density).toInt()
            popup.showAtLocation(anchor, Gravity.TOP or Gravity.START, location[0], location[1] + offsetY)
        } else {
            val xOff = 0
            // Drops the list 8 dp below the anchor's bottom edge.
            val yOff = (8 * resources.displayMetrics.density).toInt()
            popup.showAsDropDown(anchor, xOff, yOff)
        }

        // The callback runs before dismiss, so the selection is applied while this popup is still
        // the current one.
        listView.setOnItemClickListener { _, _, position, _ ->
            onSelect(options[position])
            popup.dismiss()
        }

        popupWindow = popup
        popupAnchor = arrowView
    }

    /**
     * A null icon keeps whatever drawable the view already has; only the left drawable is ever
     * set.
     */
    private fun setTypeLabel(view: TextView, iconRes: Int?, text: String?) {
        view.text = text
        if (iconRes != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        }
    }

}
