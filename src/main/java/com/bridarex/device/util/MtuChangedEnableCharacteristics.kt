/*
 * Calls the helper's enableWrite, then enableNotifications, both on the same gatt.
 */
package com.bridarex.device.util

import android.bluetooth.BluetoothGatt

internal inline fun MtuChangedEnableCharacteristics(helper: BluetoothHelper, gatt: BluetoothGatt) {
  helper.enableWrite(gatt)
  helper.enableNotifications(gatt)
}
