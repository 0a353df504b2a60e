/*
 * One unsynchronized native Boolean check from libImageDecrypt, which is loaded when the object is
 * first used.
 */
package com.bridarex.baselib.filter

object RootUtils {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    external fun check():Boolean
}
