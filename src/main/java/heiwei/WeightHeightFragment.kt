package heiwei

import android.os.Bundle
import android.widget.TextView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.cn.aiothd.R
import com.bridarex.height_weight.activity.HeiWeiMainActivity
import com.bridarex.height_weight.base.HeiWeiApplication
import growth.GrowthStandardUtil

/**
 * The home page's height tab (flag 0, a height scale) or weight tab (flag 1, a scale): the
 * selected baby's last measure beside its normal range; a tap opens the height/weight page.
 */
class WeightHeightFragment : BaseFragment<BaseActivity2>() {

    private var babyIndex = 0
    private var flag = 0

    override fun getLayoutId(): Int = R.layout.fragment_weight_height

    override fun initView() {
        findViewById<TextView>(R.id.heiWeiOpen)?.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("flag", flag)
            bundle.putInt("babyIndex", babyIndex)
            bundle.putBoolean("hasWeiHei", true)
            ActivityNavigator.startActivity(mActivity, HeiWeiMainActivity::class.java, bundle)
        }
    }

    override fun initData() {
        refreshData()
    }

    fun refreshData() {
        val babies = HeiWeiApplication.getBabyInfoList()?.list
        val baby = babies?.getOrNull(babyIndex)
        findViewById<TextView>(R.id.heiWeiTitle)?.setText(if (flag == 0) R.string.height_record else R.string.weight_record)
        val last = if (flag == 0) baby?.getBabyHeight() else baby?.getBabyWeight()
        findViewById<TextView>(R.id.heiWeiValue)?.text = if (last.isNullOrEmpty()) "--" else last
        findViewById<TextView>(R.id.heiWeiRange)?.text =
            if (baby == null) "" else GrowthStandardUtil.getRangeText(flag, baby.sex, baby.dateBirth)
        if (flag == 0) heightLoaded = true else weightLoaded = true
    }

    companion object {
        private var heightLoaded = false
        private var weightLoaded = false

        @JvmStatic
        fun newInstance(babyIndex: Int, flag: Int): WeightHeightFragment {
            val fragment = WeightHeightFragment()
            fragment.babyIndex = babyIndex
            fragment.flag = flag
            return fragment
        }

        @JvmStatic
        fun setHeightLoaded(loaded: Boolean) {
            heightLoaded = loaded
        }

        @JvmStatic
        fun setWeightLoaded(loaded: Boolean) {
            weightLoaded = loaded
        }

        /** Whether the home page has both tabs, height and weight, so the page shows its tab bar. */
        @JvmStatic
        fun hasAuth(): Boolean = heightLoaded && weightLoaded

        @JvmStatic
        fun hasBaby(): Boolean = !HeiWeiApplication.getBabyInfoList()?.list.isNullOrEmpty()
    }
}
