/*
 * Shows a bottom sheet with a text field and a share card. InputWatcher toggles the card as the
 * text changes: enabled and opaque while text exists, disabled at 0.3 alpha when cleared. Tapping
 * the enabled card dismisses the sheet and hands the typed text to onShare.
 */
package app.diary.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.feed_diary.R

class ShareDialog {
    fun showShareDialog(activity: Activity, onShare: (String) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_share_baby, null)
        setupShareViews(view, dialog, onShare)
        dialog.setContentView(view)
        dialog.show()
    }

    fun setupShareViews(view: View, dialog: BottomSheetDialog, onShare: (String) -> Unit) {
        val shareToObj = view.findViewById<AppCompatEditText>(R.id.shareToObj)
        val shareCardView = view.findViewById<CardView>(R.id.shareCardView)
        // Starts disabled so an untouched, empty field cannot be shared.
        shareCardView.isEnabled = false
        shareToObj.addTextChangedListener(InputWatcher(shareCardView))
        shareCardView.setOnClickListener {
            dialog.dismiss()
            // The text is read at tap time, after dismiss; a null Editable becomes an empty
            // string.
            onShare(shareToObj.text?.toString().orEmpty())
        }
    }

    // Enables the share button only while the input is not empty.
    class InputWatcher(private val view: CardView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * Runs on every edit, so deleting the last character disables the card again.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s?.toString().isNullOrEmpty()) {
                view.isEnabled = false
                view.alpha = 0.3f
            } else {
                view.isEnabled = true
                view.alpha = 1f
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }
}
