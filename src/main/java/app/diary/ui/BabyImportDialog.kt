/*
 * Shows a bottom sheet that lists babies for import and reports the chosen ids when the import
 * card is tapped. showBabyImportDialog inflates the layout and hands it to bindImportViews. That
 * method connects BabyImportAdapter's selection callback to a local id list and to the enabled
 * state of the import card. The dialog is not dismissed here, so onSelected receives it and must
 * close it.
 */
package app.diary.ui

import android.app.Activity
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby
import com.bridarex.feed_diary.data.Info
import adapters.BabyImportAdapter

class BabyImportDialog {

    fun showBabyImportDialog(
        activity: Activity,
        babyInfoList: List<Info>,
        feedBabyList: List<FeedBaby>,
        onSelected: (ArrayList<Int>, BottomSheetDialog) -> Unit
    ) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_import_baby, null)
        bindImportViews(activity, view, babyInfoList, feedBabyList, dialog, onSelected)
        dialog.setContentView(view)
        dialog.show()
    }

    private fun bindImportViews(
        activity: Activity,
        view: View,
        babyInfoList: List<Info>,
        feedBabyList: List<FeedBaby>,
        dialog: BottomSheetDialog,
        onSelected: (ArrayList<Int>, BottomSheetDialog) -> Unit
    ) {
        // Shared by the card's click handler and the adapter callback. Its contents are replaced
        // on every selection change, and onSelected receives this same list instance.
        val selectedIds = ArrayList<Int>()
        val importCardView = view.findViewById<CardView?>(R.id.importCardView)
        importCardView?.setOnClickListener {
            onSelected(selectedIds, dialog)
        }
        // Must follow setOnClickListener, which makes a view clickable. The card stays disabled
        // until the adapter reports at least one id.
        importCardView?.isClickable = false
        val onSelectedCountChanged: (ArrayList<Int>) -> Unit = { ids ->
            importCardView?.alpha = if (ids.isEmpty()) 0.3F else 1.0F
            importCardView?.isClickable = ids.isNotEmpty()
            selectedIds.clear()
            selectedIds.addAll(ids)
        }
        val adapter = BabyImportAdapter(babyInfoList, feedBabyList, onSelectedCountChanged)
        val recyclerView = view.findViewById<RecyclerView?>(R.id.recyclerView)
        if (recyclerView != null) {
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
        }
    }

}
