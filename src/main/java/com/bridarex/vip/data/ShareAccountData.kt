/*
 * Holds share account details, all nullable, plus a mutable isChecked flag.
 */
package com.bridarex.vip.data

/**
 * isChecked is the one var and defaults to true when it is not passed.
 */
data class ShareAccountData(
    val img: String?,
    val shareName: String?,
    val phone: String?,
    var isChecked: Boolean = true

)
