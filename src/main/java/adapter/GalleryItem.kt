package adapter

import android.net.Uri

/** A tile of the frame's photo picker: the camera first, then the phone's pictures. */
sealed class GalleryItem {
    object Camera : GalleryItem()

    class Image(val uri: Uri, var selected: Boolean = false) : GalleryItem()
}
