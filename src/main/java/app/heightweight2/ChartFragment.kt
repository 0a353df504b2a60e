/*
 * Draws one line chart of a baby's height or weight. The arguments decide whether it is a standard
 * chart or a growth-reference chart. initView finds the chart view. initData hands that view to
 * the chosen helper and sets a title: the height label with "(cm)" when babyType is 0, otherwise
 * the weight label with "(kg)". setChartData later forwards server data to that same helper, so it
 * expects initData to have run first.
 */
package app.heightweight2

import android.os.Bundle
import app.chart.GrowthChartHelper
import app.chart.StandardChartHelper
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.HeightWithWeightData
import com.bridarex.height_weight.R
import com.bridarex.height_weight.activity.HeiWeiMainActivity
import com.bridarex.height_weight.view.BridaRexLineChart

class ChartFragment() : BaseFragment<HeiWeiMainActivity>() {

    /**
     * The settings travel in the arguments, so the framework can re-create the fragment after a
     * rotation or process death without losing them.
     */
    constructor(babyType: Int, growthMode: Boolean) : this() {
        arguments = Bundle().apply {
            putInt("babyType", babyType)
            putBoolean("growthMode", growthMode)
        }
    }

    /**
     * Each read goes back to the arguments instead of a field, and requireArguments throws if no
     * arguments were ever set.
     */
    private val babyType get() = requireArguments().getInt("babyType")
    private val growthMode get() = requireArguments().getBoolean("growthMode")

    private val standardChart = StandardChartHelper()
    private val growthChart = GrowthChartHelper()
    private var lineChart: BridaRexLineChart? = null
    override fun initView() {
        super.initView()
        lineChart = rootView.findViewById(R.id.lineChart)
    }

    fun setChartData(
        type: Int, birthday: String?, growData: List<HeightWithWeightData>?
    ) {
        // type reaches only the growth helper. The standard helper instead gets a caption chosen
        // by babyType, where 0 means height.
        if (growthMode) {
            growthChart.setData(babyType, type, growData, birthday)
        } else {
            val tips2 = resources.getString(
                if ((babyType == 0)) R.string.baby_height_actual_value else R.string.baby_weight_actual_value
            )
            standardChart.setData(babyType, growData, tips2)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_chart
    }

    override fun initData() {
        super.initData()
        if (growthMode) {
            // Both branches call initChart before setTitle and build the title the same way.
            growthChart.initChart(requireContext(), lineChart, babyType)
            growthChart.setTitle(
                "${
                    resources.getString(if (babyType == 0) R.string.height else R.string.weight)
                }(${
                    if (babyType == 0) "cm" else "kg"
                })"
            )
        } else {
            standardChart.initChart(requireContext(), lineChart, babyType)
            standardChart.setTitle(
                "${
                    resources.getString(if (babyType == 0) R.string.height else R.string.weight)
                }(${
                    if (babyType == 0) "cm" else "kg"
                })"
            )
        }

    }
}
