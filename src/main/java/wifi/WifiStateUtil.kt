package wifi

/**
 * Whether the phone is joining a device's hotspot (set by WifiConnectHelper.connect), so that
 * further scan results start no second join; a bind that went through ends it.
 */
object WifiStateUtil {
    @Volatile
    private var connecting = false

    fun isConnecting(): Boolean = connecting

    fun setConnecting(value: Boolean) {
        connecting = value
    }

    fun onBindSuccess() {
        connecting = false
    }
}
