package listener;

import android.app.Dialog;

/**
 * The cancel and confirm buttons of a dialog; each gets the dialog before it is dismissed.
 */
public interface DialogActionListener {
    void onCancel(Dialog dialog);

    void onConfirm(Dialog dialog);
}
