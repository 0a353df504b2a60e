/*
 * Builds printer names from a fixed base; a non-empty name adds its first three characters, so
 * "Lab-42" gives "smartprinter_Lab".
 */
package com.bridarex.magicbox.utils

object PrinterNameHelper {

    fun prefixedPrinterName(name: String?): String {
        if (name.isNullOrEmpty()) {
            return "smartprinter"
        }
        return "smartprinter_${name.take(3)}"
    }

     fun defaultPrinterName(): String = "smartprinter"
}
