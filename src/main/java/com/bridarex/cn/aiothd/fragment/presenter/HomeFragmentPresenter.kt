/*
 * Serves as the home screen's presenter, sending network requests and handling each reply in a
 * private HttpCallback subclass for one feature: device unbinding and local cleanup, advert sync,
 * announcements, app version checks, open records and crowdfunding counts. Each public method
 * reads what it needs from SpUtils or its arguments and builds a URL through ApiConfig. It then
 * hands the request and a callback to the shared OkHttp3Utils instance, and the result reaches the
 * UI through toasts, EventDispatcher events, ImageView changes or caller-supplied lambdas.
 * Announcements need two ordered requests: the first stores an announcementId in SpUtils, which
 * the second then reads back. The only mutable state kept on the singleton is the update-info
 * listener.
 */
package com.bridarex.cn.aiothd.fragment.presenter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import org.greenrobot.eventbus.EventBus
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.AfterBindBean
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.BaseDataBean
import com.bridarex.baselib.database.AdvertDbHelper
import com.bridarex.baselib.database.entity.AdvertEntity
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AdvertBean
import com.bridarex.cn.aiothd.bean.AnnouncementBean
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import com.bridarex.cn.aiothd.bean.AppUpdateInfoBean
import app.config.ServerConfig
import app.core.RequestParams
import config.PathConfig
import app.reminder.KeyValueSlot
import icons.AnnouncementIconProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import java.io.File
import java.io.IOException

/**
 * 首页Fragment的Presenter
 * 调用本Presenter方法，使用getInstance()方法【单例】
 */
class HomeFragmentPresenter {

    companion object {
        // Lazy delegate for Kotlin singleton
        private val sharedInstance by lazy {
            HomeFragmentPresenter()
        }

        fun getInstance(): HomeFragmentPresenter {
            return sharedInstance
        }
    }

    fun unbindDevice(context: Context, deviceId: String?) {
        // A null or empty id returns before any request, so no callback runs and no toast appears.
        if (deviceId == null || deviceId.isEmpty()) {
            return
        }

        val baseUrl = ServerConfig.getServerPath("message/unBind", 259)
        val params  = UrlParamUtil.toDataMap(RequestParams.buildDeviceCmdSign(deviceId, ""))

        OkHttp3Utils.getInstance().postForm(baseUrl, params, UnbindCallback(context))
    }

    private class UnbindCallback(private val context: Context) : HttpCallback<BaseDataBean?>() {
        override fun onFailure(call: Call, e: IOException) {
            // 失败不提示
        }

        /**
         * Only a null bean or is_success == 1 gives feedback; any other code is ignored silently,
         * and the "NeedRefresh" event is posted only after a successful unbind.
         */
        override fun onResponse(bean: BaseDataBean?) {
            if (bean == null) {
                ToastUtil.showError(context, context.resources.getString(R.string.failed_to_get_data))
            } else if (1 == bean.is_success) {
                ToastUtil.showSuccess(context, context.resources.getString(R.string.doorbell_unbind_successful))
                EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
            }
        }
    }

    // ======================= 设备解绑后请求接口状态重置和接口调用 start =======================

    fun requestAfterUnbind(

        context: Context,
        deviceId: String,
        type: Int
    ) {
        val map = HashMap<String, String>().apply {
            put("deviceId", deviceId)
        }

        // 根据设备类型判断请求地址
        val url = if (!ServerConfig.isGroupTwo(type)) {
            ServerConfig.getServerPath("afterUnBind", 3)
        } else {
            if (22 == type) {
                ServerConfig.getServerPath("afterUnBind", 2)
            } else {
                ServerConfig.getServerPath("afterUnBind", 2)
            }
        }

        // type and deviceId are captured in the callback because cleanup runs only after the
        // server confirms, not when the request is sent.
        OkHttp3Utils.getInstance().postForm(url, map, AfterUnbindCallback(context, type, deviceId))
    }

    private class AfterUnbindCallback(
        private val context: Context,
        private val type: Int,
        private val deviceId: String
    ) : HttpCallback<AfterBindBean?>() {
        override fun onFailure(call: Call, e: IOException) {
            // 不提示
        }

        override fun onResponse(bean: AfterBindBean?) {
            if (bean == null) {
                ToastUtil.showError(context, context.resources.getString(R.string.failed_to_get_data))
            } else if (1 == bean.is_succcess) {
                ToastUtil.showSuccess(context, context.resources.getString(R.string.doorbell_unbind_successful))

                // 解绑成功后, 删除本地缓存信息
                val devicePic = SimThumbnailUtils.getThumbnailDir(context, type, deviceId)
                val deviceThumbnail = SimThumbnailUtils.getThumbnailFilePath(context, type,

                    deviceId)

                // 删除本地缓存信息
                if (!ServerConfig.isGroupFour(type)) {
                    FileUtils.delete(devicePic)
                    val userId = SpUtils.getString(context, "USERUID")
                    if (3 == type) {
                        FileUtils.delete(PathConfig.typeThreeCacheDir + "/" + userId + "/" + deviceId)
                        FileUtils.delete(PathConfig.typeThreeDataDir + "/" + userId + "/" + deviceId)
                        FileUtils.delete(PathConfig.typeThreeExtraDir + "/" + userId + "/" + deviceId)
                    } else {
                        FileUtils.delete(PathConfig.deviceCacheDir + "/" + userId + "/" + deviceId)
                        FileUtils.delete(PathConfig.deviceDataDir + "/" + userId + "/" + deviceId)
                        FileUtils.delete(PathConfig.deviceExtraDir + "/" + userId + "/" + deviceId)
                    }
                    // The sharedDeviceDir path is passed for every multi-file type, whichever
                    // branch ran above.
                    FileUtils.delete(PathConfig.sharedDeviceDir + "/" + userId + "/" + deviceId)
                } else {
                    // With a single cache file, type 22 passes the picture path and all other
                    // types the thumbnail path.
                    if (22 == type) {
                        FileUtils.delete(devicePic)
                    } else {
                        FileUtils.delete(deviceThumbnail)
                    }
                }
            }
        }
    }

    // ======================= 设备解绑后请求接口状态重置和接口调用 end =======================

    // ======================= 同步广告信息 start =======================

    fun syncAdverts(list: List<AdvertBean.Advert>?,      context: Context?) {
        // A null or empty server list means no adverts are wanted, so every stored advert is
        // dropped rather than compared.
        if (list == null || list.size == 0) { // 无广告信息, 删除数据库所有数据
            AdvertDbHelper.deleteAllAdverts(context)
        } else { // 有更新的广告信息
            val dbList = AdvertDbHelper.queryAllAdverts(context)
            // delList starts as a copy of all stored rows and loses each row whose advertId
            // appears in the server list; rows left over are those the server no longer sends.
            val delList = ArrayList(dbList)
            for (entity in dbList!!) {
                for (advert in list) {
                    if (entity.advertId == advert.advertId) {
                        delList.remove(entity)
                    }
                }
            }
            for (delAd in delList) {
                AdvertDbHelper.deleteAdvert(context, delAd)
            } // 删除服务端已不存在的广告

            // Each server advert is then compared with its stored row and re-downloaded when
            // anything differs.
            for (advert in list) {
                // 查询数据库
                val dbAd = AdvertDbHelper.queryAdvert(context, advert.advertId)

                val adPicUrlTemp = advert.picLink
                val adPicPath = PathConfig.advertPicDir + File.separator + adPicUrlTemp
                val adPicFile = File(adPicPath)
                // A picLink that resolves outside the advert directory is skipped entirely, with
                // no download and no database write.
                if (!isInsideAdvertDir(adPicFile)) continue

                // 判断两边信息是否一致
                var isEqual = true
                // The file checks also force a refresh when the local image is missing or
                // truncated: an 800-byte file fails the 1024-byte minimum even if every stored
                // field matches.
                if (dbAd == null || advert.startTime != dbAd.startTime
                    || advert.endTime != dbAd.endTime
                    || advert.picLink != dbAd.picLink
                    || advert.pageLink != dbAd.pageLink
                    || advert.showType != dbAd.showType
                    || advert.showTime != dbAd.showTime
                    || !adPicFile.exists()
                    || adPicFile.length() < 1024
                ) {
                    isEqual = false
                }

                if (!isEqual) { // 信息不同, 进行更新
                    FileUtils.createOrExistsFile(adPicPath)
                    // 下载广告图片并保存到数据库
                    MainScope().launch(Dispatchers.IO) {
                        OssUtils.downFromOSS(adPicUrlTemp, adPicPath) {
                            val entity = AdvertEntity().apply {
                                advertId = advert.advertId
                                startTime = advert.startTime
                                endTime = advert.endTime
                                picLink = advert.picLink
                                pageLink = advert.pageLink
                                picPath = adPicPath
                                showType = advert.showType
                                showTime = advert.showTime
                            }

                            // 更新广告信息到数据库
                            AdvertDbHelper.saveAdvert(context, entity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths so ".." segments and symlinks are resolved first: with base /a/ads,
     * a picLink of ../x.png becomes /a/x.png and is rejected.
     */
    private fun isInsideAdvertDir(file: File): Boolean {
        return try {
            val basePath = File(PathConfig.advertPicDir).canonicalPath
            val targetPath = file.canonicalPath
            // The trailing separator stops a sibling such as /a/ads2/x.png from matching the
            // prefix /a/ads; an IOException while resolving counts as outside.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            targetPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    // ======================= 同步广告信息 end =======================

    // ======================= 请求公告信息 start =======================

    fun queryNewAnnouncement(
        context: Context?,
        view: ImageView?,
        onSuccess: (List<AnnouncementListBean.DataBean?>?) -> Unit
    ) {
        // A null context or a missing user id returns without calling onSuccess, so the caller
        // gets no callback at all in those cases.
        if (context == null) return

        val userId = SpUtils.getString(context, "USERUID").toString()
        if (TextUtils.isEmpty(userId)) return

        val url = ServerConfig.getServerPath("admin/filter/announcement/queryNewAnnouncement", 0)
        val params = HashMap<String, String>().apply {
            put("userId", userId)
        }

        OkHttp3Utils.getInstance().getWithParams(url, params,

            AnnouncementQueryCallback(context, view, this, userId, onSuccess))
    }

    /**
     * Holds the presenter so that, once a new announcement is seen, it can chain the list request
     * with the same userId and onSuccess.
     */
    private class AnnouncementQueryCallback(
        private val context: Context,
        private val view: ImageView?,
        private val presenter: HomeFragmentPresenter,
        private val userId: String,
        private val onSuccess: (List<AnnouncementListBean.DataBean?>?) -> Unit
    ) : HttpCallback<AnnouncementBean?>() {
        /**
         * A network failure reports an empty list, so the caller can still clear its loading
         * state.
         */
        override fun onFailure(call: Call, e: IOException) {
            onSuccess(ArrayList())
        }

        override fun onResponse(bean: AnnouncementBean?) {
            if (bean == null) {
                ToastUtil.showError(context, context.resources.getString(R.string.failed_to_get_data))
            } else if (1 == bean.is_success) {
                // The announcementId must be stored before getAnnouncement runs, because that
                // method reads it back from SpUtils. The ImageView tag "new" or "" records which
                // icon state is shown.
                if (bean.data.announcementId != null) {
                    SpUtils.putString(context, "announcementId", bean.data.announcementId)
                    view?.tag = "new"
                    if (view != null) {
                        view.setImageResource(AnnouncementIconProvider.getIconRes(true))
                    }
                    // onSuccess is not called here; it is passed on and invoked later by
                    // AnnouncementListCallback.
                    presenter.getAnnouncement(context, userId, onSuccess) // 查询最新公告，每次4条
                } else {
                    view?.tag = ""
                    view?.setImageResource(AnnouncementIconProvider.getIconRes(false))
                    onSuccess(ArrayList())
                }
            }
        }
    }

    /**
     * Requests the first page (page 0) of up to 4 announcements, keyed by the announcementId that
     * the query step last stored.
     */
    fun getAnnouncement(
        context: Context,
        userId: String,
        onSuccess: (List<AnnouncementListBean.DataBean?>?) -> Unit
    ) {
        val announcementId = SpUtils.getString(context, "announcementId")
        val url = ServerConfig.getServerPath("admin/filter/announcement/getAnnouncement", 0)
        val params = HashMap<String, String>().apply {
            put("announcementId", announcementId)
            put("number", "4")
            put("page", "0")
            put("userId", userId)
        }

        OkHttp3Utils.getInstance().getWithParams(url, params, AnnouncementListCallback(context,
            onSuccess))
    }

    private class AnnouncementListCallback(
        private val context: Context,
        private val onSuccess: (List<AnnouncementListBean.DataBean?>?) -> Unit
    ) : HttpCallback<AnnouncementListBean?>() {
        override fun onFailure(call: Call, e: IOException) {
            onSuccess(ArrayList())
        }

        override fun onResponse(bean: AnnouncementListBean?) {
            if (bean == null) {
                ToastUtil.showError(context, context.resources.getString(R.string.failed_to_get_data))
            } else if (500713 == bean.is_success) {
                Router.jumpToLogin(context, true, true)
            } else if (1 == bean.is_success) {
                val list = bean.data
                if (list != null) {
                    onSuccess(list)
                }
            }
        }
    }

    // ======================= 请求公告信息 end =======================

    // ======================= 检查APP版本 start =======================

    private var updateInfoListener: ((String, String) -> Unit)? = null

    /**
     * Sends the installed version name, user id and phone; an empty user id or version name
     * returns without any request.
     */
    fun checkAppVersion(context: Context?) {
        if (context == null) return

        val oldVersion = ScreenUtils.getAppVersionName()
        val userId = SpUtils.getString(context, "USERUID")
        val phone = SpUtils.getString(context, "PHONE")

        if (userId!!.isEmpty() || oldVersion!!.isEmpty()) return

        val url = ServerConfig.getServerPath("admin/filter/appversion/queryVersionInfo", 0)
        // 构建请求参数
        val params = UrlParamUtil.toDataMap(
            RequestParams.buildLoginSign(
                "android",
                oldVersion,
                userId,
                phone!!
            )
        )

        // The callback gets the current version and this presenter so it can read
        // updateInfoListener when the reply arrives, not when the request is sent.
        OkHttp3Utils.getInstance().postForm(url, params, AppVersionCallback(context, oldVersion, this))
    }

    private class AppVersionCallback(
        private val context: Context,
        private val currentVersion: String,
        private val presenter: HomeFragmentPresenter
    ) : HttpCallback<AppUpdateInfoBean?>() {

        override fun onFailure(call: Call, e: IOException) {
            // 失败什么都不做
        }

        override fun onResponse(bean: AppUpdateInfoBean?) {
            if (bean == null) {
                ToastUtil.showError(context, context.resources.getString(R.string.failed_to_get_data))
                return
            }

            if (1 == bean.is_success) {
                val info = bean.data
                val newVersion = info.topVersionNo
                // An update is reported only when topVersionNo is non-empty and, compared part by
                // part (numerically where possible), the current version is before it; an empty
                // description suppresses the callback even then.
                if (!newVersion.isNullOrEmpty() && compareVersionNames(currentVersion, newVersion) < 0) {
                    // 发现新版本
                    val updateInfo = info.des
                    if (!updateInfo.isNullOrEmpty()) {
                        // 格式化输出
                        val finalInfo = updateInfo.replace("\\n", "\n")
                        // 对外输出
                        presenter.updateInfoListener?.invoke(finalInfo, newVersion)
                    }
                }
            }
        }

        private fun compareVersionNames(a: String, b: String): Int {
            val pa = a.split(".")
            val pb = b.split(".")
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val sa = pa.getOrNull(i)?.trim() ?: "0"
                val sb = pb.getOrNull(i)?.trim() ?: "0"
                val na = sa.toIntOrNull()
                val nb = sb.toIntOrNull()
                val c = if (na != null && nb != null) na.compareTo(nb) else sa.compareTo(sb)
                if (c != 0) return c
            }
            return 0
        }
    }

    /**
     * Only one listener is kept on the shared instance, so each call replaces the previous one; if
     * none is set, update info is dropped silently.
     */
    fun setOnQueryUpdateInfoListener(onQueryUpdateInfo: (String, String) -> Unit) {
        updateInfoListener = onQueryUpdateInfo
    }

    // ======================= 检查APP版本 end =======================

    // ======================= 记录开屏信息 start =======================

    fun recordOpen(context: Context) {
        // Posts the stored phone number with two fixed "2" values; the reply and any failure are
        // both ignored, so this is fire-and-forget.
        val phoneNumber = SpUtils.getString(context, "PHONE")
        val url = ServerConfig.getServerPath("admin/filter/open/record", 0)

        val map = UrlParamUtil.toDataMap(
            RequestParams.buildAddressSign(
                phoneNumber!!,
                "2",
                "2"
            )
        )

        OkHttp3Utils.getInstance().postForm(url, map, OpenRecordCallback())
    }

    private class OpenRecordCallback : HttpCallback<BaseBean?>() {
        override fun onFailure(call: Call, e: IOException) {
            // 失败什么都不做
        }

        override fun onResponse(bean: BaseBean?) {
            // 不处理结果
        }
    }

    // ======================= 记录开屏信息 end =======================

    // ======================= 获取AppStore地址 start =======================

    fun getAppStoreUrl(context: Context?): String {
        // Without a context there is no package name to add, so an empty string is returned.
        if (context == null) return ""
        return "https://sj.qq.com/myapp/detail.htm?apkName=" + ScreenUtils.getPackageName2(context)
    }

    fun openAppStore(context: Context?) {
        context?.let {
            val targetPackage = "com.tencent.android.qqdownloader"
            // Passes the app's own package, a specific market package, and the web URL from
            // getAppStoreUrl to ScreenUtils.openAppMarket; a null context does nothing.
            ScreenUtils.openAppMarket(it, it.packageName, targetPackage, true, getAppStoreUrl(it))
        }
    }

    // ======================= 获取AppStore地址 end =======================

    // ======================= 查询众筹产品对应的预约购买数 start =======================

    fun queryCrowdFundingCount(cfId: String?) {
        // Requests are sent only for a non-empty cfId, and OkHttp3Utils never hands the reply to
        // any caller.
        if (cfId.isNullOrEmpty()) return
        val url = ServerConfig.getServerPath("admin/filter/crowdFunding/count", 0)
        val map = HashMap<String, String>().apply {
            put("cfId", cfId)
        }
        // 调用网络请求
        OkHttp3Utils.getInstance().getWithParams(url, map, CrowdFundingCountCallback())
    }

    private class CrowdFundingCountCallback : HttpCallback<BaseBean?>() {
        override fun onFailure(call: Call, e: IOException) {
            // 失败不处理
        }

        override fun onResponse(bean: BaseBean?) {
            // 不处理结果
        }
    }

    // ======================= 查询众筹产品对应的预约购买数 end =======================

    // ======================= 请求广告 start =======================

    fun fetchAdverts(context: Context?) {
        if (context == null) return

        val url = ServerConfig.getBodyFromServer("admin/filter/advert/getAdvertLists", "", 0)
        OkHttp3Utils.getInstance().get(
            url,
            object : HttpCallback<AdvertBean>() {
                // A failed request leaves the stored adverts unchanged.
                override fun onFailure(call: Call, e: IOException) {
                }
                override fun onResponse(adBean: AdvertBean) {
                    // A reply whose is_success is not 1 leaves the stored adverts unchanged.
                    if (adBean.is_success == 1) {
                        syncAdverts(adBean.data, context)
                    }
                }
            }
        )
    }

    // ======================= 请求广告 end =======================
}
