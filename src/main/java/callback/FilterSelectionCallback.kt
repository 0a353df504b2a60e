package callback

import android.app.Dialog
import com.bridarex.device.database.EventType

/**
 * The confirm of a playback event filter dialog: the dialog, about to close, and the event types
 * that were left checked (empty when none).
 */
fun interface FilterSelectionCallback {
    fun onSelected(dialog: Dialog?, selectedEventTypes: List<EventType>)
}
