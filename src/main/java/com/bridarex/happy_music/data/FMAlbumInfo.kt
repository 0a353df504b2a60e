/*
 * Holds one item's nullable string fields; voiceDuration defaults to 0 when omitted.
 */
package com.bridarex.happy_music.data

class FMAlbumInfo(
    val fmId: String?,
    val voiceId: String?,
    val voiceName: String?,
    val voiceDetails: String?,
    val voiceImgPath: String?,
    val voiceDuration: Int = 0
)
