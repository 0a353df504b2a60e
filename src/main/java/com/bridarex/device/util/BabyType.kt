package com.bridarex.device.util

/**
 * The baby's state that a camera page shows as a looping PAG animation; type is the animation's
 * asset file.
 */
enum class BabyType(val type: String) {
    ACTIVE("baby_active.pag"),
    APPEARING("baby_appearing.pag"),
    AWAKE("baby_awake.pag"),
    CRYING("baby_crying.pag"),
    FACE_COVER("baby_face_cover.pag"),
    GUARDING("baby_guarding.pag"),
    GUARDING_FACE_("baby_guarding_face.pag"),
    GUARDING_FACE_0("baby_guarding.pag"),
    GUARDING_FACE_1("baby_guarding_face.pag"),
    MISSING("baby_missing.pag"),
    MOUTH_COVER("baby_mouth_cover.pag"),
    SLEEPING("baby_sleeping.pag"),
    SLEEPING_FACE_("baby_sleeping_face.pag"),
    SLEEPING_FACE_0("baby_sleeping.pag"),
    SLEEPING_FACE_1("baby_sleeping_face.pag"),
    WARING("baby_waring.pag")
}
