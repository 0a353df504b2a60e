/*
 * Shows a device's access records, grouped under day headings, with pull-to-refresh. The device id
 * comes from the launch extras. A refresh runs loadRecords, which clears the shared records list
 * and fetches through DeviceAccessUtils. On success, groupByDate keeps only "intercom" and
 * "gimbal" entries and groups them under today, yesterday or a formatted date. setEmptyState then
 * switches between the list and the empty layout.
 */
package com.bridarex.device.activity

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.device.adapter.DeviceAccessRecordsAdapter
import com.bridarex.device.data.AccessRecordDetail
import com.bridarex.device.data.DeviceAccessData
import com.bridarex.device.data.DeviceAccessRecordsData
import com.bridarex.device.util.DeviceAccessUtils
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceAccessRecordsActivity : BaseActivity2() {
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: LinearLayout? = null
    private var adapter: DeviceAccessRecordsAdapter? = null
    /**
     * The adapter is built over this same list. loadRecords clears it and refills it from
     * groupByDate's output.
     */
    private val records = ArrayList<DeviceAccessRecordsData>()

    /**
     * Stays "" when the extras are missing or have no "deviceId" key.
     */
    private var deviceId: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_device_access_records
    }

    fun isTitleEnabled(): Boolean {
        return false
    }

    override fun initData() {
        super.initData()
        intent.extras?.let { bundle ->
            deviceId = bundle.getString("deviceId", "")
        }

        // This fires the refresh listener set in initView, so the first load also goes through
        // loadRecords. If refreshLayout is still null, the safe call does nothing.
        refreshLayout?.autoRefresh()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initView() {
        super.initView()

        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        refreshLayout?.setOnRefreshListener { loadRecords() }
        // Only pull-to-refresh reloads. Each load replaces the whole list.
        refreshLayout?.setEnableLoadMore(false)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        adapter = DeviceAccessRecordsAdapter(records)
        val layoutManager = LinearLayoutManager(this)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }

    fun loadRecords() {
        // Clearing and notifying before the request means stale rows never stay on screen while
        // the fetch is pending.
        records.clear()
        adapter?.notifyDataSetChanged()
        DeviceAccessUtils.fetchAccessRecords(
            this@DeviceAccessRecordsActivity,
            deviceId,
            success = { response ->
                refreshLayout?.finishRefresh()
                // 检查是否有数据
                if (response.data != null && response.data.isNotEmpty()) {
                    // 在协程中处理数据分组
                    lifecycleScope.launch {
                        // The grouping runs in lifecycleScope, so the coroutine is cancelled if
                        // the activity's lifecycle is destroyed before it finishes.
                        val groupedData = groupByDate(mContext, response.data)
                        records.addAll(groupedData)

                        // 在主线程中更新UI
                        launch(Dispatchers.Main) {
                            // The check runs on the grouped result. If the filter drops every
                            // record, the empty state shows even though the response had data.
                            setEmptyState(records.isEmpty())
                            adapter?.setNewData(records)
                        }
                    }
                } else {
                    setEmptyState(true)
                }
            },
            failed = {
                setEmptyState(true)
            }
        )
    }

    fun setEmptyState(isEmpty: Boolean) {
        emptyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Builds one DeviceAccessRecordsData per distinct day label, with each record reduced to an
     * HH:mm time, a localized action name and a masked phone number.
     */
    fun groupByDate(activity: AppCompatActivity, originalData: List<AccessRecordDetail>): List<DeviceAccessRecordsData> {
        val groupedMap = mutableMapOf<String, ArrayList<DeviceAccessData>>()
        // createTime must match this pattern exactly. Otherwise parse throws and the record is
        // skipped by the catch below.
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val displayDateFormatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日")
        // Today and yesterday are read once per call from the device clock, so every record in one
        // call is compared against the same day.
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)

        // 过滤并处理数据
        for (item in originalData) {
            // Any exception inside this block skips only the current record. The rest of the loop
            // continues.
            try {
                // 只保留remarks为"intercom"或"gimbal"的记录
                if (item.remarks != "intercom" && item.remarks != "gimbal"
                ) {
                    continue
                }
                val dateTime = LocalDateTime.parse(item.createTime, dateFormatter)
                val recordDate = dateTime.toLocalDate()
                // 根据日期确定显示文本
                val dateText = when (recordDate) {
                    today -> activity.resources.getString(R.string.today)
                    yesterday -> activity.resources.getString(R.string.yesterday)
                    else -> dateTime.format(displayDateFormatter)
                }
                // For example, a time part of 14:07:09 gives "14:07".
                val timeText = dateTime.format(timeFormatter)

                // 将记录按日期分组
                if (!groupedMap.containsKey(dateText)) {
                    groupedMap[dateText] = ArrayList()
                }

                val phoneNum = item.phone
                // After the filter above, only the intercom and gimbal branches of the action
                // expression can be reached. The account keeps the first 3 and last 4 characters
                // of the phone number, so "12345678901" becomes "123****8901". A phone number
                // shorter than 7 characters makes repeat throw, and that record is skipped.
                groupedMap[dateText]?.add(
                    DeviceAccessData(
                        time = timeText!!,
                        action = (if(item.remarks == "intercom") activity.resources.getString(R.string.device_access_speech) else if(item.remarks == "gimbal") activity.resources.getString(R.string.device_access_ptz) else item.remarks)!!,
                        account = phoneNum.take(3) + "*".repeat(phoneNum.length - 7) + phoneNum.takeLast(4)
                    )
                )
            } catch (e: Exception) {
                // 解析失败的记录被跳过
                Log.e("DeviceAccessRecords", "Error parsing date: ${item.createTime}, error: ${e.message}")
            }
        }

        // 将Map转换为List<DeviceAccessRecordsData>
        return groupedMap.map { (dateTitle, records) ->
            DeviceAccessRecordsData(
                date = dateTitle,
                data = records
            )
        }
    }
}
