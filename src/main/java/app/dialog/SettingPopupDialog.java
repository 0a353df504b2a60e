/*
 * Shows a small menu near the top end corner with two entries, add record and unbind device, each
 * reporting to a DialogActionListener and then closing. showAt closes any earlier menu, builds a
 * fresh Dialog, sets its texts, size and position, and shows it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

import app.callback.DialogActionListener;

public class SettingPopupDialog {

    private Dialog dialog;
    private final Context context;

    public SettingPopupDialog(Context context) {
        this.context = context;
    }

    /**
     * With nothing showing, this only clears the field.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
    }


    public void showAt(View item, DialogActionListener listener) {
        // Keeps at most one menu from this object on screen.
        dismiss();
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_setting, null);

        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With TOP | END gravity, lp.x and lp.y are offsets from the top end corner of the screen,
        // not absolute positions.
        dialogWindow.setGravity(Gravity.TOP | Gravity.END);
        TextView addRecordTv = contentView.findViewById(R.id.addRecordTv);
        TextView deleteTv = contentView.findViewById(R.id.deleteTv);
        addRecordTv.setText(R.string.manual_addition);
        deleteTv.setText(R.string.unbinding_equipment_title);
        lp.x = ScreenUtils.dpToPx(context, 5.0F);
        // Integer division happens first: an item 100 pixels tall gives 100 / 3 = 33, times 2 =
        // 66, not 67.
        lp.y = item.getHeight() / 3 * 2;
        lp.width = ScreenUtils.dpToPx(context, 105.0F);
        lp.height = ScreenUtils.dpToPx(context, 120.0F);
        dialogWindow.setAttributes(lp);


        addRecordTv.setOnClickListener(v -> onAddRecordClick(listener, v));

        deleteTv.setOnClickListener(v -> onDeleteClick(listener, v));
        dialog.show();

    }

    /**
     * Add record maps to onCancel and delete maps to onConfirm, so listeners must read the
     * callbacks in that sense. The menu closes after the callback returns.
     */
    private void onAddRecordClick(DialogActionListener listener, View v) {
        if (listener != null) {
            listener.onCancel(dialog);
        }
        dialog.dismiss();
    }

    private void onDeleteClick(DialogActionListener listener, View v) {
        if (listener != null) {
            listener.onConfirm(dialog);
        }
        dialog.dismiss();
    }

}
