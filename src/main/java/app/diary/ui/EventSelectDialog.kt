/*
 * Shows a bottom sheet listing event types in a four-column grid. Tapping one passes that entry's
 * type string to onSelected and closes the sheet. The list is wired on the inflated view before it
 * becomes the content, since setupRecyclerView needs only that view and the dialog to dismiss.
 */
package app.diary.ui

import adapter.EventAdapter
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.EventRecordData

class EventSelectDialog {

    fun show(activity: Activity, eventRecordData: List<EventRecordData>, onSelected: (String) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_select_event, null)
        setupRecyclerView(activity, view, eventRecordData, dialog, onSelected)
        dialog.setContentView(view)
        dialog.show()
    }

    fun setupRecyclerView(
        activity: Activity,
        view: View,
        list: List<EventRecordData>,
        dialog: BottomSheetDialog,
        onSelected: (String) -> Unit
    ) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // If the layout has no recyclerView, the sheet still shows, just empty, and onSelected is
        // never called.
        if (recyclerView != null) {
            recyclerView.layoutManager = GridLayoutManager(activity, 4)
            val adapter = EventAdapter(list)
            // position indexes the same list given to EventAdapter.
            adapter.setOnItemClickListener { _, _, position ->
                onSelected(list[position].type)
                dialog.dismiss()
            }
            recyclerView.adapter = adapter
        }
    }
}
