/*
 * Shows a one-day sleep report for a device: the day's sleep chart and totals, an optional
 * sleep-quality breakdown, a seven-day trend chart and a medal for the day. initData selects
 * yesterday, and loadReport then posts a report request. Its callback fills the day and quality
 * charts and, on the first load or when the day equals the saved latest week date, chains a week
 * request. The week callback derives medalLevel by comparing the last day with the six before it,
 * then redraws the summary and medal image and may open a medal dialog. Dialog visibility and the
 * latest week date persist in preferences under keys suffixed with the device type; sharing saves
 * a screenshot as JPEG and hands its path to a share dialog.
 */
package com.bridarex.sleep_report.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.TimeUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.JsonCallback
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.dialog.SleepRecordDialog
import com.bridarex.device.dialog.SleepShareDialogFragment
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.sleep_report.R
import com.bridarex.sleep_report.data.SleepReportBean
import com.bridarex.sleep_report.data.SleepWeekBean
import com.bridarex.sleep_report.widget.SleepChartView
import com.bridarex.sleep_report.widget.SleepQualityChartView
import com.bridarex.sleep_report.widget.SleepWeekLineChart
import app.config.AppConstants
import app.config.ServerConfig
import app.permission.PermissionHelper
import helper.ChartRenderer
import helper.InfoPopup
import okhttp3.Call
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class SleepReportActivity : BaseActivity2() {

	private var medalImage: AppCompatImageView? = null
	private var selectTimeView: TextView? = null
	private var totalTimeView: TextView? = null
	private var maxTimeView: TextView? = null
	private var cryNumberView: TextView? = null
	private var movingNumberView: TextView? = null
	private var topBackgroundImage: AppCompatImageView? = null
	private var scrollView: NestedScrollView? = null
	private var dayChart: SleepChartView? = null
	private var qualityChart: SleepQualityChartView? = null
	private var historyChart: SleepWeekLineChart? = null
	private var startDateView: TextView? = null
	private var endDateView: TextView? = null
	private var sleepStateLayout: ConstraintLayout? = null
	private var sleepStateDivideLayout: ConstraintLayout? = null
	private var qualityStartDateView: TextView? = null
	private var qualityEndDateView: TextView? = null
	private var deepSleepTimeView: TextView? = null
	private var lightSleepTimeView: TextView? = null
	/**
	 * Read from the launch extras; a null or empty id makes requestWeekSleep return without a
	 * request, while requestReport still sends an empty string.
	 */
	private var deviceId: String? = ""
	/**
	 * Always in yyyy-MM-dd form; every date helper below splits it on "-" and expects three
	 * numeric parts.
	 */
	private lateinit var currentDate: String
	private var reportDialog: SleepRecordDialog? = null
	private var shareDialog: SleepShareDialogFragment? = null
	/**
	 * cryNumber and movingNumber hold the last day's counts from the week response and are passed
	 * to the medal dialog.
	 */
	private var cryNumber = 0
	private var movingNumber = 0
	/**
	 * 0 means no medal; 1 to 4 are set only in updateWeekSummary, and any positive value enables
	 * the medal click and makes showMedal pick the clickable images.
	 */
	private var medalLevel = 0
	/**
	 * Mirrors the dialogTag preference; it is set to false whenever the user closes or shares from
	 * the medal dialog.
	 */
	private var shouldShowDialog = true
	private var medalLayout: RelativeLayout? = null
	private var lineLayout: ConstraintLayout? = null
	/**
	 * Holds at most the one DataBean of the latest successful report response, so
	 * updateSleepDataList can run after the week request without keeping the response.
	 */
	private val sleepDataList: MutableList<SleepReportBean.DataBean> = ArrayList()

	/**
	 * Indexed by the medal index passed to showMedal; slot 0 is the empty medal shown when all day
	 * values are zero.
	 */
	private val normalMedalResIds = intArrayOf(
		R.drawable.baby_sleep_medal_none,
		R.drawable.baby_sleep_medal_super_sleep,
		R.drawable.baby_sleep_medal_super_voice,
		R.drawable.baby_sleep_medal_anger,
		R.drawable.baby_sleep_medal_vitality
	)

	/**
	 * Same order as normalMedalResIds, used instead of it while medalLevel is positive.
	 */
	private val clickMedalResIds = intArrayOf(
		R.drawable.baby_sleep_medal_none,
		R.drawable.baby_sleep_medal_super_sleep_click,
		R.drawable.baby_sleep_medal_super_voice_click,
		R.drawable.baby_sleep_medal_anger_click,
		R.drawable.baby_sleep_medal_vitality_click
	)


	/**
	 * Set from ServerConfig.isGroupThree for the device type; only when true are the sleep-state
	 * views shown and the quality chart and its date labels filled.
	 */
	private var isGalraRa = false
	/**
	 * totalTimeText and maxTimeText are plain-text copies of the summary views captured in
	 * setSleepSummaryText, passed to the medal dialog.
	 */
	private var totalTimeText = ""
	private var maxTimeText = ""
	private var guardTime = ""

	companion object {
		/**
		 * dialogTag and dateTag are preference keys rebuilt in initData with the device type
		 * appended, so each device type keeps its own dialog flag and latest week date.
		 */
		var dialogTag = ""
		/**
		 * Shared yyyy-MM-dd formatter used for yesterday's date, the week list and the day-span
		 * check in setDateLabel.
		 */
		val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
		var dateTag = ""
	}

	override fun getLayoutResId(): Int {
		return R.layout.activity_sleep_report
	}

	override fun initData() {
		super.initData()
		val extras = intent?.extras
		// Without extras the activity is closed and no request is sent.
		if (extras == null) {
			ActivityNavigator.finishActivity(this)
			return
		}
		deviceId = extras.getString("deviceId")
		// Falls back to type 9 when the extra is absent; the type only feeds the preference keys
		// and isGalraRa.
		val deviceType = extras.getInt("deviceType", 9)
		dialogTag = "SleepReportDialog_$deviceType"
		dateTag = "SleepReportDate_$deviceType"
		isGalraRa = ServerConfig.isGroupThree(deviceType)
		val visibility = if (isGalraRa) View.VISIBLE else View.GONE
		sleepStateLayout?.visibility = visibility
		sleepStateDivideLayout?.visibility = visibility
		// Yesterday: the current time minus 86,400,000 ms, formatted in the device's time zone.
		currentDate = dateFormat.format(System.currentTimeMillis() - (24 * 60 * 60 * 1000))
		setDateLabel(currentDate)
		// Zero placeholders stay visible until a report response redraws the summary.
		setSleepSummaryText(intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), 0, 0)
		// 0 marks the first load, so the callback always chains the week request.
		loadReport(0)
	}

	/**
	 * dateChanged is 0 for the first load, 1 after stepping back and 2 after stepping forward; the
	 * callback only distinguishes 0 from non-zero. The loading indicator shown here is hidden by
	 * each callback.
	 */
	private fun loadReport(dateChanged: Int) {
		showLoading()
		// With true the range runs from 08:00:00 of currentDate to 08:00:00 of the following day.
		val dateRange = currentDate.buildDateRange(true)
		requestReport(deviceId ?: "", dateRange[0], dateRange[1], dateChanged)
	}

	override fun initImmersionBar() {
		super.initImmersionBar()
		// Transparent status and navigation bars, light status-bar text and a hidden navigation
		// bar.
		ImmersionBar.with(this).statusBarColor(R.color.transparent).statusBarDarkFont(false)
			.navigationBarColor(R.color.transparent).navigationBarDarkIcon(true)
			.hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
	}

	override fun initView() {
		super.initView()
		val titleLayoutRl = findViewById<RelativeLayout>(R.id.titleLayoutRl)
		val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
		titleLayout.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
		val baseHelpTv = findViewById<TextView>(R.id.tv_report_help)

		// loadPreference with a String default returns the SpUtils string getter's result, cast
		// here.
		guardTime = loadPreference("guardTime", "") as String
		baseHelpTv.paint.flags = baseHelpTv.paint.flags or Paint.UNDERLINE_TEXT_FLAG //下划线
		baseHelpTv.paint.isAntiAlias = true //抗锯齿
		titleLayoutRl.isClickable = true
		titleLayoutRl.setOnClickListener(this)
		medalImage = findViewById<AppCompatImageView>(R.id.baby_sleep_medal)
		selectTimeView = findViewById<TextView>(R.id.tv_select_time)
		totalTimeView = findViewById<TextView>(R.id.tv_sleep_total_time)
		maxTimeView = findViewById<TextView>(R.id.tv_sleep_max_time)
		cryNumberView = findViewById<TextView>(R.id.tv_sleep_cry_number)
		movingNumberView = findViewById<TextView>(R.id.tv_sleep_moving_number)
		topBackgroundImage = findViewById<AppCompatImageView>(R.id.iv_bg_sleep_report_top)
		scrollView = findViewById<NestedScrollView>(R.id.scrollView)
		dayChart = findViewById<SleepChartView>(R.id.chart_sleep_day)
		sleepStateLayout = findViewById<ConstraintLayout>(R.id.sleepStateLayout)
		sleepStateDivideLayout = findViewById<ConstraintLayout>(R.id.sleepStateDivide)
		qualityChart = findViewById<SleepQualityChartView>(R.id.chart_sleep_quality)
		historyChart = findViewById<SleepWeekLineChart>(R.id.chart_sleep_history)
		startDateView = findViewById<TextView>(R.id.tv_start_date)
		endDateView = findViewById<TextView>(R.id.tv_end_date)
		qualityStartDateView = findViewById<TextView>(R.id.tv_sleep_quality_start_date)
		qualityEndDateView = findViewById<TextView>(R.id.tv_sleep_quality_end_date)
		deepSleepTimeView = findViewById<TextView>(R.id.tv_deep_sleep_time)
		lightSleepTimeView = findViewById<TextView>(R.id.tv_light_sleep_time)
		medalLayout = findViewById<RelativeLayout>(R.id.rl_baby_sleep_medal)
		lineLayout = findViewById<ConstraintLayout>(R.id.lineLayout)
		medalLayout?.visibility = View.VISIBLE
		lineLayout?.visibility = View.VISIBLE

		setClickListeners(R.id.ll_last_day,R.id.ll_next_day,R.id.tv_report_help,R.id.ll_sleep_monitor_title)

		// Waits for the first layout so the header image has a measured height to use as the fade
		// distance; the listener removes itself so the scroll listener is installed once.
		topBackgroundImage?.let { imageView ->
			imageView.viewTreeObserver?.addOnGlobalLayoutListener(object :
				ViewTreeObserver.OnGlobalLayoutListener {
				override fun onGlobalLayout() {
					topBackgroundImage?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
					// Falls back to 1 if the header image reference is gone, which avoids dividing
					// by zero below.
					val bottomLimit = topBackgroundImage?.height ?: 1
					scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
						when {
							// At the top of the scroll the title bar and its text are fully
							// transparent.
							scrollY <= 0 -> {
								titleLayoutRl.setBackgroundColor(getColorWithAlpha("#0636B1", 0f))
								titleLayout.setMiddleTextColor(getColorWithAlpha("#FFFFFF", 0f))
							}

							scrollY in 1..bottomLimit -> {
								// Linear fade over the header height; for example with a height of
								// 400 and scrollY 100, alpha is 0.25 and the bar alpha becomes 63.
								val alpha: Float = scrollY.toFloat() / bottomLimit
								titleLayoutRl.setBackgroundColor(getColorWithAlpha("#0636B1", alpha))
								titleLayout.setMiddleTextColor(getColorWithAlpha("#FFFFFF", alpha))
							}

							else -> {
								titleLayoutRl.setBackgroundColor(getColorWithAlpha("#0636B1", 1f))
								titleLayout.setMiddleTextColor(getColorWithAlpha("#FFFFFF", 1f))
							}
						}
					})
				}
			})
		}
	}

	/**
	 * Scales the color's own alpha rather than replacing it; "#0636B1" has alpha 255, so alpha 0.5
	 * yields 127 after toInt truncation.
	 */
	private fun getColorWithAlpha(colorStr: String, alpha: Float): Int {
		val color = Color.parseColor(colorStr)
		val red = Color.red(color)
		val green = Color.green(color)
		val blue = Color.blue(color)
		val originAlpha = Color.alpha(color)
		val resultAlpha = (originAlpha * alpha).toInt()
		return Color.argb(resultAlpha, red, green, blue)
	}

	override fun onClick(v: View) {
		val id = v.id
		if (id == R.id.ll_last_day) {
			// Resets the medal before changing the day so the previous day's level cannot select
			// clickable images or open the dialog; only a later week response can set it again.
			medalLevel = 0
			currentDate = shiftDate(currentDate, true)
			setDateLabel(currentDate)
			loadReport(1)
		} else if (id == R.id.ll_next_day) {
			medalLevel = 0
			currentDate = shiftDate(currentDate, false)
			setDateLabel(currentDate)
			loadReport(2)
		} else if (id == R.id.tv_report_help) {
			// isFastClick filters repeated taps so the help page is not opened twice.
			if (!ClickUtils.isFastClick(findViewById<View>(R.id.tv_report_help))) {
				X5WebLauncher.openHelpPage(this)
			}
		} else if (id == R.id.ll_sleep_monitor_title) {
			val screenWidth: Int = ScreenUtils.getScreenWidth()
			val screenHeight: Int = ScreenUtils.getScreenHeight()
			// Popup sized to 80% of the screen width and 70% of its height.
			InfoPopup
				.setWidth((screenWidth * 0.8f).toInt())
				.setHeight((screenHeight * 0.7f).toInt())
				.show(this)
		} else if (id == R.id.rl_baby_sleep_medal) {
			// The click listener is only attached while medalLevel is positive, but the level is
			// checked again here because the listener stays attached from an earlier week
			// response.
			if (medalLevel > 0) {
				showSleepDialog(guardTime, totalTimeText, maxTimeText, cryNumber, movingNumber, medalLevel)
			}
		}
	}

	private fun checkStoragePermission(screenShotView: View, dialogFragment: DialogFragment) {
		// Only a granted result acts: the dialog flag is persisted as false, the dialog is
		// dismissed and its view captured; a denial leaves the dialog open.
		PermissionHelper.requestStorage(this) { granted ->
			if (granted) {
				shouldShowDialog = false
				savePreference(dialogTag, false)
				dialogFragment.dismiss()
				saveScreenShotView(screenShotView)
			}
		}
	}

	/**
	 * 保存preference
	 */
	private fun savePreference(key: String, data: Any?) {
		// Only String and Boolean values are stored; any other type is ignored without error.
		if (data is String) {
			SpUtils.putString(this, key, data)
		} else if (data is Boolean) {
			SpUtils.putBoolean(this, key, data)
		}
	}

	/**
	 * The default only chooses which SpUtils getter is used and is not passed on, so a missing key
	 * yields whatever that getter returns; any other default type yields null.
	 */
	private fun loadPreference(key: String, defaultObject: Any): Any? {
		return if (defaultObject is String) {
			SpUtils.getString(this, key)
		} else if (defaultObject is Boolean) {
			SpUtils.getBoolean(this, key)
		} else null
	}

	override fun onDestroy() {
		super.onDestroy()
		// Dismissal failures are caught so tearing down the activity does not throw.
		try {
			reportDialog?.dismiss()
			shareDialog?.dismiss()
		} catch (e: Exception) {
			"onDestroy dismiss dialog error:$e"
		}
	}

	private fun requestReport(deviceId: String, beginDate: String, endDate: String, dateChanged: Int) {
		// Form fields deviceId, begin and end, with the dates built by buildDateRange(true).
		val paramMaps: MutableMap<String, String> = HashMap()
		paramMaps["deviceId"] = deviceId
		paramMaps["begin"] = beginDate
		paramMaps["end"] = endDate
		val url = ServerConfig.getServerPath("event/app/baby/20210331/getBabyReport", 0)
		OkHttp3Utils.getInstance().postSignedWithFlag(
			url,
			paramMaps,
			true,
			object : JsonCallback<SleepReportBean>() {
				override fun onError(call: Call, e: IOException) {
					// On a network error both charts are drawn without data and the labels
					// refreshed, but the summary texts keep their previous values; the week
					// request follows only on the first load.
					hideLoading()
					updateDayChart(null)
					if (isGalraRa) {
						updateQualityChart(null)
					}
					refreshDates()
					if (dateChanged == 0) {
						requestWeekSleep(deviceId, currentDate.buildWeekDateList())
					}
				}

				override fun onSuccess(response: SleepReportBean?) {
					hideLoading()
					// 500713: login expired
					if (response != null && 500713 == response.is_success) {
						Router.jumpToLogin(mActivity, true, true)
						return
					}
					// Cleared before the success check, so a failed or empty response leaves no
					// previous day's data for updateSleepDataList.
					sleepDataList.clear()
					if (response != null && response.is_success == 1) {
						response.data?.let { sleepDataList.add(it) }
						updateDayChart(response)
						if (isGalraRa) {
							updateQualityChart(response)
						}
					} else {
						updateDayChart(null)
						if (isGalraRa) {
							updateQualityChart(null)
						}
					}
					refreshDates()
					// The first load always fetches the week. Later, the week is fetched only when
					// the shown day equals the latest week date saved in dateTag; for other days
					// the summary comes from day data alone, and since onClick reset medalLevel to
					// 0, no clickable medal appears.
					if (dateChanged == 0) {
						requestWeekSleep(deviceId, currentDate.buildWeekDateList())
					} else {
						if (currentDate == loadPreference(dateTag, "") as String) {
							requestWeekSleep(deviceId, currentDate.buildWeekDateList())
						} else {
							updateSleepDataList(sleepDataList)
						}
					}
				}
			})
	}

	/**
	 * Runs once per day bean: sums sleep durations, takes the longest, counts cry and moving
	 * entries, then writes the summary and picks the medal image. A null or empty list shows zeros
	 * and leaves the medal image as it was.
	 */
	private fun updateSleepDataList(dataList: List<SleepReportBean.DataBean?>?) {
		if (dataList != null && dataList.isNotEmpty()) {
			for (dataBean in dataList) {
				if (dataBean?.sleepInfos != null) {
					var tsTotalSleepTime = 0
					var tsMaxSleepTime = 0
					val sleepInfos = ArrayList<SleepReportBean.DataBean.SleepInfosBean>()
					dataBean.sleepInfos?.let {
						for (bean in it) {
							sleepInfos.add(bean)
						}
					}
					// Descending by duration so index 0 is the longest; durations 3600, 5400 and
					// 1800 give a total of 10800 and a maximum of 5400.
					sleepInfos.sortWith { o1, o2 -> o2.sleepDuration - o1.sleepDuration }
					if (sleepInfos.isNotEmpty()) {
						for (bean in sleepInfos) {
							tsTotalSleepTime += bean.sleepDuration
						}
						tsMaxSleepTime = sleepInfos[0].sleepDuration
					}
					val maxSleepTimeStrSplit = com.bridarex.baselib.util.ScreenUtils.splitDuration(tsMaxSleepTime.toLong())
					val totalSleepTimeStrSplit = com.bridarex.baselib.util.ScreenUtils.splitDuration(tsTotalSleepTime.toLong())
					// Counts here are list sizes from the day report, while updateWeekSummary
					// takes its counts from the week response.
					val cryNumber = dataBean.cryTimes?.size ?: 0
					val movingNumber = dataBean.movingTimes?.size ?: 0
					setSleepSummaryText(
						totalSleepTimeStrSplit,
						maxSleepTimeStrSplit,
						cryNumber,
						movingNumber
					)
					updateMedalLevel(
						dataBean.formula,
						tsTotalSleepTime,
						tsMaxSleepTime,
						cryNumber,
						movingNumber
					)
				} else {
					// updateMedalLevel returns at once for a null formula, so only the texts are
					// reset here.
					updateMedalLevel(null, 0, 0, 0, 0)
					setSleepSummaryText(intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), 0, 0)
				}
			}
		} else {
			updateMedalLevel(null, 0, 0, 0, 0)
			setSleepSummaryText(intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), 0, 0)
		}
	}

	private fun requestWeekSleep(deviceId: String?, weekTimes: String) {
		// weekTimes is the comma-separated seven-date string from buildWeekDateList.
		if (deviceId == null || deviceId.isEmpty()) return
		val paramMaps: MutableMap<String, String> = HashMap()
		paramMaps["deviceId"] = deviceId
		paramMaps["weekTimes"] = weekTimes
		val url: String = ServerConfig.getServerPath("event/app/baby/20210331/getWeekSleepInfo", 0)
		OkHttp3Utils.getInstance().postSigned(url, paramMaps, object : JsonCallback<SleepWeekBean>() {
			override fun onError(call: Call, e: IOException) {
				hideLoading()
				updateWeekLineChart(null)
			}

			override fun onSuccess(response: SleepWeekBean?) {
				hideLoading()
				// 500713: login expired
				if (response != null && 500713 == response.is_success) {
					Router.jumpToLogin(mActivity, true, true)
					return
				}
				if (response != null && response.is_success == 1) {
					updateWeekLineChart(response)
					if (response.data != null && response.data!!.isNotEmpty()) {
						// When the server's last date differs from the saved one, it is saved and
						// the dialog flag re-armed, so the medal dialog can appear once for each
						// new latest day.
						if (response.data!![response.data!!.size - 1].x != loadPreference(dateTag, "") as String) {
							savePreference(dateTag, response.data!![response.data!!.size - 1].x)
							savePreference(dialogTag, true)
						}
						val weekDataList = ArrayList<SleepWeekBean.DataBean>()
						response.data?.let {
							for (dataBean in it) {
								weekDataList.add(dataBean)
							}
						}
						// Runs only when the response has at least one day; a successful but empty
						// response just redraws the chart.
						updateWeekSummary(weekDataList)
					}
				} else {
					updateWeekLineChart(null)
				}
			}
		})
	}

	private fun updateWeekSummary(weekDataList: List<SleepWeekBean.DataBean>?) {
		if (weekDataList == null || weekDataList.isEmpty()) return
		// The last element is the current day; the ones before it form the baseline it is compared
		// with.
		val currentDataBean: SleepWeekBean.DataBean = weekDataList.lastOrNull() ?: return
		val totalSleepTime = currentDataBean.y
		cryNumber = currentDataBean.cryNumber
		movingNumber = currentDataBean.movingNumber
		val totalSleepTimeList = ArrayList<Int>()
		val cryNumberList = ArrayList<Int>()
		val movingNumberList = ArrayList<Int>()
		for (dataBean in weekDataList.dropLast(1)) {
			totalSleepTimeList.add(dataBean.y)
			cryNumberList.add(dataBean.cryNumber)
			movingNumberList.add(dataBean.movingNumber)
		}
		// With no earlier days the baseline lists are empty and these limits fall back to 0.
		val maxTotalSleepTimes = if (totalSleepTimeList.maxOrNull() == null) 0 else totalSleepTimeList.maxOrNull()
		val maxCryNumberList = if (cryNumberList.maxOrNull() == null) 0 else cryNumberList.maxOrNull()
		val maxMovingNumberList = if (movingNumberList.maxOrNull() == null) 0 else movingNumberList.maxOrNull()
		val minCryNumberList = if (cryNumberList.minOrNull() == null) 0 else cryNumberList.minOrNull()
		// The first matching case wins: fewer cries than the fewest before gives 1, more total
		// sleep than the most before gives 2, more movements than the most gives 3, more cries
		// than the most gives 4. With earlier cry counts 3, 5, 4, 2, 6 and 4 and today 1, 1 < 2
		// gives level 1. If no case matches, medalLevel keeps its value.
		when {
			cryNumber < minCryNumberList!! -> {
				medalLevel = 1
			}

			totalSleepTime > maxTotalSleepTimes!! -> {
				medalLevel = 2
			}

			movingNumber > maxMovingNumberList!! -> {
				medalLevel = 3
			}

			cryNumber > maxCryNumberList!! -> {
				medalLevel = 4
			}
		}

		if (medalLevel > 0) {
			medalLayout!!.setOnClickListener(this)
		} else {
			medalLayout!!.setOnClickListener(null)
		}

		// Must follow the level assignment so showMedal, reached through updateMedalLevel, picks
		// the clickable image set.
		updateSleepDataList(sleepDataList)

		// The true default only selects the boolean getter; the stored flag decides whether the
		// dialog opens.
		shouldShowDialog = loadPreference(dialogTag, true) as Boolean
		if (medalLevel > 0 && shouldShowDialog) {
			showSleepDialog(guardTime, totalTimeText, maxTimeText, cryNumber, movingNumber, medalLevel)
		}
	}

	private fun updateDayChart(sleepReportBean: SleepReportBean?) {
		// The chart gets currentDate so it draws the same day the labels show.
		ChartRenderer.bindDay(dayChart!!, true, currentDate, sleepReportBean)
	}

	private fun updateWeekLineChart(sleepWeekBean: SleepWeekBean?) {
		// The week date list is rebuilt from currentDate so the chart axis matches the requested
		// week.
		ChartRenderer.bindWeek(historyChart!!, true, sleepWeekBean?.data, currentDate.buildWeekDateList())
	}

	/**
	 * Tests four formula rules in order and shows the first match: total sleep against
	 * SUPER_SLEEP_BABY, cry count against SUPER_VOICE_BABY, longest sleep against ANGER_BABY and
	 * moving count against VITALITY_BABY. If none match, the image is left unchanged.
	 */
	private fun updateMedalLevel(
		formulaBean: SleepReportBean.DataBean.FormulaBean?, tsTotalSleepTime: Int, tsMaxSleepTime: Int, cryNumber: Int, movingNumber: Int
	) {
		if (formulaBean == null) {
			return
		}
		val superSleep: String? = formulaBean.SUPER_SLEEP_BABY
		val superVoice: String? = formulaBean.SUPER_VOICE_BABY
		val vitality: String? = formulaBean.VITALITY_BABY
		val angry: String? = formulaBean.ANGER_BABY
		// A day with all values zero always shows the empty medal, without testing any rule.
		if (tsTotalSleepTime == 0 && tsMaxSleepTime == 0 && cryNumber == 0 && movingNumber == 0) {
			medalImage!!.setImageResource(normalMedalResIds[0])
			return
		}
		// Durations are divided by 3600 before comparison, so a total of 10800 is tested as 3.0.
		if (checkMedalRule(tsTotalSleepTime / 60F / 60F, superSleep, 1)) {
			return
		}
		if (checkMedalRule(cryNumber.toFloat(), superVoice, 2)) {
			return
		}
		if (checkMedalRule(tsMaxSleepTime / 60F / 60F, angry, 3)) {
			return
		}
		if (checkMedalRule(movingNumber.toFloat(), vitality, 4)) {
			return
		}
	}

	/**
	 * Accepts three rule forms: "a-b" matches values strictly between a and b, ">a" values above
	 * a, and "<a" values above 0 and below a. With "8-10", 9.5 matches but 10 does not. A null
	 * rule or one with none of these signs never matches. Returns true only after the medal is
	 * shown.
	 */
	private fun checkMedalRule(sleepValue: Float, ruleValue: String?, index: Int): Boolean {
		if (ruleValue != null && ruleValue.contains("-")) {
			val rules = ruleValue.split("-")
			if (sleepValue > rules[0].toFloat() && sleepValue < rules[1].toFloat()) {
				showMedal(index)
				return true
			}
		} else if (ruleValue != null && ruleValue.contains(">")) {
			val rules = ruleValue.replace(">", "")
			if (sleepValue > rules.toFloat()) {
				showMedal(index)
				return true
			}
		} else if (ruleValue != null && ruleValue.contains("<")) {
			val rules = ruleValue.replace("<", "")
			if (sleepValue > 0 && sleepValue < rules.toFloat()) {
				showMedal(index)
				return true
			}
		}
		return false
	}

	/**
	 * Labels are "(MM/DD)" for currentDate and for the following day; the quality labels are set
	 * only when its section is used.
	 */
	private fun refreshDates() {
		val dates = currentDate.buildDateRange(false)
		startDateView!!.text = dates[0]
		endDateView!!.text = dates[1]
		if (isGalraRa) {
			qualityStartDateView!!.text = dates[0]
			qualityEndDateView!!.text = dates[1]
		}
	}

	/**
	 * index picks which medal is shown; medalLevel only picks the clickable or normal variant.
	 */
	private fun showMedal(index: Int) {
		medalImage?.setImageResource(when (medalLevel > 0) {
			true -> clickMedalResIds[index]
			else -> normalMedalResIds[index]
		})
	}


	private fun setDateLabel(date: String) {
		// Month and day are shown without leading zeros, for example "03" and "05" become "3月5日".
		selectTimeView!!.text = date.formatChineseDate()
		// diffDays counts the days from the shown date to today, so yesterday gives 1.
		val diffDays = TimeUtils.getTimeSpan(TimeUtils.getNowString(dateFormat), date, dateFormat, TimeConstants.DAY)
		// Forward is hidden on yesterday (1), so today is never reached; back is hidden once the
		// date is 7 days old, which keeps navigation within yesterday to seven days ago.
		findViewById<View>(R.id.ll_next_day).visibility = if (diffDays > 1) View.VISIBLE else View.INVISIBLE
		findViewById<View>(R.id.ll_last_day).visibility = if (diffDays < 7) View.VISIBLE else View.INVISIBLE
	}

	/**
	 * Each value is drawn at 18sp and its unit at 12sp, all in basis_black; minutes are padded to
	 * two digits, so 7 shows as "07".
	 */
	private fun setSleepSummaryText(
		totalSleepTimeStrSplit: IntArray, maxSleepTimeStrSplit: IntArray, cryNumber: Int, movingNumber: Int
	) {
		SpanUtils.with(totalTimeView)
			.append(totalSleepTimeStrSplit[0].toString())
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_sleep_hour))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append((if (totalSleepTimeStrSplit[1] < 10) "0" else "") + totalSleepTimeStrSplit[1])
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_sleep_minute))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.create()

		SpanUtils.with(maxTimeView)
			.append(maxSleepTimeStrSplit[0].toString())
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_sleep_hour))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append((if (maxSleepTimeStrSplit[1] < 10) "0" else "") + maxSleepTimeStrSplit[1])
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_sleep_minute))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.create()

		SpanUtils.with(cryNumberView)
			.append(cryNumber.toString())
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_moving_count))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.create()

		SpanUtils.with(movingNumberView)
			.append(movingNumber.toString())
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 18f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.append(resources.getString(R.string.baby_moving_count))
			.setFontSize(com.bridarex.baselib.util.ScreenUtils.spToPx(this, 12f))
			.setForegroundColor(ContextCompat.getColor(this, R.color.basis_black))
			.create()

		// Strips spaces and control characters at both ends and keeps the text for the medal
		// dialog.
		totalTimeText = totalTimeView!!.text.toString().trim { it <= ' ' }
		maxTimeText = maxTimeView!!.text.toString().trim { it <= ' ' }
	}

	/**
	 * Sums timeNumber by type: type 1 counts as deep sleep, every other type as light sleep; with
	 * no entries both show 0.
	 */
	private fun updateQualityChart(dataBean: SleepReportBean?) {
		ChartRenderer.bindQuality(qualityChart!!, true, currentDate, dataBean)

		val sleepQualityBeans: List<SleepReportBean.DataBean.SleepQualityBean> =
			if (dataBean?.data != null) dataBean.data!!.sleepQualityResults!! else ArrayList()
		if (sleepQualityBeans.isNotEmpty()) {
			var tsDeepSleepTime = 0
			var tsLightSleepTime = 0
			for (sleepQualityBean in sleepQualityBeans) {
				when (sleepQualityBean.type) {
					1 -> tsDeepSleepTime += sleepQualityBean.timeNumber
					else -> tsLightSleepTime += sleepQualityBean.timeNumber
				}
			}
			val deepSleepTimeStrSplit = com.bridarex.baselib.util.ScreenUtils.splitDuration(tsDeepSleepTime.toLong())
			val lightSleepTimeStrSplit = com.bridarex.baselib.util.ScreenUtils.splitDuration(tsLightSleepTime.toLong())
			// Unlike the summary texts, minutes are not zero-padded here.
			deepSleepTimeView!!.text = String.format(
				"%1\$s时%2\$s分", deepSleepTimeStrSplit[0].toString(), deepSleepTimeStrSplit[1].toString()
			)
			lightSleepTimeView!!.text = String.format(
				"%1\$s时%2\$s分", lightSleepTimeStrSplit[0].toString(), lightSleepTimeStrSplit[1].toString()
			)
		} else {
			deepSleepTimeView!!.text = String.format("%1\$s时%2\$s分", 0, 0)
			lightSleepTimeView!!.text = String.format("%1\$s时%2\$s分", 0, 0)
		}
	}

	private fun showSleepDialog(guardTimeStr: String?, totalTimeText: String?, maxTimeText: String?, cryTimes: Int, movingTimes: Int, medalLevel: Int) {
		// Skipped once the activity is finishing or destroyed. The dialog cannot be cancelled by
		// back or an outside tap, so it closes only through the listener.
		if (ActivityUtils.isActivityAlive(this)) {
			reportDialog = SleepRecordDialog.newInstance(guardTimeStr, totalTimeText, maxTimeText, cryTimes, movingTimes, medalLevel,
				object : SleepRecordDialog.SleepRecordListener {
					override fun onShare(screenShotView: View, dialogFragment: DialogFragment) {
						checkStoragePermission(screenShotView, dialogFragment)
					}

					override fun onCancel(dialogFragment: DialogFragment) {
						dialogFragment.dismiss()
						// Persisting false keeps the dialog from reopening until a week response
						// saves a new latest date.
						shouldShowDialog = false
						savePreference(dialogTag, false)
					}
				})
			reportDialog?.isCancelable = false
			reportDialog?.show3(supportFragmentManager)
		}
	}

	private fun showShareDialog(shareImgPath: String) {
		// Both share buttons route through shareToPlatform with a label string; cancel does
		// nothing beyond closing.
		if (ActivityUtils.isActivityAlive(this)) {
			shareDialog = SleepShareDialogFragment.newInstance(shareImgPath, object : SleepShareDialogFragment.ShareListener {
				override fun onWechatShare(url: String) {
					shareToPlatform(resources.getString(R.string.share_wechat), url)
				}

				override fun onFriendShare(url: String) {
					shareToPlatform(resources.getString(R.string.share_moment), url)
				}

				override fun onCancel() {
				}
			})
			shareDialog?.isCancelable = false
			shareDialog?.showDialog(supportFragmentManager)
		}
	}

	/**
	 * Writes a quality-100 JPEG named by the current time in milliseconds under
	 * AppConstants.IMAGE_DIR. On IOException nothing else happens; otherwise the share dialog
	 * opens and the file is passed to a media scan.
	 */
	private fun saveBitmap(bitmap: Bitmap) {
		val imageDir = AppConstants.IMAGE_DIR
		FileUtils.createOrExistsDir(imageDir)
		val path = imageDir + "/" + System.currentTimeMillis() + ".jpg"
		try {
			FileOutputStream(path).use { fos ->
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
				fos.flush()
			}
		} catch (e: IOException) {
			e.printStackTrace()
			return
		}
		showShareDialog(path)
		com.bridarex.baselib.util.ScreenUtils.scanMediaFile(this, path)
	}

	private fun shareToPlatform(platformToShare: String, path: String) {
		// The label string selects the target code: 1 for the WeChat label and 2 for the moments
		// label; any other label does nothing.
		if (platformToShare == resources.getString(R.string.share_wechat)) {
			ShareUtils2.shareImage(this, File(path), 1)
			ToastUtil.showDefault(mActivity, getString(R.string.ssdk_oks_sharing))
		} else if (platformToShare == resources.getString(R.string.share_moment)) {
			ShareUtils2.shareImage(this, File(path), 2)
			ToastUtil.showDefault(mActivity, getString(R.string.ssdk_oks_sharing))
		}
	}

	private fun saveScreenShotView(screenShotView: View) {
		// Reads the view's drawing cache as the screenshot bitmap.
		screenShotView.isDrawingCacheEnabled = true
		val bitmap = screenShotView.drawingCache
		saveBitmap(bitmap!!)
	}

	/**
	 * Builds seven comma-separated yyyy-MM-dd dates ending at the receiver date, oldest first. The
	 * calendar keeps the current time of day and steps back whole days of 86,400,000 ms.
	 */
	fun String.buildWeekDateList(): String {
		val dateArray = split("-")
		val year = dateArray[0].toInt()
		val month = dateArray[1].toInt()
		val day = dateArray[2].toInt()
		val calendar = Calendar.getInstance()
		calendar[year, month - 1] = day
		val weekDateBuilder = StringBuilder()
		for (i in 6 downTo 0) {
			val newDate = calendar.timeInMillis - i * 24 * 60 * 60 * 1000L
			weekDateBuilder.append(dateFormat.format(newDate))
			weekDateBuilder.append(",")
		}
		weekDateBuilder.substring(0, weekDateBuilder.lastIndexOf(","))
		return weekDateBuilder.toString()
	}

	/**
	 * Moves one day back or forward in GMT+08:00; Calendar.add handles month and year rollover, so
	 * stepping back from day 1 gives the last day of the previous month. Month and day are
	 * zero-padded.
	 */
	private fun shiftDate(date: String, isBack: Boolean): String {
		val dateArray: List<String> = date.split("-")
		val year = dateArray[0].toInt()
		val month = dateArray[1].toInt()
		val day = dateArray[2].toInt()
		val calendar = Calendar.getInstance()
		calendar.timeZone = TimeZone.getTimeZone("GMT+08:00")
		calendar[year, month - 1] = day
		calendar.add(Calendar.DAY_OF_MONTH, if (isBack) -1 else 1)
		val yearNew: Int = calendar[Calendar.YEAR]
		var monthNew: String = "" + (calendar[Calendar.MONTH] + 1)
		var dayNew: String = "" + calendar[Calendar.DAY_OF_MONTH]
		monthNew = if (calendar[Calendar.MONTH] + 1 < 10) "0$monthNew" else monthNew
		dayNew = if (calendar[Calendar.DAY_OF_MONTH] < 10) "0$dayNew" else dayNew
		return "$yearNew-$monthNew-$dayNew"
	}

	private fun String.formatChineseDate(): String {
		val dateArray: List<String> = split("-")
		val monthNew = dateArray[1].toInt().toString()
		val dayNew = dateArray[2].toInt().toString()
		return "${monthNew}月${dayNew}日"
	}

	/**
	 * Returns the receiver day and the following day; day + i relies on lenient Calendar, so day
	 * 31 of a month rolls into day 1 of the next. With true each entry is "yyyy-MM-dd 08:00:00"
	 * for the request; with false it is a "(MM/DD)" label.
	 */
	private fun String.buildDateRange(startedOnZeroHour: Boolean): Array<String> {
		val array: List<String> = split("-")
		val year = array[0].toInt()
		val month = array[1].toInt()
		val day = array[2].toInt()
		val dates = arrayOf("", "")
		for (i in dates.indices) {
			val calendar = Calendar.getInstance()
			calendar[year, month - 1] = day + i
			var monthNew: String = "" + (calendar[Calendar.MONTH] + 1)
			var dayNew: String = "" + calendar[Calendar.DAY_OF_MONTH]
			monthNew = if (calendar[Calendar.MONTH] + 1 < 10) "0$monthNew" else monthNew
			dayNew = if (calendar[Calendar.DAY_OF_MONTH] < 10) "0$dayNew" else dayNew
			dates[i] = if (startedOnZeroHour) "${calendar[Calendar.YEAR]}-$monthNew-$dayNew 08:00:00" else "($monthNew/$dayNew)"
		}
		return dates
	}
}
