/*
 * Sends one byte array to the helper's write characteristic, retrying after failed attempts.
 * Results go back through the caller's Ref holders: isWrite becomes true only when a write call
 * reports success, and retryTimes counts failed attempts. Each pass first checks for coroutine
 * cancellation and the shared lastStatus.
 */
package com.bridarex.device.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

// Retries the write until it succeeds, the status turns bad or the retry limit is passed.
@SuppressLint("MissingPermission")
internal suspend fun BluetoothHelper.writeDataLoop(
    isWrite: Ref.BooleanRef,
    data: ByteArray,
    retryTimes: Ref.IntRef,
){
    // If isWrite is already true on entry, no write is made. retryTimes is not reset here, so a
    // reused holder keeps counting from its old value.
    while (!isWrite.element) {
        // Throws CancellationException if the coroutine was cancelled, so cancellation stops the
        // loop before the next attempt.
        coroutineContext.ensureActive()
        // Leaves isWrite as it is, so the caller sees the write as not done.
        if (lastStatus != BluetoothGatt.GATT_SUCCESS) break

        isWrite.element = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the call returns a status code, so success means that code equals
            // GATT_SUCCESS. Success here means only that the call accepted the write.
            val code = gatt!!.writeCharacteristic(
                writeCharacteristic!!,
                data,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )
            code == BluetoothGatt.GATT_SUCCESS
        } else {
            // Before API 33, the value and write type must be set on the characteristic before
            // calling the one-argument write, which returns a Boolean.
            @Suppress("DEPRECATION")
            writeCharacteristic!!.value = data
            writeCharacteristic!!.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            gatt!!.writeCharacteristic(writeCharacteristic!!)
        }

        val msg = if (isWrite.element) "成功" else "失败"
        "蓝牙写入状态$msg"

        if (isWrite.element) break

        // Example: with chunkSize 3 and a count starting at 0, the fourth failure makes the count
        // 4 and ends the loop.
        retryTimes.element++
        if (retryTimes.element > chunkSize) break
        // Waits 300 ms between attempts. The wait can also be cancelled.
        delay(300.milliseconds)
    }
}
