/*
 * Binds one row per device: online state, name and room, a mode badge for one device group, a
 * thumbnail, a private overlay driven by shared-permission settings and, in multi-screen mode, an
 * inline video monitor. Data enters through C0, which refills devices before handing it to the
 * base, and Q binds each row and appends its holder to holders. clearDeleteState,
 * showDeleteOption, isDeleteShown and showPlayIconById scan that holder list by position.
 * selectedPosition links the delete layer to the click handlers, which ignore taps on the selected
 * row. Navigation, deletion and playback leave through three listeners set by the host, and
 * release drops them together with the holders.
 */
package app.adapter2

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.TrafficSpeedMonitor
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.base.BridaRexApplication
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.simtutk.widget.SVideoMonitor
import com.bridarex.tencent_iot.view.TencentMonitor
import com.bridarex.vip.manager.PermissionManager
import com.tutk.IOTC.VideoMonitor
import app.config.ServerConfig
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat

/**
 * A mode of 1 turns on the multi-screen video layout in every row.
 */
class DeviceListAdapter2(
    private val activity: AppCompatActivity,
    deviceInfoEntities: List<DeviceInfoEntity>,
    private val mode: Int
) : BaseQuickAdapter<DeviceInfoEntity, BaseViewHolder>(R.layout.fragment_home_baby_item) {
    /**
     * Called with the bound position when the row's delete button is tapped.
     */
    private var onDeleteListener: ((Int) -> Unit)? =
        null
    /**
     * Receives, from openDevice, the position, permissionStatus, babyVoicePermission, whether the
     * message-tips entry was used, and the raw permission JSON.
     */
    private var jumpToLiveVideoListener: ((Int, Int, Int, Boolean, String?) -> Unit)? =
        null
    /**
     * Receives the position, the row's monitor view (null for device types without one), and true
     * to start or false to stop.
     */
    private var multiPlayListener: ((Int, View?, Boolean) -> Unit)? =
        null
    /**
     * The adapter's own copy of the data; openDevice reads permission fields from it by position.
     */
    private val devices = mutableListOf<DeviceInfoEntity>()

    /**
     * Every holder passed to Q is appended here, and lookups take the first holder whose position
     * matches.
     */
    private val holders = mutableListOf<BaseViewHolder>()

    /**
     * A value of -1 means that no row shows its delete layer.
     */
    private var selectedPosition = -1

    init {
        // The initial data goes through the override so that devices is filled as well.
        setNewData(deviceInfoEntities)
    }

    /**
     * A null list leaves the adapter empty.
     */
    override fun setNewData(list: List<DeviceInfoEntity>?) {
        devices.clear()
        list?.let {
            devices.addAll(it)
        }
        super.setNewData(devices)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun createVideoView(
        layout: RelativeLayout,
        deviceType: Int,
        playIv: ImageView
    ): View? {
        // The container is emptied first so that rebinding a recycled row doesn't stack monitors.
        // Type 9 gets an SVideoMonitor, group-five types get a TencentMonitor, and types 3 and 5
        // get a VideoMonitor. Any other type gets no monitor but still gets the play icon.
        layout.removeAllViews()
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val monitor: View?
        monitor = if (deviceType == 9) {
            SVideoMonitor(mContext)
        } else if (ServerConfig.isGroupFive(deviceType)) {
            TencentMonitor(mContext)
        } else if (deviceType == 3 ||
            deviceType == 5
        ) {
            VideoMonitor(mContext).apply {
                // The touch listener returns false, so the event is not consumed and the monitor's
                // click listener can still fire.
                setOnTouchListener { v, event -> false }
            }
        } else {
            null
        }
        monitor?.let { layout.addView(it, layoutParams) }
        // The play icon is added after the monitor, so RelativeLayout draws it on top.
        layout.addView(playIv)
        return monitor
    }

    override fun convert(
        holder: BaseViewHolder,
        deviceInfo: DeviceInfoEntity
    ) {
        holders.add(holder)
        val position = holder.layoutPosition
        // Positions past the end of devices are skipped before any view is touched.
        if (devices.size<=position)
            return

        updateUnreadBadge(holder, deviceInfo)
        // Only the selected row shows its delete layer.
        holder.setGone(R.id.rl_device_delete, position ==selectedPosition)

        val deviceTextView = holder.getView<TextView>(R.id.device_info_tv)
        deviceTextView.isSelected = true
        holder.setGone(R.id.enter_device_detail, true)

        val cardView = holder.getView<CardView>(R.id.deviceModeCardView)
        val deviceModeTv = holder
            .getView<TextView>(R.id.deviceMode)

        if (ServerConfig.isGroupThree(deviceInfo.deviceType)) {
            cardView.visibility = View.VISIBLE

            val resId: Int
            val titleResId: Int

            // A babyMode of 1, 2 or 3 picks parlor, learning or alone, and any other value,
            // including 0, falls back to sleep.
            when (deviceInfo.babyMode) {
                1 -> {
                    resId = R.drawable.icon_baby2_parlor_mode
                    titleResId = R.string.babypro2_setting_parlor_title
                }

                2 -> {
                    resId = R.drawable.icon_baby2_learning_mode
                    titleResId = R.string.babypro2_setting_learning_title
                }

                3 -> {
                    resId = R.drawable.icon_baby2_alone_mode
                    titleResId = R.string.babypro2_setting_alone_title
                }

                else -> {
                    resId = R.drawable.icon_baby2_sleep_mode
                    titleResId = R.string.babypro2_setting_sleep_title
                }
            }

            deviceModeTv.text = getStringById(titleResId)
            deviceModeTv.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    mContext,
                    resId
                ), null, null, null
            )
        } else {
            cardView.visibility = View.GONE
        }

        val privateTv = holder.getView<TextView>(R.id.privateTv)
        val privateLayout = holder.getView<LinearLayout>(R.id.privateLayout)
        val playIv = holder.getView<ImageView>(R.id.playIv)
        val enterDevice =
            holder.getView<TextView>(R.id.enter_device_detail)
        // Enabled states and the private overlay are reset to their defaults here. The permission
        // block below runs only for some entries, and a recycled view would otherwise keep the
        // previous row's state.
        enterDevice.isEnabled = true
        enterDevice.setText(
            getStringById(if (deviceInfo.permissionStatus== 0) R.string.home_device_enter else R.string.home_device_sub_enter)
        )


        holder.getView<View>(R.id.rl_drag).isEnabled = true
        privateLayout.visibility = View.GONE
        privateTv.text = ""
        playIv.visibility = VISIBLE


        holder.getView<View>(R.id.msg_tips_iv).isEnabled = true

        // The share icon appears only when shareStatus is 2.
        val isShared = deviceInfo.shareStatus == 2
        holder.setGone(R.id.device_share_iv, isShared)


        val isOnline = deviceInfo.babyState == 1

        // --- 解析权限和观看时间逻辑 ---
        val jsonStr = deviceInfo.permissionSettings
        var permission: SetPermissionBean? = null
        // The JSON is parsed only when permissionStatus is nonzero and the string is non-empty.
        // Otherwise permission stays null and every control stays enabled.
        if (deviceInfo.permissionStatus != 0 && !jsonStr.isNullOrEmpty()) {
            permission = Gson().fromJson(jsonStr, SetPermissionBean::class.java)
        }

        var video = 0
        if (permission!=null) {
            // This value is captured by the message-tips click handler. Type 3 always counts as 0,
            // which means the handler lets the tap through.
            video = if (deviceInfo.deviceType != 3) permission.video else 0
            // The overlay is considered only when isPrivate is 0, and then only when
            // checkWatchTime returns true for the current time.
            val isWatchTimeInvalid = if (permission.isPrivate == 0) {
                WatchTimeUtils.isInWatchTime(WatchTimeUtils.getServerTime(), permission.watchtime)
            } else {
                false
            }

            privateLayout.visibility = if (isWatchTimeInvalid) VISIBLE else GONE
            // 只有当私密形状隐藏（或不可用）时，播放图标才显示
            playIv.visibility = if (isWatchTimeInvalid) GONE else VISIBLE

            // 交互状态控制：私密（不可用）时禁用所有交互
            val isEnabled = !isWatchTimeInvalid
            enterDevice.isEnabled = isEnabled
            holder.getView<View>(R.id.msg_tips_iv).isEnabled = isEnabled
            holder.getView<View>(R.id.rl_drag).isEnabled = isEnabled




            // The overlay text is the formatted watch time, a line break, and then the private
            // tip.
            if (isWatchTimeInvalid) {
                val watchTimeStr = WatchTimeUtils.formatWatchTimes(mContext, permission.watchtime)
                privateTv.text = "${watchTimeStr}\n${getStringById(R.string.home_baby_private_tips)}"
            } else {
                privateTv.text = ""
            }
        }

        // --- 设备信息显示逻辑 ---
        val roomName = deviceInfo.sceneName

        // Advances start past leading characters that match the predicate, then moves end back
        // past trailing ones. For example, "  Room " gives start 2 and end 5, so the result is
        // "Room". An all-blank or empty string ends with start past end and yields "".
        fun String.trimCustom(predicate: (Char) -> Boolean): String {
            var start = 0
            var end = this.length - 1
            var startFound = false

            while (start <= end) {
                val charToCheck = if (!startFound) this[start] else this[end]
                if (!startFound) {
                    if (!predicate(charToCheck)) startFound = true else start++
                } else {
                    if (predicate(charToCheck)) end-- else break
                }
            }
            return this.subSequence(start, end + 1).toString()
        }

        // With a comma, a Chinese locale keeps the text before the last comma and any other locale
        // keeps the text after it. For example, "客厅,Living Room" gives "客厅" or "Living Room". Only
        // the outer ends are trimmed, so a space after the comma stays.
        val displayRoomName =
            if (roomName.contains(",")) {
                val trimmedRoomName = roomName.trimCustom { it <= ' ' }
                if (ScreenUtils.isChineseLocale(mContext)) {
                    trimmedRoomName.substringBeforeLast(",")
                } else {
                    trimmedRoomName.substringAfterLast(",")
                }
            } else {
                roomName.trimCustom { it <= ' ' }
            }


        val babyStateStr = getStringById(if (isOnline) R.string.home_device_online else R.string.home_device_offline)
        // For example, this produces "<online text> | Cam1 (Living Room)".
        val displayString = "$babyStateStr | ${deviceInfo.deviceName} ($displayRoomName)"


        deviceTextView.text = displayString
        // This replaces the earlier true with the online flag.
        deviceTextView.isSelected = isOnline

        val drawable = getDrawableCompat(R.drawable.home_device_online_selector)
        if (drawable != null) {
            // Unlike the intrinsic-bounds variant, setCompoundDrawables draws nothing without
            // bounds, so the bounds are set from the minimum size.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            deviceTextView.setCompoundDrawables(drawable, null, null, null)
            // For shared device types, PermissionManager may update the icon, keyed by
            // originalUid.
            if (ServerConfig.isGroupOne(deviceInfo.deviceType)) {
                val permissionManager = PermissionManager()
                permissionManager.updateDeviceIcon(activity, deviceInfo.originalUid,drawable,deviceTextView)
            }
        }

        // Thumbnails load unless they are disabled app-wide.
        if (!BridaRexApplication.isThumbnailDisabled()) {
            SimThumbnailUtils.showThumbnail(
                mContext,
                holder.getView<ImageView>(R.id.iv_thumb),
                deviceInfo.deviceType,
                deviceInfo.deviceId
            )
        }


        // --- 点击事件设置 ---
        enterDevice.setOnClickListener(OnClickListener {
            // Taps are ignored while this row is selected and its delete layer is showing.
            // Position is the value captured when the row was bound.
            if (selectedPosition==position && holder.getView<View>(R.id.rl_device_delete)
                    .visibility==View.VISIBLE
            ) {
                return@OnClickListener
            }
            openDevice(position, false)
        })
        holder.getView<View>(R.id.msg_tips_iv).setOnClickListener(OnClickListener {
            // This entry is blocked whenever the row is selected, even if its delete layer is
            // hidden. A nonzero video value then shows a no-permission toast instead of opening.
            if (selectedPosition==position) {
                return@OnClickListener
            }
            if (video != 0) {
                ToastUtil.showBottom2(mContext, getStringById(R.string.share_accout_no_permission))
                return@OnClickListener
            }
            openDevice(position, true)
        })
        holder.getView<View>(R.id.rl_drag).setOnClickListener(OnClickListener {
            if (selectedPosition==position && holder.getView<View>(R.id.rl_device_delete)
                    .visibility==View.VISIBLE
            ) {
                return@OnClickListener
            }
            // Connectivity is checked here with TrafficSpeedMonitor, and openDevice checks again
            // with ScreenUtils.
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(mContext, getStringById(R.string.no_net))
                return@OnClickListener
            }
            openDevice(position, false)
        })
        holder.getView<View>(R.id.device_delete).setOnClickListener {
            onDeleteListener?.invoke(position)
        }
        holder.addOnLongClickListener(R.id.rl_drag)
        holder.addOnLongClickListener(R.id.privateLayout)
        holder.getView<View>(R.id.device_delete_cancel)
            .setOnClickListener { clearDeleteState() }

        // The row's monitor and play icon are set up on every bind, whatever the mode.
        bindMultiScreen(holder, deviceInfo, mode==1)
    }

    /**
     * 更新设备的未读消息徽标显示。
     */
    private fun updateUnreadBadge(
        holder: BaseViewHolder,
        deviceInfo: DeviceInfoEntity
    ) {
        // The badge shows when the number returned for deviceId from the "device_unread_number"
        // store is above 0.
        val count = SPUtils.getInstance("device_unread_number").getInt(deviceInfo.deviceId)
        holder.getView<ImageView>(R.id.msg_tips_iv).visibility = if (count > 0) VISIBLE else GONE
    }


    /**
     * 获取 Drawable。
     */
    private fun getDrawableCompat(resId: Int): Drawable? {
        // A density of 0 tells getDrawableForDensity to use the current configuration's density,
        // and no theme is applied.
        return mContext.resources.getDrawableForDensity(resId, 0, null)
    }


    /**
     * 通过资源 ID 获取字符串。
     */
    private fun getStringById(@StringRes res: Int) = mContext.resources.getString(res)


    /*
    * 释放资源
    * */
    fun release() {
        // Thumbnails are cleared on each recorded holder so their bitmaps are no longer
        // referenced.
        devices.clear()
        for (holder in holders) {
            holder.getView<ImageView>(R.id.iv_thumb).setImageBitmap(null)
        }
        holders.clear()
        notifyDataSetChanged()
        // Once mContext is null, binding or looking up strings is no longer possible, so this must
        // be the adapter's last call.
        mContext = null
        jumpToLiveVideoListener = null
        onDeleteListener = null
        multiPlayListener = null
    }

    /**
     * Hides the delete layer on every recorded holder and clears the selection, so all rows accept
     * taps again.
     */
    fun clearDeleteState() {
        for (h in holders) {
            h.setGone(R.id.rl_device_delete, false)
        }
        selectedPosition = -1
    }

    /*
    * 分屏模式
    * */
    private fun bindMultiScreen(
        holder: BaseViewHolder,
        deviceInfo: DeviceInfoEntity,
        isMultiMode: Boolean
    ) {
        // A monitor is created even when the layout is hidden in single mode.
        val multiScreenLayout = holder.getView<RelativeLayout>(R.id.multiScreenLayout)
        multiScreenLayout.visibility = if (isMultiMode) VISIBLE else GONE
        val playIv = holder.getView<ImageView>(R.id.playIv)
        playIv.isEnabled = true
        playIv.background = getDrawableCompat(R.drawable.home_recycler_item_video_play)
        // The tag tracks play state: "NONE" when idle, "PLAYING" once started, and "PLAYED" after
        // the icon hides 3 seconds later.
        playIv.setTag("NONE")
        var monitor = createVideoView(multiScreenLayout, deviceInfo.deviceType, playIv)
        playIv.setOnClickListener {
            // The icon is disabled only when a tap starts playback. It is re-enabled by a rebind,
            // by showPlayIcon, or by the monitor tap that stops playback.
            if (deviceInfo.babyState== 1 && !isDeleteShown(holder.layoutPosition)) {
                playIv.isEnabled = false
                multiPlayListener?.invoke(holder.layoutPosition,monitor, true)
                playIv.background = getDrawableCompat(R.drawable.home_recycler_item_video_pause)
                playIv.tag = "PLAYING"
                // If the view is detached, handler is null, so the icon stays visible with the
                // "PLAYING" tag.
                holder.itemView.handler?.let {
                    HandlerCompat.postDelayed(it, {
                        playIv.visibility = GONE
                        playIv.tag = "PLAYED"
                    }, playIv, 3000)
                }
            }
        }

        // Tapping the video stops it only when the device is online, its delete layer is hidden,
        // the tag isn't "NONE" and a listener is set. Stopping restores the play icon and reports
        // false.
        monitor?.setOnClickListener {
            if (deviceInfo.babyState== 1 && !isDeleteShown(holder.layoutPosition)) {
                if (playIv.tag.toString() != "NONE" && multiPlayListener != null) {
                    playIv.background = getDrawableCompat(R.drawable.home_recycler_item_video_play)
                    playIv.visibility = VISIBLE
                    multiPlayListener?.invoke(holder.layoutPosition,monitor, false)
                    playIv.tag = "NONE"
                    playIv.isEnabled = true
                }
            }
        }
    }


    private fun showPlayIcon(
        holder: BaseViewHolder,
        handler: Handler?
    ) {
        // Removing this row's callbacks cancels its pending 3-second hide, so it cannot hide the
        // icon that is restored here.
        handler?.removeCallbacksAndMessages(holder.getView<ImageView>(R.id.playIv))
        val playIv = holder.getView<ImageView>(R.id.playIv)
        playIv.background = getDrawableCompat(R.drawable.home_recycler_item_video_play)
        playIv.visibility = VISIBLE
        playIv.setTag("NONE")
        playIv.isEnabled =true
    }


    // 判断该位置的删除层是否正在显示
    private fun isDeleteShown(pos: Int): Boolean {
        // Matches on each holder's current l() value, so any recorded holder at that position with
        // a visible layer counts.
        for (h in holders) {
            if (h.layoutPosition == pos) {
                val rl = h.getView<View>(R.id.rl_device_delete)
                if (rl.visibility == VISIBLE) {
                    return true
                }
            }
        }
        return false
    }

    fun openDevice(position: Int, isOpenFriend: Boolean) {
        // Positions not below U().size are ignored without a toast.
        if (position < data.size)
        {
            if (!ScreenUtils.isNetworkConnected(mContext)) {
                ToastUtil.showBottom2(mContext,getStringById(R.string.no_net))
                return
            }
            // Any open delete layer is closed before navigation.
            clearDeleteState()
            // The listener's arguments come from devices, not from the base's list.
            jumpToLiveVideoListener?.invoke(position, devices[position].permissionStatus,devices[position].babyVoicePermission, isOpenFriend, devices[position].permissionSettings)
        }
    }

    fun setMultiPlayListener(callback: (Int, View?, Boolean)-> Unit) {
        this.multiPlayListener = callback
    }

    /**
     * Does nothing when no recorded holder has that position.
     */
    fun showPlayIconById(position: Int) {
        // 查找该位置对应的 holder
        val holder = holders.firstOrNull { it.layoutPosition == position }
        holder?.let {
            showPlayIcon(it, it.itemView.handler)
        }
    }
    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    fun setOnDeleteListener(listener: (Int) -> Unit) {
        this.onDeleteListener = listener
    }

    fun setJumpToLiveVideoListener(listener: (Int, Int, Int, Boolean, String?) -> Unit) {
        this.jumpToLiveVideoListener = listener
    }
    /**
     * The selection is set even when no holder matches. That row's delete layer then shows on its
     * next bind through Q.
     */
    fun showDeleteOption(position: Int) {
        selectedPosition = position
        for (h in holders) {
            h.setGone(R.id.rl_device_delete, false)
        }
        val holder = holders.firstOrNull { it.layoutPosition == position }
        holder?.setGone(R.id.rl_device_delete, true)
    }
    companion object {
    }
}
