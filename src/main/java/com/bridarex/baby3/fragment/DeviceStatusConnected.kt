/*
 * Extension that forwards straight to the fragment's invokeConnectedState method.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.invokeConnectedStatus() {
    invokeConnectedState()
}
