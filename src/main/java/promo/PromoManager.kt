/*
 * Talks to the backend for adverts, announcements, app version info and a few reports, always
 * through OkHttp3Utils asynchronous callbacks. A single lazily created instance holds the only
 * shared state, the update listener. checkAppVersion hands its result to that listener, so
 * setUpdateInfoListener must be called first or the result is dropped. fetchAdverts passes the
 * server list to syncAdverts, which brings the local advert table in line with it and downloads
 * changed pictures before saving each row. checkNewAnnouncement stores a new announcement id in
 * preferences, and requestAnnouncement reads it back to load the list.
 */
package promo

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.BaseDataBean
import com.bridarex.baselib.database.AdvertDbHelper
import com.bridarex.baselib.database.entity.AdvertEntity
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AdvertBean
import com.bridarex.cn.aiothd.bean.AnnouncementBean
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import com.bridarex.cn.aiothd.bean.AppUpdateInfoBean
import app.config.AppConstants
import app.config.ServerConfig
import app.core.RequestParams
import app.reminder.KeyValueSlot
import icons.AnnouncementIconProvider
import config.PathConfig
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Call
import org.greenrobot.eventbus.EventBus

/**
 * 资讯公告管理器
 * 负责获取广告、公告信息，以及版本更新检查
 */
class PromoManager {
    companion object {
        /**
         * The lazy delegate is synchronized by default, so callers on different threads get the
         * same object on first access.
         */
        val instance: PromoManager by lazy { PromoManager() }
    }

    /**
     * Stays null until setUpdateInfoListener runs, and each call replaces the previous callback;
     * while null, update results from checkAppVersion are discarded.
     */
    private var updateInfoListener : ((message : String, version : String) -> Unit)? = null

    /**
     * A null or empty imei sends nothing. A success flag of 1 shows a toast and posts a
     * "NeedRefresh" KeyValueSlot on EventBus so subscribers reload; a null body shows the fetch
     * failure toast; network errors and other flags are ignored.
     */
    fun unbindDoorbell(context: Context, imei: String?) {
        if (!imei.isNullOrEmpty()) {
            val unBindUrl = ServerConfig.getServerPath("message/unBind", 259)
            val param = UrlParamUtil.toDataMap(RequestParams.buildDeviceCmdSign(imei,""))
            OkHttp3Utils.getInstance().postAsync(unBindUrl, param, object : JsonCallback<BaseDataBean?>() {
                override fun onError(call: Call, e: IOException) {}
                override fun onSuccess(deviceInfo: BaseDataBean?) {
                    if (deviceInfo != null) {
                        if (1 == deviceInfo.is_success ) {
                            ToastUtil.showBottom2(context, context.resources.getString(R.string.doorbell_unbind_successful))
                            //通知需要刷新
                            EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
                        }
                    } else {
                        ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
                    }
                }
            })
        }
    }

    /**
     * 获取广告,比较广告相关属性内容，如果有变化，更新图片，写入数据表
     */
    private fun syncAdverts(advertList: List<AdvertBean.Advert>?, context: Context) {
        // A null or empty server list counts as "no adverts": the whole table is cleared and
        // nothing is downloaded.
        if (advertList == null || advertList.isEmpty()) {
            //删除原有的广告
            AdvertDbHelper.deleteAllAdverts(context)
            return
        }

        // 1.删除原有的，服务器已经删除的广告信息
        val oldAdvertList = AdvertDbHelper.queryAllAdverts(context)
        // Starts from a copy of every stored row and removes each one whose id is still in the
        // server list, leaving only adverts the server dropped. For example, stored ids 1, 2, 3
        // and server ids 2, 3, 4 leave row 1, which is deleted below.
        val newAdvertList : MutableList<AdvertEntity> = ArrayList(oldAdvertList)
        for (oldItem in oldAdvertList) {
            for (newItem in advertList) {
                if (oldItem.advertId == newItem.advertId) {
                    newAdvertList.remove(oldItem)
                }
            }
        }
        for (deleteItem in newAdvertList)
            AdvertDbHelper.deleteAdvert(context, deleteItem)

        // 2.处理新改的广告信息
        for (advert in advertList) {
            val existingAdvert = AdvertDbHelper.queryAdvert(context, advert.advertId)
            val advertPicName = advert.picLink
            // The picture name comes from the server and is joined onto the advert directory, so
            // it is checked before use.
            val advertPath = PathConfig.advertPicDir + File.separator + advertPicName
            // A name such as "../x.png" resolves outside the directory; such an advert is skipped
            // entirely, neither downloaded nor saved.
            if (!isInsideDir(PathConfig.advertPicDir, advertPath)) continue
            val dstFile = File(advertPath)
            // Downloads when the advert is new, any compared field differs from the stored row, or
            // the local file is missing or under 1024 bytes. A null startTime, endTime, showType
            // or showTime also triggers the download, on every sync. Unchanged adverts with a file
            // of at least 1024 bytes are left as they are.
            if (existingAdvert == null // 服务器新增的广告
                || advert.startTime == null || advert.startTime != existingAdvert.startTime
                || advert.endTime == null || advert.endTime != existingAdvert.endTime
                || advert.picLink != existingAdvert.picLink
                || advert.pageLink != existingAdvert.pageLink
                || advert.showType == null || advert.showType != existingAdvert.showType
                || advert.showTime == null || advert.showTime != existingAdvert.showTime
                || !dstFile.exists() || dstFile.length() < 1024
            ) {
                // Creates the target file and its parent directories before the download writes to
                // it.
                FileUtils.createOrExistsFile(advertPath)
                // The row is written only inside the download callback; the callback's string
                // argument reaches saveAdvertEntity but is not stored.
                OssUtils.downFromOSS(advertPicName, advertPath){
                    saveAdvertEntity(advert, advertPath, context, it)
                }
            }
        }
    }

    /**
     * 判断文件路径是否位于指定目录之下
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        // Canonical forms resolve ".." segments and symbolic links before comparing. Only parents
        // are checked, so the path must lie strictly below the base. Example: base /a/ads and path
        // /a/ads/../x.png become /a/x.png, whose parents /a and / never match, giving false.
        return try {
            val base = File(baseDir).canonicalFile
            var parent: File? = File(path).canonicalFile.parentFile
            while (parent != null) {
                if (parent == base) return true
                parent = parent.parentFile
            }
            false
        } catch (e: IOException) {
            // A path that cannot be canonicalized counts as outside the directory.
            false
        }
    }

    /**
     * 保存广告信息到数据库
     */
    private fun saveAdvertEntity(advert: AdvertBean.Advert, advertPath: String, context: Context, boolean: String) {
        // 保存广告信息
        val advertEntity = AdvertEntity()
        advertEntity.advertId = advert.advertId
        advertEntity.startTime = advert.startTime
        advertEntity.endTime = advert.endTime
        advertEntity.picLink = advert.picLink
        advertEntity.pageLink = advert.pageLink
        // picPath is the local file location, while picLink keeps the server's picture name used
        // for change detection.
        advertEntity.picPath = advertPath
        advertEntity.showType = advert.showType
        advertEntity.showTime = advert.showTime

        // 更新或新增广告
        AdvertDbHelper.saveAdvert(context, advertEntity)
    }

    /**
     * 是否有新公告检测
     * @param mHomeWorkBt 用于显示新公告标记的按钮
     * @param onSuccess 请求结果的回调
     */
    fun checkNewAnnouncement(context: Context?, mHomeWorkBt : ImageView ?,  onSuccess : (List<AnnouncementListBean.DataBean>) -> Unit) {
        // A null context or an empty stored user id returns without invoking onSuccess, so the
        // caller gets no callback at all.
        if (context == null)
            return
        val uuid = SpUtils.getString(context, "USERUID").toString()
        //用户uuid为空则返回，不需要检查
        if(TextUtils.isEmpty(uuid))
            return

        val serverPath = ServerConfig.getServerPath("admin/filter/announcement/queryNewAnnouncement", 0)
        val params = HashMap<String, String>()
        params["userId"] = uuid
        OkHttp3Utils.getInstance().postSigned(serverPath, params, object : JsonCallback<AnnouncementBean?>() {
            override fun onError(call: Call, e: IOException) {
                // A network error reports an empty list so the caller can carry on.
                onSuccess.invoke(ArrayList())
            }
            override fun onSuccess(signBean: AnnouncementBean?) {
                if (signBean != null) {
                    if (1 == signBean.is_success) {
                        // A non-null id means a new announcement exists: it is saved for
                        // requestAnnouncement to read, the button is tagged "new" with the
                        // highlighted icon, and the list is requested; onSuccess then comes from
                        // requestAnnouncement, not from here.
                        if (signBean.data.announcementId != null) {
                            SpUtils.putString(context, "announcementId", signBean.data.announcementId)
                            mHomeWorkBt?.tag = "new"
                            mHomeWorkBt?.setImageResource(AnnouncementIconProvider.getIconRes(true))
                            requestAnnouncement(context, uuid, onSuccess)
                        } else { // 没有新的公告
                            mHomeWorkBt?.tag = ""
                            mHomeWorkBt?.setImageResource(AnnouncementIconProvider.getIconRes(false))
                            onSuccess.invoke(ArrayList()) // 构造一个空列表
                        }
                    }
                } else {
                    // A null body shows a toast without calling onSuccess; a non-null body whose
                    // flag is not 1 does neither.
                    ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
                }
            }
        })
    }

    // 获取应用商店URL
    fun getAppStoreUrl(context: Context?): String {
        // A null context gives an empty URL; otherwise the package name from ScreenUtils is
        // appended to the store query.
        if (context == null) return ""
        return "https://sj.qq.com/myapp/detail.htm?apkName=" + ScreenUtils.getPackageName2(context)
    }

    // 跳转应用市场
    fun openAppStore(context: Context?) {
        if (context == null) return
        // Passes the package name, a store package, a flag and the web URL from getAppStoreUrl;
        // how they are used is decided inside ScreenUtils.openAppMarket.
        ScreenUtils.openAppMarket(context, context.packageName, "com.tencent.android.qqdownloader", true, getAppStoreUrl(context))
    }

    // 上报众筹统计
    fun reportCrowdFundingCount(cfId: String?) {
        // A null or empty id sends nothing; the response and any error are ignored.
        if (cfId.isNullOrEmpty()) return
        val serverPath = ServerConfig.getServerPath("admin/filter/crowdFunding/count", 0)
        val params = HashMap<String, String>()
        params["cfId"] = cfId
        OkHttp3Utils.getInstance().postSigned(serverPath, params, object : JsonCallback<BaseBean?>() {
            override fun onError(call: Call, e: IOException) {}
            override fun onSuccess(signBean: BaseBean?) {}
        })
    }

    // 获取广告
    fun fetchAdverts(context: Context?) {
        if (context == null) return

        // Builds a GET URL with an empty body string, so no filters are sent.
        val url = ServerConfig.getBodyFromServer("admin/filter/advert/getAdvertLists", "", 0)
        OkHttp3Utils.getInstance().getAsync(url, object : JsonCallback<AdvertBean>() {
            override fun onError(call: Call, e: IOException) {
                // A network error leaves the stored adverts untouched.
            }
            override fun onSuccess(adBean: AdvertBean) {
                // Any flag other than 1 leaves the table untouched, while a successful reply with
                // a null or empty data list clears it through syncAdverts.
                if(adBean.is_success== 1) {
                    syncAdverts(adBean.data, context)
                }
            }
        })
    }

    // 请求公告
    private fun requestAnnouncement(context: Context, uuid: String,  isSuccess : (List<AnnouncementListBean.DataBean>) -> Unit) {
        // Reads the id that checkNewAnnouncement stored just before calling this method.
        val announcementId = SpUtils.getString(context, "announcementId")
        val serverPath = ServerConfig.getServerPath("admin/filter/announcement/getAnnouncement", 0)
        val params = HashMap<String, String>()
        params["announcementId"] = announcementId
        // Requests page "0" with a number of "4", together with the id and user.
        params["number"] = "4"
        params["page"] = "0"
        params["userId"] = uuid
        OkHttp3Utils.getInstance().postSigned(serverPath, params, object : JsonCallback<AnnouncementListBean?>() {
            override fun onError(call: Call, e: IOException) {
                isSuccess(ArrayList())
            }
            override fun onSuccess(announcementListBean: AnnouncementListBean?) {
                if (announcementListBean == null) {
                    ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
                    return
                }
                // This status sends the user to the login screen instead of returning a list; in
                // that case, for null data and for other flags, the callback is not invoked.
                if (500713 == announcementListBean.is_success) {
                    Router.jumpToLogin(context,true,true)
                } else if (1 == announcementListBean.is_success) {
                    val announcements = announcementListBean.data
                    if (announcements != null) {
                        isSuccess(announcements)
                    }
                }
            }
        })
    }

    // 版本检查更新
    fun checkAppVersion(context: Context?) {
        if (context == null) return
        
        val currentVersionName = ScreenUtils.getAppVersionName()
        val uuid = SpUtils.getString(context, "USERUID")
        val phone = SpUtils.getString(context, "PHONE")

        // Both the version name and the stored user id must be non-empty, or no request is made;
        // the phone may be empty.
        if (uuid.length == 0 || currentVersionName.length == 0) return
        
        val serverPath = ServerConfig.getServerPath("admin/filter/appversion/queryVersionInfo", 0)
        val param = RequestParams.buildLoginSign("android", currentVersionName, uuid, phone)
        OkHttp3Utils.getInstance().postAsync(serverPath, UrlParamUtil.toDataMap(param), object : JsonCallback<AppUpdateInfoBean?>() {
            override fun onError(call: Call, e: IOException) {}
            
            override fun onSuccess(info: AppUpdateInfoBean?) {
                if (info == null) {
                    ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
                    return
                }

                if (1 == info.is_success) {
                    val appUpdateInfo = info.data
                    val versionNo = appUpdateInfo.topVersionNo
                    if (versionNo != null && versionNo.isNotEmpty()) {
                        // The versions are compared part by part, numerically where possible. For
                        // example, "1.2.0" is before "1.3.0", so the server version counts as newer.
                        if (compareVersionNames(currentVersionName, versionNo) < 0) {
                            val des = appUpdateInfo.des
                            if (des != null && des.isNotEmpty()) {
                                // Only a non-empty description is delivered; literal backslash-n
                                // sequences in the server text become real line breaks.
                                val message = appUpdateInfo.des.replace("\\n", "\n")
                                // The listener gets the message and the server version; without a
                                // registered listener nothing happens.
                                updateInfoListener?.let { it(message, versionNo) }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Reports an open record with the stored phone and fixed values "2" and "2"; the response and
     * any error are ignored.
     */
    fun reportOpenRecord(context: Context?) {
        val userPhone = SpUtils.getString(context, "PHONE")
        val serverPath = ServerConfig.getServerPath("admin/filter/open/record", 0)
        val params = RequestParams.buildAddressSign(userPhone, "2", "2")
        OkHttp3Utils.getInstance().postAsync(serverPath, UrlParamUtil.toDataMap(params), object : JsonCallback<BaseBean?>() {
            override fun onError(call: Call, e: IOException) {}
            override fun onSuccess(bean: BaseBean?) {}
        })
    }

    /**
     * Registers the callback that checkAppVersion uses; it must run before that check to receive
     * its result.
     */
    fun setUpdateInfoListener(onQueryUpdateInfo : (msg :String, version: String) -> Unit) {
        updateInfoListener = onQueryUpdateInfo
    }

    /**
     * Splits both names on dots and pads the shorter one with "0", so "1.2" equals "1.2.0". Each
     * pair compares numerically when both parts parse as Int, otherwise as strings: "10" against
     * "9" is positive, but "1a" against "9" is negative by character order. The first non-zero
     * difference decides, and a negative result means a is older.
     */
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
