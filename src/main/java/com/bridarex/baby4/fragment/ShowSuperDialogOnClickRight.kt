/*
 * Waits 500 ms in the calling coroutine, then runs the fragment's super-confirm handler; if the
 * coroutine is cancelled during the wait, the handler never runs.
 */
package com.bridarex.baby4.fragment

import kotlinx.coroutines.delay

suspend fun showSuperDialogOnClickRight(fragment: Baby4DeviceFragment) {
    delay(500)
    fragment.handleSuperConfirm()
}
