package app.dialog2

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet whose window resizes for the soft keyboard, so an input field in the sheet stays
 * above it.
 */
open class BottomSheetInputDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
