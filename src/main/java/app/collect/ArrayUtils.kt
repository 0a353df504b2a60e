/*
 * Holds shared empty arrays, binary search over the sorted prefix of int and long arrays, and
 * sizing helpers that round a requested length up to a fixed series of capacities.
 */
package app.collect

object ArrayUtils {
    @JvmField
    val emptyInts = IntArray(0)
    @JvmField
    val emptyLongs = LongArray(0)
    @JvmField
    val emptyObjects = arrayOfNulls<Any>(0)
    /**
     * Searches only array[0 until size], which must be sorted ascending; a hit returns its index,
     * and a miss returns the inverted insertion point, which is always negative.
     */
    @JvmStatic
    fun binarySearchInts(array: IntArray, size: Int, value: Int): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            // Unsigned shift halves the sum correctly even if low + high overflows Int.
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            if (midVal < value) {
                low = mid + 1
            } else if (midVal > value) {
                high = mid - 1
            } else {
                return mid
            }
        }
        // Example: searching 4 in [1, 3, 5] ends with low = 2, so the result is -3.
        return (low.inv())
    }

    @JvmStatic
    fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            if (midVal < value) {
                low = mid + 1
            } else if (midVal > value) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return (low.inv())
    }

    @JvmStatic
    fun objectEquals(a: Any?, b: Any?): Boolean {
        return a == b
    }

    /**
     * Returns the smallest 2^i − 12 (i from 4 to 31) that is at least size; for example, size 10
     * skips 4 and returns 20.
     */
    @JvmStatic
    fun idealByteArraySize(size: Int): Int {
        var i = 4
        while (i < 32) {
            val i2 = (1 shl i) - 12
            if (size <= i2) {
                return i2
            }
            i++
        }
        return size
    }

    @JvmStatic
    fun idealIntArraySize(size: Int): Int {
        // Example: 3 ints need 12 bytes, which rounds to 20 bytes, giving 5.
        return idealByteArraySize(size * 4) / 4
    }

    @JvmStatic
    fun idealLongArraySize(size: Int): Int {
        return idealByteArraySize(size * 8) / 8
    }
}
