package listener;

import android.app.Dialog;

import java.util.Map;

/**
 * OK of a selection dialog: the dialog and which rows, by position, are checked.
 */
public interface DeviceSelectListener {
    void onConfirm(Dialog dialog, Map<Integer, Boolean> checkedMap);
}
