/*
 * Holds fixed keys and numeric defaults shared across the package, such as per-model save-quality
 * keys, a frame rate and a humidity/temperature difference.
 */
package com.bridarex.tencent_iot

object DeviceUtils {
    const val DEVICE = "IOT-CAMERA"

    const val BABYPRO_SAVE_QUALITY = "babypro_save_quality"

    const val BABY2_PLUS_SAVE_QUALITY = "baby2_plus_save_quality"

    const val BABY2_SAVE_QUALITY = "baby2_save_quality"

    const val BABY3_SAVE_QUALITY = "baby3_save_quality"

    const val DEFAULT_FPS = 20

    const val HUM_TEMP_MIN_DIFF = 0.15f
}
