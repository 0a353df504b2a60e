/*
 * Registers the app's two notification channels, a default one and a device-event one, each inside
 * its own channel group. createNotificationChannels looks up NotificationManager and runs both
 * builders. Each builder can also be called alone, and it does nothing when the manager is null.
 * Both channels use high importance, lights, vibration and the default notification sound. IDs and
 * names come from string resources, so changing an ID string registers a new channel instead of
 * altering the old one.
 */
package app.shared

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import com.bridarex.cn.aiothd.R

/**
 * Notification channel creation.
 */
object NotificationChannels {

    @JvmStatic
    fun createNotificationChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNormalChannel(context, notificationManager)
        createEventChannel(context, notificationManager)
    }

    fun createEventChannel(context: Context, notificationManager: NotificationManager?) {
        if (notificationManager == null) return

        val channelId = context.resources.getString(R.string.notification_channel_group_id_event)
        val channelName = context.resources.getString(R.string.notification_channel_group_name_event)
        val notificationChannelGroup = NotificationChannelGroup(channelId, channelName)
        // The group is registered before the channel that names it through group = channelId.
        notificationManager.createNotificationChannelGroup(notificationChannelGroup)

        val channel1Id = context.resources.getString(R.string.notification_channel_id_device_notification)
        val channel1Name = context.resources.getString(R.string.notification_channel_id_name_device_notification)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // When a channel with the same ID already exists, Android changes only fields such as its
        // name; the importance, lights, vibration and sound stay as first registered or as the
        // user set them.
        val notificationChannel = NotificationChannel(channel1Id, channel1Name, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.group = channelId
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.setSound(defaultSoundUri, null)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun createNormalChannel(context: Context, notificationManager: NotificationManager?) {
        if (notificationManager == null) return

        // The group and the channel share one ID and one name here; group IDs and channel IDs are
        // kept apart, so the two do not collide.
        val channelId = context.resources.getString(R.string.default_notification_channel_id)
        val channelName = context.resources.getString(R.string.notification_channel_normal)
        val notificationChannelGroup = NotificationChannelGroup(channelId, channelName)
        notificationManager.createNotificationChannelGroup(notificationChannelGroup)

        val channel1Id = context.resources.getString(R.string.default_notification_channel_id)
        val channel1Name = context.resources.getString(R.string.notification_channel_normal)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationChannel = NotificationChannel(channel1Id, channel1Name, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.group = channelId
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(true)
        notificationChannel.setSound(defaultSoundUri, null)
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
