/*
 * Writes one byte array to the helper's write characteristic over its GATT connection and retries
 * failed writes. Attempts happen only while helper.lastStatus is 0, with 300 ms between failures,
 * and cancelling the coroutine stops the loop.
 */
package com.bridarex.device.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class WriteDataAction(
    private val helper: BluetoothHelper,
    private val data: ByteArray,
) {

    /**
     * Once this is true, later invoke calls return without writing.
     */
    var isWrite: Boolean = false
    var retryTimes: Int = 0

    suspend operator fun invoke() {
        while (!isWrite) {
            currentCoroutineContext().ensureActive()
            if (helper.lastStatus == 0) {
                // API 33 and later return a status code, while older APIs set the value first and
                // return a Boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    isWrite = helper.gatt!!.writeCharacteristic(
                        helper.writeCharacteristic!!,
                        data,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    ) == BluetoothGatt.GATT_SUCCESS
                } else {
                    helper.writeCharacteristic!!.setValue(data)
                    helper.writeCharacteristic!!.writeType =
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    isWrite = helper.gatt!!.writeCharacteristic(helper.writeCharacteristic!!)
                }
                "蓝牙写入状态${if (isWrite) "成功" else "失败"}"
                //如果写入是成功的就结束，失败之后还要重发
                if (isWrite) {
                    // isWrite is now true, so continue ends the loop.
                    continue
                }
                // With chunkSize 3, the fourth failure makes retryTimes 4 and breaks without the
                // delay.
                retryTimes++
                if (retryTimes > helper.chunkSize) {
                    break
                }
                delay(300)

            } else {
                // A nonzero lastStatus ends the loop and leaves isWrite false.
                break
            }
        }
    }
}
