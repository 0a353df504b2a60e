package dialog

/** A dialog's buttons under the package some screens import: listener.DialogActionListener. */
typealias DialogActionListener = listener.DialogActionListener
