package event

/**
 * EventBus message from a device page: the device list changed; the home page reloads its groups
 * unless the sender already refreshed them.
 */
class DeviceFragmentRefreshMessageEvent(val isRefreshed: Boolean)
