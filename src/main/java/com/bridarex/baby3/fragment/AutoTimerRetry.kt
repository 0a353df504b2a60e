/*
 * Extension on Baby3DeviceFragment that only delegates to retryConnectAction.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.retryConnectTimer() {
    retryConnectAction()
}
