package listener;

import android.app.Dialog;

/**
 * Confirm of a choice dialog: the dialog, left open, and the chosen index.
 */
public interface ConfirmListener {
    void onConfirm(Dialog dialog, int choice);
}
