package listener;

import android.app.Dialog;

import java.util.List;

/**
 * OK of a selection dialog: the dialog and the items selected in it.
 */
public interface DeviceSelectListener {
    void onDeviceSelected(Dialog dialog, List<?> selected);
}
