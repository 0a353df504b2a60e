package com.bridarex.baby2.fragment

/**
 * 状态刷新
 *  */
internal suspend fun statusRefresh(fragment: Baby2DeviceFragment) {
    // Only calls onResumeRefresh(); no delay or other state change happens here.
    fragment.onResumeRefresh()
}
