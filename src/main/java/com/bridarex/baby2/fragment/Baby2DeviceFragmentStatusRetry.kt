package com.bridarex.baby2.fragment

/**
 * 重试
 *  */
internal suspend fun statusRetry(fragment: Baby2DeviceFragment) {
    // Only calls retryConnect(); no delay or state reset happens here.
    fragment.retryConnect()
}
