package app.reminder

/**
 * EventBus message that moments of a device were deleted (isDelete) or had their liked status
 * changed (isUpdate): idList holds their ids, comma separated, status the new liked status.
 */
class LikeEvent(
    val isDelete: Boolean,
    val isUpdate: Boolean,
    val deviceId: String?,
    val type: Int,
    val idList: String?,
    val status: String?
)
