package listener;

import android.app.Dialog;

/**
 * The buttons of a dialog; each gets the dialog, which it dismisses itself. A confirm dialog has
 * cancel and confirm, a choice dialog a first and a second choice; a listener overrides the ones
 * its dialog has.
 */
public interface DialogActionListener {
    default void onCancel(Dialog dialog) {
        onCancelClick(dialog);
    }

    default void onConfirm(Dialog dialog) {
        onConfirmClick(dialog);
    }

    /** onCancel and onConfirm under the names some screens override. */
    default void onCancelClick(Dialog dialog) {
        onClickLeft(dialog);
    }

    default void onConfirmClick(Dialog dialog) {
        onClickRight(dialog);
    }

    /** The cancel (left) and confirm (right) buttons under the names the magic box's pages give them. */
    default void onClickLeft(Dialog dialog) {
    }

    default void onClickRight(Dialog dialog) {
    }

    default void onFirstClick(Dialog dialog) {
    }

    default void onSecondClick(Dialog dialog) {
    }
}
