package skin

import android.graphics.Color
import com.blankj.utilcode.util.SPUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.skin.data.MainTabData
import com.bridarex.skin.data.MainTabTextColorData

/**
 * The app skin the user picked on the skin page (0 the default, 1 to 7 the others), kept across
 * starts, and what it looks like: the bottom tab bar of the main page (icons, text colours, font)
 * and the home page's layout and message icon. Each skin has its own colour for the checked tab.
 */
object SkinManager {

    private const val KEY_SKIN_INDEX = "app_skin_index"

    private val checkColors = intArrayOf(
        0xFF1E88E5.toInt(), 0xFFE91E63.toInt(), 0xFF43A047.toInt(), 0xFFFB8C00.toInt(),
        0xFF8E24AA.toInt(), 0xFF00897B.toInt(), 0xFF6D4C41.toInt(), 0xFFD81B60.toInt()
    )

    @JvmStatic
    fun getSelectedIndex(): Int = SPUtils.getInstance().getInt(KEY_SKIN_INDEX, 0)

    @JvmStatic
    fun setSkinIndex(index: Int) {
        SPUtils.getInstance().put(KEY_SKIN_INDEX, index, true)
    }

    @JvmStatic
    fun getMainTabData(): MainTabData {
        val index = getSelectedIndex().coerceIn(0, checkColors.size - 1)
        return MainTabData(
            R.drawable.main_ic_home_def, R.drawable.main_ic_home_sel,
            R.drawable.main_ic_discover_def, R.drawable.main_ic_discover_sel,
            R.drawable.main_ic_feed_def, R.drawable.main_ic_feed_sel,
            R.drawable.main_ic_my_def, R.drawable.main_ic_my_sel,
            MainTabTextColorData(checkColors[index], Color.GRAY),
            R.font.alibabapupuiti_medium
        )
    }

    @JvmStatic
    fun getHomeLayout(): Int = R.layout.fragment_home

    @JvmStatic
    fun getMessageIcon(hasNew: Boolean): Int =
        if (hasNew) R.drawable.home_ic_message_new else R.drawable.home_ic_message
}
