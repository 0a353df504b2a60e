/*
 * Maps the event type strings carried by video events to enum constants, each supplying the
 * drawable, fixed label, color and localized descriptions used to show that event. convertType is
 * the entry point: it compares the raw string with each constant's eventTypeValue and falls back
 * to TYPE_ALL for null or unmatched input, so TYPE_ALL also serves as the unknown case. TYPE_ALL
 * returns 0 and empty strings instead of resources, so callers can treat it as the unfiltered
 * entry.
 */
package com.bridarex.device.database

import android.content.Context
import android.graphics.Color
import com.bridarex.device.R

/**
 * Exact, case-sensitive string matched by convertType; for example "MouthNoseBlock" maps to
 * MOUTH_NORSE_COVER and "FaceBolck" to FACEBOLCK, so these spellings have to stay as they are to
 * keep matching.
 */
enum class EventType(val eventTypeValue: String) {
    /**
     * Returned for any string convertType doesn't know, including "all" itself, null and the empty
     * string; its logo 0 is not a valid Android resource id, so it names no drawable.
     */
    TYPE_ALL("all") {
        override fun getEventLogo(context: Context?) = 0

        override fun getEventType(context: Context?) = ""

        override fun getEventColor(context: Context) = Color.parseColor("#FF4DD0D2")

        override fun getEventDescUseFilter(context: Context): String {
            return ""
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return ""
        }
    },
    /**
     * Localized text comes from string resources through the passed Context, while getEventType
     * returns a fixed string that doesn't change with the device language.
     */
    OUT_OF_FENCE("OutOfFence") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_outoffence

        override fun getEventType(context: Context?) = "靠近围栏边界"

        override fun getEventColor(context: Context) = Color.parseColor("#FC5444")

        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_fence)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_fence)
        }
    },
    BABY_CRYING("BabyCrying") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_cry

        override fun getEventType(context: Context?) = "检测到哭闹声"

        override fun getEventColor(context: Context) = Color.parseColor("#90ABF8")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_crying)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_crying)
        }
    },
    LIGHT_SLEEP("LightSleep") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_lightsleep

        override fun getEventType(context: Context?) = "宝宝在活动"

        override fun getEventColor(context: Context) = Color.parseColor("#FDC83A")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.light_sleep)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.light_sleep)
        }
    },
    DEEP_SLEEP("DeepSleep") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_deepsleep

        override fun getEventType(context: Context?) = "宝宝进入睡眠"

        override fun getEventColor(context: Context) = Color.parseColor("#5BCF8F")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.deep_sleep)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.deep_sleep)
        }
    },
    BABYAWAKEN("BabyAwaken") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_awake

        override fun getEventType(context: Context?) = "宝宝睡醒了"

        override fun getEventColor(context: Context) = Color.parseColor("#FAB1FF")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_awaken)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_awaken)
        }
    },
    /**
     * The filter and list descriptions read the same string resource here, as they do in every
     * entry before Fever.
     */
    FACEBOLCK("FaceBolck") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_face

        override fun getEventType(context: Context?) = "FaceBolck"

        override fun getEventColor(context: Context) = Color.parseColor("#F587FF")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_detection)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_detection)
        }
    },
    /**
     * Uses the same color value as OUT_OF_FENCE and Fever.
     */
    MOUTH_NORSE_COVER("MouthNoseBlock") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_mouth_norse_cover

        override fun getEventType(context: Context?) = "MouthNoseBlock"

        override fun getEventColor(context: Context) = Color.parseColor("#FC5444")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.mouth_norse_detection)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.mouth_norse_detection)
        }
    },
    /**
     * The constant name and its eventTypeValue differ: FACE_COVER is matched only by
     * "HeadFaceBlock".
     */
    FACE_COVER("HeadFaceBlock") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_playback_face_cover

        override fun getEventType(context: Context?) = "HeadFaceBlock"

        override fun getEventColor(context: Context) = Color.parseColor("#F587FF")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.face_detection)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.face_detection)
        }
    },
    /**
     * Uses the same color value as DEEP_SLEEP.
     */
    BABY_APPEARS("BabyAppears") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_new_appears

        override fun getEventType(context: Context?) = "BabyAppears"

        override fun getEventColor(context: Context) = Color.parseColor("#5BCF8F")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_appears)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_appears)
        }
    },
    /**
     * From here on the filter and list descriptions come from separate resources, so the text in
     * the event list can differ from the filter label.
     */
    Fever("Fever") {
        override fun getEventLogo(context: Context?) = R.drawable.baby3_playback_body_temp

        override fun getEventType(context: Context?) = "Fever"
        override fun getEventColor(context: Context) = Color.parseColor("#FC5444")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_fever)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_fever2)
        }
    },
    SpitUp("SpitUp") {
        override fun getEventLogo(context: Context?) = R.drawable.baby3_playback_spit_up

        override fun getEventType(context: Context?) = "SpitUp"
        override fun getEventColor(context: Context) = Color.parseColor("#FFB849")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_spit_up)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_spit_up2)
        }
    },
    QuiltOff("QuiltOff") {
        override fun getEventLogo(context: Context?) = R.drawable.baby3_playback_quilt_off

        override fun getEventType(context: Context?) = "QuiltOff"
        override fun getEventColor(context: Context) = Color.parseColor("#90ABF8")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_quilt_off)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_quilt_off2)
        }
    },
    /**
     * Matched only by "BabyOffbed" with a lower-case b; "BabyOffBed" falls through to TYPE_ALL.
     */
    BABY_OFF_BED("BabyOffbed") {
        override fun getEventLogo(context: Context?) = R.drawable.baby_out_bed

        override fun getEventType(context: Context?) = "BabyOffbed"
        override fun getEventColor(context: Context) = Color.parseColor("#FF8C1A")
        override fun getEventDescUseFilter(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_off_bed)
        }

        override fun getEventDescUseRecyclerView(context: Context): String {
            return context.resources.getString(R.string.baby_msg_type_off_bed_tips)
        }
    };

    /**
     * Drawable resource id for the event icon; no entry reads the Context, so passing null is
     * accepted.
     */
    abstract fun getEventLogo(context: Context?): Int

    /**
     * Fixed label for each entry; the Context is not read, so this text is the same in every
     * locale.
     */
    abstract fun getEventType(context: Context?): String

    /**
     * Color int parsed from the entry's hex literal with Color.parseColor on every call.
     */
    abstract fun getEventColor(context: Context): Int

    /**
     * Text for filter choices, read from string resources; TYPE_ALL returns an empty string.
     */
    abstract fun getEventDescUseFilter(context: Context): String

    /**
     * Text for rows in a list of events; for Fever, SpitUp, QuiltOff and BABY_OFF_BED this reads a
     * different resource than getEventDescUseFilter.
     */
    abstract fun getEventDescUseRecyclerView(context: Context): String


    companion object {
        /**
         * Compares type against each eventTypeValue in turn with string equality; null never
         * matches and yields TYPE_ALL. Example: "SpitUp" returns SpitUp, while "spitup" returns
         * TYPE_ALL because the match is case-sensitive. A new constant also needs a branch here,
         * otherwise it can only ever come back as TYPE_ALL.
         */
        fun convertType(type: String?): EventType {
            when (type) {
                OUT_OF_FENCE.eventTypeValue -> return OUT_OF_FENCE
                BABY_CRYING.eventTypeValue -> return BABY_CRYING
                LIGHT_SLEEP.eventTypeValue -> return LIGHT_SLEEP
                DEEP_SLEEP.eventTypeValue -> return DEEP_SLEEP
                BABYAWAKEN.eventTypeValue -> return BABYAWAKEN
                FACEBOLCK.eventTypeValue -> return FACEBOLCK
                MOUTH_NORSE_COVER.eventTypeValue -> return MOUTH_NORSE_COVER
                FACE_COVER.eventTypeValue -> return FACE_COVER
                BABY_APPEARS.eventTypeValue -> return BABY_APPEARS
                Fever.eventTypeValue -> return Fever
                SpitUp.eventTypeValue -> return SpitUp
                QuiltOff.eventTypeValue -> return QuiltOff
                BABY_OFF_BED.eventTypeValue -> return BABY_OFF_BED
                else -> {
                    return TYPE_ALL
                }
            }
        }
    }
}
