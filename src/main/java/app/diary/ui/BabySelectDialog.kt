/*
 * Shows a bottom sheet for picking, sharing or acting on a baby, with an add entry and an optional
 * import entry. showBabySelectDialog creates the dialog and keeps it in a field, then
 * bindBabySelectViews sets up the list and the cards. Item clicks pass the adapter position to the
 * matching callback and then close the sheet. The add and import callbacks receive the dialog and
 * must close it themselves. The adapter is kept so that updateBabies can swap the list while the
 * sheet is open.
 */
package app.diary.ui

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby

class BabySelectDialog {

    /**
     * Null until showBabySelectDialog runs, so updateBabies does nothing before then.
     */
    var adapter: BabySelectAdapter? = null
        private set

    /**
     * Replaced on each showBabySelectDialog call. The click handlers read this field when they
     * fire, so they act on the most recently created dialog.
     */
    private var dialog: BottomSheetInputDialog? = null

    fun getDialog(): BottomSheetInputDialog? {
        return dialog
    }

    fun showBabySelectDialog(
        activity: Activity,
        feedBabyList: List<FeedBaby>,
        usedImport: Boolean,
        currentIndex: Int,
        onAction: (Int) -> Unit,
        onShare: (Int) -> Unit,
        onSelected: (Int) -> Unit,
        onAdded: (BottomSheetDialog?) -> Unit,
        onImport: (BottomSheetDialog?) -> Unit
    ) {
        dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_select_baby, null)
        bindBabySelectViews(
            activity,
            usedImport,
            view,
            feedBabyList,
            currentIndex,
            onAction,
            onShare,
            onSelected,
            onAdded,
            onImport
        )
        dialog?.setContentView(view)
        dialog?.show()
    }

    private fun bindBabySelectViews(
        activity: Activity,
        usedImport: Boolean,
        view: View,
        feedBabyList: List<FeedBaby>,
        currentIndex: Int,
        onAction: (Int) -> Unit,
        onShare: (Int) -> Unit,
        onSelected: (Int) -> Unit,
        onAdded: (BottomSheetDialog?) -> Unit,
        onImport: (BottomSheetDialog?) -> Unit
    ) {
        val diaryEmptyAddLayout: LinearLayout = view.findViewById(R.id.diaryEmptyAddLayout)
        val importCardView: CardView = view.findViewById(R.id.importCardView)
        val addCardView: CardView = view.findViewById(R.id.addCardView)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val emptyTipsView: TextView = view.findViewById(R.id.emptyTipsView)
        // usedImport shows the import card together with its matching empty-state tip. Otherwise
        // the card is removed from the layout.
        if (usedImport) {
            importCardView.visibility = View.VISIBLE
            emptyTipsView.text = activity.resources.getString(
                R.string.diary_add_baby_select_tips
            )
        } else {
            importCardView.visibility = View.GONE
            emptyTipsView.text = activity.resources.getString(R.string.diary_add_baby_tips)
        }
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        adapter = BabySelectAdapter(feedBabyList, currentIndex).apply {
            // Only these three child ids react, and clicks on any other child are ignored. Each
            // callback runs before the dismiss.
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.babyActionView -> {
                        onAction(position)
                        dialog?.dismiss()
                    }

                    R.id.babySourceCard -> {
                        onShare(position)
                        dialog?.dismiss()
                    }

                    R.id.parentLayout -> {
                        onSelected(position)
                        dialog?.dismiss()
                    }
                }
            }
        }
        recyclerView.adapter = adapter
        // Empty-state visibility is decided once, here. updateBabies changes only the adapter
        // data, so it never switches between the empty layout and the list.
        if (feedBabyList.isEmpty()) {
            diaryEmptyAddLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            diaryEmptyAddLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        importCardView.setOnClickListener {
            onImport(dialog)
        }
        addCardView.setOnClickListener {
            onAdded(dialog)
        }
    }

    fun updateBabies(feedBabyList: List<FeedBaby>) {
        adapter?.setNewData(feedBabyList)
    }

}
