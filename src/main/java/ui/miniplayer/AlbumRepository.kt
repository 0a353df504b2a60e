package ui.miniplayer

import com.bridarex.happy_music.http.AlbumType

/**
 * Which kind of album an album id the device reports belongs to. The album lists that would mark
 * VIP and collected albums are absent from the tree, so every album the app meets plays at once
 * (FREE).
 */
object AlbumRepository {

    fun getAlbumType(albumId: String): AlbumType = AlbumType.FREE
}
