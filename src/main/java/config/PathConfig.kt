package config

import app.config.AppConstants
import java.io.File

/**
 * Where the app keeps its downloads and the per-device caches, under the app folder
 * (AppConstants.FILE_ROOT). The device folders hold one folder per user, then per device.
 */
object PathConfig {

    @JvmField
    val advertPicDir = AppConstants.FILE_ROOT + File.separator + "Advert"

    /** The cache, data and extra folders of the type-3 cameras, kept apart from the others. */
    @JvmField
    val typeThreeCacheDir = AppConstants.FILE_ROOT + File.separator + "BabyCache"

    @JvmField
    val typeThreeDataDir = AppConstants.FILE_ROOT + File.separator + "BabyData"

    @JvmField
    val typeThreeExtraDir = AppConstants.FILE_ROOT + File.separator + "BabyExtra"

    @JvmField
    val deviceCacheDir = AppConstants.FILE_ROOT + File.separator + "DeviceCache"

    @JvmField
    val deviceDataDir = AppConstants.FILE_ROOT + File.separator + "DeviceData"

    @JvmField
    val deviceExtraDir = AppConstants.FILE_ROOT + File.separator + "DeviceExtra"

    /** What the device's shares left on this phone. */
    @JvmField
    val sharedDeviceDir = AppConstants.FILE_ROOT + File.separator + "Share"
}
