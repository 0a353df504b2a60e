package common;

import listener.DialogActionListener;

/** The live tab's name for CommonDialog's button listener. */
public interface ConfirmDialogListener extends DialogActionListener {
}
