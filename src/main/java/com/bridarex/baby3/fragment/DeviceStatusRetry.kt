/*
 * Extension that only calls retryConnectAction on the fragment, adding nothing.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.retryConnectStatus() {
    retryConnectAction()
}
