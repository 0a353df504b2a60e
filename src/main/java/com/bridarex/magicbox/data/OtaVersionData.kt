/*
 * Serializable version record that pairs a versionNum string and a url with an hwType.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class OtaVersionData(
    val versionNum: String,
    val url: String,
    val hwType: Int
) : Serializable
