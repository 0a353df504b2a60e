package com.bridarex.baby2.fragment

internal suspend fun startAutoTimerRefresh(fragment: Baby2DeviceFragment) {
    // Only calls onResumeRefresh(), the same as statusRefresh.
    fragment.onResumeRefresh()
}
