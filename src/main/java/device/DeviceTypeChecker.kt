package device

/**
 * The type of the device the user is working with; 0 when none is.
 */
object DeviceTypeChecker {

    @JvmStatic
    var deviceType: Int = 0
        private set

    @JvmStatic
    fun setDeviceType(type: Int) {
        deviceType = type
    }
}
