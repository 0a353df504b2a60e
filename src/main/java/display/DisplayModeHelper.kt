package display

import com.blankj.utilcode.util.SPUtils

/**
 * The elderly (large) display mode chosen in Me: its screens show bigger items, and the media
 * grids two columns instead of four. The choice is kept across starts.
 */
object DisplayModeHelper {

    private const val KEY_ELDERLY_MODE = "elderly_mode"

    @JvmStatic
    fun isElderlyMode(): Boolean = SPUtils.getInstance().getBoolean(KEY_ELDERLY_MODE, false)

    @JvmStatic
    fun setElderlyMode(enabled: Boolean) {
        SPUtils.getInstance().put(KEY_ELDERLY_MODE, enabled)
    }
}
