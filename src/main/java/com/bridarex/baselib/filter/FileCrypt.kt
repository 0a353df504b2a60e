/*
 * Declares two native routines from libImageDecrypt, each taking two path strings and returning an
 * Int; they share the object's lock, so they never run at once.
 */
package com.bridarex.baselib.filter

object FileCrypt{
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    @Synchronized external fun fileEncode(tempImage: String, tempCompress:String):Int
    @Synchronized external fun fileDecode(tempImage: String, tempCompress:String):Int
}
