package com.bridarex.device.data

import android.content.Context
import com.bridarex.device.R
import com.bridarex.device.database.EventType

/**
 * The event types of the camera message lists: eventTypeValue is the type the server gives an
 * event; a type the playback events know shares their logo and text. ALL, SLEEP_TRACKING (the
 * three sleep events together) and IN_DANGER are the lists' own filters.
 */
enum class MessageType(val eventTypeValue: String, private val labelRes: Int = 0) {
    ALL("all", R.string.message_type_all),
    BABY_CRYING("BabyCrying"),
    OUT_OF_FENCE("OutOfFence"),
    SLEEP_TRACKING("SleepTracking", R.string.message_type_sleep_tracking),
    DEEP_SLEEP("DeepSleep"),
    LIGHT_SLEEP("LightSleep"),
    BABYAWAKEN("BabyAwaken"),
    FACE_BOLCK("FaceBolck"),
    MOUTH_NORSE_COVER("MouthNoseBlock"),
    FACE_COVER("HeadFaceBlock"),
    BABY_APPEARS("BabyAppears"),
    BABY_OFF_BED("BabyOffbed"),
    IN_DANGER("InDanger", R.string.message_type_in_danger),
    Fever("Fever"),
    SpitUp("SpitUp"),
    QuiltOff("QuiltOff");

    private val eventType: EventType?
        get() = EventType.values().firstOrNull { it.eventTypeValue == eventTypeValue }

    /** The filter's label. */
    fun getEventType(context: Context?): String {
        val ctx = context ?: return ""
        return if (labelRes != 0) ctx.getString(labelRes) else eventType?.getEventDescUseFilter(ctx) ?: ""
    }

    /** An event's line in the list. */
    fun getEventMessage(context: Context?): String {
        val ctx = context ?: return ""
        return if (labelRes != 0) ctx.getString(labelRes) else eventType?.getEventDescUseRecyclerView(ctx) ?: ""
    }

    /** An event's mark on the timeline; 0 (none) for the lists' own filters. */
    fun getEventLogo(context: Context?): Int = eventType?.getEventLogo(context) ?: 0
}
