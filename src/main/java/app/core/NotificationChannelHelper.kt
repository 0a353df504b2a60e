/*
 * Registers the app's two notification channels, each inside its own channel group, with the
 * system NotificationManager. createChannels fetches the manager once and passes it to both
 * builders, default first and then event. Each builder creates its group before its channel, so
 * the group id already exists when the channel refers to it. Both channels use high importance,
 * lights, vibration and the default notification sound.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

import com.bridarex.cn.aiothd.R

object NotificationChannelHelper {
    @JvmStatic
    fun createChannels(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both builders take a nullable manager, so they can also be called on their own with one
        // that may be missing.
        createDefaultChannel(context, notificationManager)
        createEventChannel(context, notificationManager)
    }

    fun createEventChannel(context: Context, notificationManager: NotificationManager?) {
        // A null manager makes the call do nothing: neither the group nor the channel is created.
        if (notificationManager == null) {
            return
        }
        val groupId = context.resources
            .getString(R.string.notification_channel_group_id_event)
        val groupName = context.resources
            .getString(R.string.notification_channel_group_name_event)
        val channelGroup = NotificationChannelGroup(groupId, groupName)
        // The group is registered here because the channel below points at it through groupId.
        notificationManager.createNotificationChannelGroup(channelGroup)
        //设备消息通道通道
        val id = context.resources
            .getString(R.string.notification_channel_id_device_notification)
        val name = context.resources
            .getString(R.string.notification_channel_id_name_device_notification)
        // The sound is the system's default notification tone, passed to setSound with null audio
        // attributes.
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(
            id, name,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.group = groupId
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setSound(soundUri, null)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 创建默认通道
     */
    fun createDefaultChannel(context: Context, notificationManager: NotificationManager?) {
        if (notificationManager == null) {
            return
        }
        //默认通知渠道
        val groupId = context.resources
            .getString(R.string.default_notification_channel_id)
        val groupName = context.resources
            .getString(R.string.notification_channel_normal)
        val channelGroup = NotificationChannelGroup(groupId, groupName)
        notificationManager.createNotificationChannelGroup(channelGroup)
        //默认通道通道
        val id = context.resources
            .getString(R.string.default_notification_channel_id)
        val name = context.resources
            .getString(R.string.notification_channel_normal)
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(
            id, name,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.group = groupId
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setSound(soundUri, null)
        notificationManager.createNotificationChannel(channel)
    }
}
