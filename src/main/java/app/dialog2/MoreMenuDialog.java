/*
 * Shows a small two-item menu dialog at the top end of the screen, offset from an anchor view's
 * height, and reports the chosen item to a DialogActionListener. show first calls dismiss, so one
 * MoreMenuDialog holds at most one dialog at a time. The add-record item reports onCancel and the
 * delete item reports onConfirm, and each then dismisses the dialog.
 */
package app.dialog2;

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

import listener.DialogActionListener;

public class MoreMenuDialog {
    public final Context context;
    public Dialog dialog;

    public MoreMenuDialog(Context context) {
        this.context = context;
    }

    /**
     * Can be called when nothing is showing; the field is cleared either way.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = null;
    }

    public void show(View anchorView, DialogActionListener listener) {
        dismiss();
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_setting, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.END);

        TextView addRecordTextView = view.findViewById(R.id.addRecordTv);
        TextView deleteTextView = view.findViewById(R.id.deleteTv);

        addRecordTextView.setText(R.string.manual_addition);
        deleteTextView.setText(R.string.unbinding_equipment_title);


        lp.x = ScreenUtils.dpToPx(context, 5);
        // Integer division runs first: a 100px anchor gives 100/3 = 33, times 2 = 66, not 67. With
        // TOP|END gravity, x and y are offsets in from the end and top edges.
        lp.y = anchorView.getHeight() / 3 * 2;
        lp.width = ScreenUtils.dpToPx(context, 105);
        lp.height = ScreenUtils.dpToPx(context, 120);

        window.setAttributes(lp);

        // The listener is captured per show call in these lambdas, not stored in a field.
        addRecordTextView.setOnClickListener(v -> onAddRecordClick(listener, v));

        deleteTextView.setOnClickListener(v -> onDeleteClick(listener, v));


        dialog.show();
    }

    public final void onAddRecordClick(DialogActionListener listener, View v) {
        if (listener != null) {
            listener.onCancel(dialog);

        }
        // Dismissal comes after the callback, so the listener still sees the dialog showing.
        dialog.dismiss();
    }

    public final void onDeleteClick(DialogActionListener listener, View v) {
        if (listener != null) {
            listener.onConfirm(dialog);

        }
        dialog.dismiss();
    }
}
