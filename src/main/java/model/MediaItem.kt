package model

/** A picture or video of the phone's media library, in its album (bucketId: the folder). */
data class MediaItem(
    val bucketId: String,
    val path: String,
    val dateTaken: Long,
    val mimeType: String?,
    val duration: Long?,
    val thumbnailPath: String?
) {
    val date: Long get() = dateTaken
}

/** An album of the media library: "all" is every picture. */
data class Album(
    val id: String,
    val name: String,
    val count: Int,
    val coverPath: String?
)
