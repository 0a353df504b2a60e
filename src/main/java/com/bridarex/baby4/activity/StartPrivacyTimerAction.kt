/*
 * Passes the given play time and the current play time to updatePrivacyTimer, with true.
 */
package com.bridarex.baby4.activity

fun Baby4PlayBackActivity.startPrivacyTimerAction(playTimeMillis: Long) {
    this.updatePrivacyTimer(playTimeMillis, this.getPlayTime(), true)
}
