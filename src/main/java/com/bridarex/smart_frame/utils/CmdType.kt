package com.bridarex.smart_frame.utils

/**
 * The commands the app writes to the frame over Bluetooth, by the name the frame reads in "cmd".
 * SYS asks for the frame's state (it answers APPS_SYS_STATUS), UPDATE_IMAGES has it fetch its
 * album again, the others change one setting.
 */
enum class CmdType(val cmd: String) {
    SYS("APPS_SYS"),
    UPDATE_IMAGES("APPS_UPDATE_IMAGES"),
    INTERVAL("APPS_SET"),
    VOICE_VALIDITY("APPS_SET"),
    VOL("APPS_SET"),
    IMAGES_AUTO("APPS_SET"),
}
