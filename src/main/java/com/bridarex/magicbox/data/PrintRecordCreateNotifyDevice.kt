/*
 * Message carrying a single print record id, for a device notification.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class PrintRecordCreateNotifyDevice(var id: String) : Serializable
