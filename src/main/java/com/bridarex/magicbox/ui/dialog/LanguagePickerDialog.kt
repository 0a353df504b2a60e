/*
 * Offers the supported print languages in a single-choice dialog and reports the one tapped.
 */
package com.bridarex.magicbox.ui.dialog

import android.app.AlertDialog
import android.content.Context
import com.bridarex.magicbox.data.PrintLanguage
import com.bridarex.magicbox.utils.PrintLanguages

/** The print languages to choose one from; the current one is checked. */
object LanguagePickerDialog {
    /**
     * indexOf gives -1 when currentLanguage is not in the list, and a checked index of -1 leaves
     * every item unchecked.
     */
    fun show(context: Context, currentLanguage: PrintLanguage, onLanguageSelected: (PrintLanguage?) -> Unit) {
        val languages = PrintLanguages.getSupportedLanguages()
        AlertDialog.Builder(context)
            .setSingleChoiceItems(languages.map { it.displayName }.toTypedArray(), languages.indexOf(currentLanguage)) { dialog, which ->
                dialog.dismiss()
                // The dialog closes before the callback; getOrNull turns an out-of-range index
                // into null instead of throwing.
                onLanguageSelected(languages.getOrNull(which))
            }
            .show()
    }
}
