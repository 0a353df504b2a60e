/*
 * Keeps membership and permission state in process-wide LiveData and in VipDatabase, and refreshes
 * both from the server through HttpUtils. Results for the signed-in user go to vipLiveData and
 * results for a shared device owner go to shareVipLiveData. saveVipToDb stores every non-null
 * result, and loadShareVip reads that store first. Permission checks are handed to
 * PermissionManager and their results are posted to permissionLiveData.
 */
package com.bridarex.vip.app

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.vip.data.PermissionData
import com.bridarex.vip.data.ShareAccountData
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.database.VipDatabase
import com.bridarex.vip.http.HttpUtils
import com.bridarex.vip.manager.PermissionManager
import app.config.ServerConfig
import share.data.Record

class VipApp : BaseApplication() {

    companion object {
        /**
         * Until a check posts, observers see no permission, deadline "0", an empty uid and the
         * time the companion was first used.
         */
        val permissionLiveData = MutableLiveData(
            PermissionData(false, "0", "", (System.currentTimeMillis()).toString())
        )
        val vipLiveData = MutableLiveData<UserVipData>()
        val shareVipLiveData = MutableLiveData<UserVipData>()

        /**
         * 查询用户会员信息并保存到本地数据库
         */
        fun refreshVip(context: Context, userId: String, isShared: Boolean = false) {
            // 当前用户直接从服务器刷新
            if (SpUtils.getString(context, "USERUID") == userId) {
                // The signed-in user, matched by the USERUID preference, takes this path, so
                // isShared is ignored and only vipLiveData changes.
                refreshCurrentUser(context)
                return
            }
            HttpUtils.getVipStatus(userId, {
                if (isShared) {
                    // The result is posted even when it is null; a failed request posts nothing
                    // and leaves the stored record unchanged.
                    shareVipLiveData.postValue(it)
                }
                // 保存信息到本地数据库
                if (it != null) {
                    saveVipToDb(context, it)
                }
            }, {
            })
        }


        fun fetchDeviceUids(context: Context, onSuccess: (List<ShareAccountData>) -> Unit) {
            val list =
                DeviceDbUtils.queryByTypes(context, ServerConfig.deviceTypes.toList())
            // 只取没有 originalUid 的设备
            val filter = list.filter { it.originalUid.isNullOrEmpty() }
            // Only devices with no originalUid are sent: A (null), B ("x") and C (null) give
            // "A,C".
            val deviceIds = filter.joinToString(",") { it.deviceId }
            HttpUtils.getListByDeviceIds(context, deviceIds, onSuccess)
        }


        /**
         * 检查用户权限
         */
        fun checkPermission(activity: AppCompatActivity, uid: String) {
            // Each call makes a new PermissionManager and posts its four callback values as one
            // PermissionData.
            PermissionManager().checkPermission(activity, uid) { hasPermission, deadlineDay, forUid, systemTimestamp ->
                permissionLiveData.postValue(PermissionData(hasPermission, deadlineDay, forUid, systemTimestamp))
            }
        }

        /**
         * 查询当前是否有活动
         */
        fun queryActivity(context: Context, onSuccess: (Boolean) -> Unit) {
            HttpUtils.queryShowActivity(
                context,
                {
                    // The result is true only for a successful reply with a non-empty id; a failed
                    // request also gives false.
                    onSuccess(!it.id.isNullOrEmpty())
                },
                {
                    onSuccess(false)
                })
        }

        fun loadShareVip(shareOriginalUserId: String, onSuccess: (UserVipData?) -> Unit) {
            val context = BaseApplication.getContext()
            // A stored record is used as is; the server is asked only when none exists.
            val record = VipDatabase.queryRecord(context, shareOriginalUserId)
            // 数据库没有保存会员信息，从服务器查询
            if (record == null) {
                HttpUtils.getVipStatus(shareOriginalUserId, {
                    onSuccess.invoke(it)
                    // 保存信息到本地数据库
                    if (it != null) {
                        saveVipToDb(BaseApplication.getContext(), it)
                    }
                }, {
                    onSuccess.invoke(null)
                })
                return
            }
            // The membership is rebuilt from the columns saveVipToDb writes, and the expiration
            // time is read back from account.
            val data = UserVipData(
                record.enabled,
                record.code,
                record.remark,
                record.name
            )
            data.memberExpirationTime = record.account
            onSuccess.invoke(data)
        }

        fun refreshCurrentUser(context: Context) {
            val userId = SpUtils.getString(context, "USERUID")
            HttpUtils.getVipStatus(userId, {
                // Even a null result is posted; a failed request leaves vipLiveData and the stored
                // record unchanged.
                vipLiveData.postValue(it)

                if (it != null) {
                    saveVipToDb(context, it)
                }
            }, {
            })
        }

        // The names Home, Me and the music box call these by.

        /** The current user's membership. */
        fun getUserVipLiveData(): MutableLiveData<UserVipData> = vipLiveData

        /**
         * refreshUserVip and refreshVipState only forward to refreshCurrentUser.
         */
        fun refreshUserVip(context: Context) = refreshCurrentUser(context)

        fun refreshVipState(context: Context) = refreshCurrentUser(context)

        /** The membership of a shared device's owner, posted to shareVipLiveData and saved. */
        fun checkDeviceVip(context: Context, originalUid: String) = refreshVip(context, originalUid, true)

        fun queryPermission(activity: AppCompatActivity, uid: String) = checkPermission(activity, uid)

        fun saveVipToDb(context: Context, data: UserVipData) {
            val record = Record()
            // Record columns carry membership fields: enabled holds the expiration flag, account
            // the expiration time (empty when null), name the user id, code the phone and remark
            // the server timestamp.
            record.enabled = data.isMemberExpiration
            record.account = data.memberExpirationTime ?: ""
            record.name = data.userId
            record.code = data.phone
            // 保存时间戳用
            record.remark = data.systemTimestamp


            VipDatabase.saveRecord(context, record)
        }
    }
}
