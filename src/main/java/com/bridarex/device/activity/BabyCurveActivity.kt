/*
 * Shows two charts of a device's temperature and humidity readings over roughly the last 24 hours.
 * initData reads the device id and secret from the intent extras, registers commandCallback with
 * TencentIOT and sends GET_TEMP_REPORT. It then draws flat placeholder curves and shows a loading
 * dialog that closes after ten seconds. When a command request containing "temp_humi" arrives,
 * setData parses it and rebinds both charts. The callback is unregistered in onStop and registered
 * again, with a fresh request, in onRestart.
 */
package com.bridarex.device.activity

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SpanUtils
import com.github.mikephil.charting.data.Entry
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.device.data.CurveData
import com.bridarex.device.util.bindChartData
import com.bridarex.device.util.styleChart
import com.bridarex.device.widget.CurveChart
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.time.Duration.Companion.seconds

class BabyCurveActivity : BaseActivity2() {

    private var tempChart: CurveChart? = null
    private var humChart: CurveChart? = null

    private var deviceId: String = ""
    private var secret: String = ""

    /**
     * Uses the deviceId and secret filled in by initData, so it must be called after those extras
     * are read.
     */
    private fun sendCommand(command: String, sync: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(
            deviceId,
            secret,
            command,
            0,
            sync
        )
    }

    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {
            }

            override fun onInfoSEI(info: String?) {
            }

            // Only requests whose text contains "temp_humi" reach setData; every other request is
            // ignored.
            override fun commandRequest(id: String, requestCmd: String) {
                if (requestCmd.contains("temp_humi")) {
                    setData(requestCmd)
                }
            }

            override fun avDataRecvHandle(id: String?, data: ByteArray?, elapsed: Int) {
            }
        }

    override fun getLayoutId(): Int {
        return R.layout.baby_activity_curve
    }

    override fun initData() {
        super.initData()
        intent.extras?.let {
            deviceId = it.getString("deviceId", "")
            secret = it.getString("secret", "")
        }

        // Registered before the command is sent, because the reply arrives later through this
        // callback.
        TencentIOT.getInstance().registerCallback(commandCallback)

        sendCommand("GET_TEMP_REPORT")

        lifecycleScope.launch {
            initEmpty()
            withContext(Dispatchers.Main) { showLoading("数据加载中…") }
            // The dialog closes after ten seconds even if no data came; setData may close it
            // sooner.
            delay(10.seconds)
            withContext(Dispatchers.Main) {
                dismissLoading()
            }
        }
    }

    override fun initView() {
        super.initView()

        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }

        //region 渲染
        initChartTitles()
        tempChart = findViewById(R.id.tempCurveChart)
        humChart = findViewById(R.id.humCurveChart)
        tempChart?.styleChart()
        humChart?.styleChart()
        //endregion
    }


    override fun isFullScreen() = false

    /**
     * Clears both charts before the base teardown runs.
     */
    override fun onDestroy() {
        tempChart?.clear()
        humChart?.clear()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Paired with onRestart, which registers the callback again and repeats the report
        // request.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onRestart() {
        super.onRestart()
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GET_TEMP_REPORT")
    }

    /**
     * Builds 24 zero-valued points at x 0 to 23, so both charts show a full day's axis before data
     * arrives; the same list feeds both charts.
     */
    private suspend fun initEmpty() {
        val entries = arrayListOf<Entry>()
        for (i: Int in 0..<24) {
            val x = i.toFloat()
            entries.add(Entry(x, 0f))
        }
        withContext(Dispatchers.Main) {
            tempChart?.bindChartData(true, 0, entries)
            humChart?.bindChartData(true, 1, entries)
        }
    }

    private fun initChartTitles() {
        val tempCurveView = findViewById<AppCompatTextView>(R.id.tempCurveView)
        val humCurveView = findViewById<AppCompatTextView>(R.id.humCurveView)

        SpanUtils.with(tempCurveView)
            .append(getString(R.string.baby_temperature)).setFontSize(17, true)
            .setForegroundColor(getColor(R.color.basis_black))
            .append("（℃）").setFontSize(14, true)
            .setForegroundColor(getColor(R.color.basis_gray_2))
            .create()

        SpanUtils.with(humCurveView)
            .append(getString(R.string.baby_humidity)).setFontSize(17, true)
            .setForegroundColor(getColor(R.color.basis_black))
            .append("（%）").setFontSize(14, true)
            .setForegroundColor(getColor(R.color.basis_gray_2))
            .create()
    }

    private fun setData(data: String) {
        lifecycleScope.launch {
            val curve = Gson().fromJson(data, CurveData::class.java)
            val tempEntries = ArrayList<Entry>()
            val humEntries = ArrayList<Entry>()

            val curveData = curve.temp_humi
            // With no readings, only the loading dialog is closed and the placeholder curves stay.
            if (curveData.isEmpty()) {
                withContext(Dispatchers.Main) {
                    dismissLoading()
                }
                return@launch
            }

            // x axis: hours relative to the first hour of the last 24 hours
            val nowHour: Long = System.currentTimeMillis() / 1000 / 3600
            // First hour of the 24-hour window ending at the current hour; e.g. nowHour 500000
            // gives minHour 499977.
            val minHour = (nowHour - 24) + 1

            // Sorts ascending by ts; the difference is cast to Int before its sign is used.
            curveData.sortedWith { t1, t2 ->
                (t1.ts - t2.ts).toInt()
            }.forEach {
                // Treats ts as seconds and converts it to fractional hours; e.g. ts 1800000000
                // gives 500000, which against minHour 499977 becomes x 23.
                val tsSec: Float = it.ts / 3600.toFloat()
                val tsSecMin = tsSec - minHour

                // Rounds to one decimal; the US locale keeps a dot separator so toFloat can parse
                // it, e.g. 23.46 becomes 23.5.
                val valueTemp = "%.1f".format(Locale.US, it.temp).toFloat()
                tempEntries.add(Entry(tsSecMin, valueTemp))

                // Drops the fraction rather than rounding, e.g. 55.9 becomes 55.
                val valueHum = it.humi.toInt().toFloat()
                humEntries.add(Entry(tsSecMin, valueHum))
            }

            withContext(Dispatchers.Main) {
                dismissLoading()
                tempChart?.bindChartData(false, 0, tempEntries)
                humChart?.bindChartData(false, 1, humEntries)
            }
        }
    }
}
