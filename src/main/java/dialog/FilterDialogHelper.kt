/*
 * Shows a single-choice list of two rows, pictures at 0 and videos at 1, with mediaType
 * preselected; a tap closes it and reports the row.
 */
package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.bridarex.cloud.R

/**
 * CloudAlbumActivity's filter: pictures or videos. The sub-type is handed back as it came.
 */
object FilterDialogHelper {

    fun showFilter(
        activity: Activity,
        isLocal: Boolean,
        mediaType: Int,
        subType: Int,
        onSelect: (type: Int, subType: Int) -> Unit
    ) {
        val items = arrayOf(activity.getString(R.string.cloud_picture), activity.getString(R.string.cloud_video))
        AlertDialog.Builder(activity)
            .setSingleChoiceItems(items, mediaType) { dialog, which ->
                dialog.dismiss()
                // which is the tapped row's index, so the type handed back is 0 or 1.
                onSelect(which, subType)
            }
            .show()
    }
}
