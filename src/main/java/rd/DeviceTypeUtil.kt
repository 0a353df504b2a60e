package rd

/**
 * Device types by what their pages open: the cameras whose lullaby card opens the happy-music
 * player (baby2plus 31, baby3 33, baby2new 34, baby4 37, as their live tabs do); the others open
 * their own lullaby pages.
 */
object DeviceTypeUtil {

    private val happyMusicTypes = setOf(31, 33, 34, 37)

    fun isHappyMusicType(deviceType: Int): Boolean = deviceType in happyMusicTypes
}
