package camera

import com.DalleNex.IOTC.MyCamera
import com.bridarex.baselib.util.LogUtils2

/**
 * Log line of a home-card preview stream: which camera started or stopped showing.
 */
object CameraStatsUtils {
    @JvmStatic
    fun logState(camera: MyCamera?, state: String) {
        LogUtils2.info("preview ${camera?.uid} $state")
    }
}
