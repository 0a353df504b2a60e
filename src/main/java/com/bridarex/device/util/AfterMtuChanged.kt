/*
 * After an MTU change, enables writing and then notifications on the given GATT connection, in
 * that order.
 */
package com.bridarex.device.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt

@SuppressLint("MissingPermission")
internal fun BluetoothHelper.afterMtuChanged(gatt: BluetoothGatt) {
    enableWrite(gatt)
    enableNotifications(gatt)
}
