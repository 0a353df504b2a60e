package startup

import app.core.NotificationChannelHelper
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.oss.OssUtils
import com.tencent.bugly.crashreport.CrashReport

/**
 * The SDKs the app starts once the user has agreed to the privacy policy (push, crash reports, the
 * OSS client, the notification channels), for a main screen that opens without the splash having
 * started them. Starting them again does no harm.
 */
object StartupManager {

    @JvmStatic
    fun init() {
        val app = BaseApplication.getInstance() ?: return
        JPushInterface.init(app)
        JCollectionAuth.setAuth(app, true)
        CrashReport.initCrashReport(app, "YOUR_BUGLY_APP_ID", false)
        OssUtils.fetchStsData()
        NotificationChannelHelper.createChannels(app)
    }
}
