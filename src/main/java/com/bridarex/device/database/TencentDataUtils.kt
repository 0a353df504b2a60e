/*
 * Byte helpers: one joins a list of byte arrays into a single array, and the other writes an array
 * to a file, replacing its contents and syncing it to disk.
 */
package com.bridarex.device.database

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object TencentDataUtils {

    /**
     * 将byte集合转成byte数组
     * @param list
     * @return
     */
    fun listToBytes(list: List<ByteArray>) : ByteArray {
        val byteLength = list.sumOf { it.size } // 集合中所有byte数组的总长度
        var bytes = ByteArray(byteLength)   // 转码后的byte[]
        // Write offset into bytes: for chunks of sizes 3 and 2, the first copy lands at 0 and the
        // second at 3, filling all 5 bytes.
        var count = 0
        for (childByte in list) {
            System.arraycopy(childByte, 0, bytes, count, childByte.size)
            count += childByte.size
        }

        return bytes
    }

    /**
     * IOExceptions from opening, writing and closing are printed, not thrown; an IOException from
     * createNewFile lies outside the try and reaches the caller.
     */
    fun saveBytesToFile(filePath: String, data: ByteArray) {
        val file = File(filePath)
        if (!file.exists()) {
            file.createNewFile()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file, false)
            fos.write(data)
            fos.flush()
            // Forces the written bytes to the storage device before the stream is closed.
            fos.getFD().sync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (fos != null) {
            try {
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
