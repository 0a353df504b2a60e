/*
 * Builds and shows a centered permission prompt with an icon, a title, content and two buttons.
 * Each part falls back to a resource default when left unset. A shared instance comes from
 * getInstance and is configured through chained setters that only store values; show reads them
 * when it builds the view. Button clicks only forward to the listener with the dialog, so closing
 * is up to the caller through dismiss. dismiss also drops the shared instance, so the next
 * getInstance starts with fresh settings.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

import listener.DialogActionListener;

public class PermissionDialog {
    /**
     * Default strings and the screen width come from this context, not from the activity passed to
     * show.
     */
    public Context context;

    public DialogActionListener listener;
    /**
     * -1 means unset and makes show use ic_dialog_permission_notify.
     */
    public int iconRes = -1;
    /**
     * Null or empty texts are replaced by resource strings in show.
     */
    public String titleText;
    public String contentText;
    public String confirmText;
    public String cancelText;

    public PermissionDialog(Context context) {
        this.context = context;
    }

    public Dialog dialog;

    /**
     * Holds the object built with the first getInstance caller's context; later calls with another
     * context get that same object until dismiss clears it.
     */
    public static PermissionDialog instance;

    /**
     * The unlocked check skips locking once an instance exists; the second check, under the class
     * lock, keeps two threads from both creating one.
     */
    public static PermissionDialog getInstance(Context context) {
        if (instance == null) {
            synchronized (PermissionDialog.class) {
                if (instance == null) {
                    instance = new PermissionDialog(context);
                }
            }
        }
        return instance;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = null;
        // Clearing the static slot too means texts, icon and listener from this prompt do not
        // carry over to the next getInstance.
        instance = null;
    }

    public PermissionDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PermissionDialog setListener(DialogActionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public PermissionDialog setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public PermissionDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public PermissionDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }


    /**
     * Every call builds a new Dialog into the dialog field. The activity argument is checked
     * for being alive, and it is what builds the dialog and inflates the view.
     */
    public void show(Activity activity) {
        dialog = new Dialog(activity, R.style.BaseDialogFullStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_permission_single, null);
        dialog.setContentView(view);
        // Touches outside do not close it; back still can, since the dialog's cancelable setting
        // is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        // Example: a 1080px-wide screen gives 918px; the height stays as the window's own value.
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        ImageView titleImgView = view.findViewById(R.id.dialogTitleIv);
        TextView titleTextView = view.findViewById(R.id.dialogTitleTv);
        TextView contentTextView = view.findViewById(R.id.dialogContentTv);
        TextView confirmTextView = view.findViewById(R.id.dialogConfirmTv);
        TextView cancelTextView = view.findViewById(R.id.dialogCancelTv);
        window.setAttributes(lp);

        if (iconRes == -1) {
            titleImgView.setImageResource(R.drawable.ic_dialog_permission_notify);
        } else {
            titleImgView.setImageResource(iconRes);
        }
        // TextUtils.isEmpty treats null and "" alike, so setTitleText("") also shows the default
        // title.
        if (TextUtils.isEmpty(titleText)) {
            titleTextView.setText(context.getResources().getString(R.string.dialog_permission_title_notify));
        } else {
            titleTextView.setText(titleText);
        }
        if (TextUtils.isEmpty(contentText)) {
            contentTextView.setText(context.getResources().getString(R.string.dialog_permission_content_notify));
        } else {
            contentTextView.setText(contentText);
        }
        if (TextUtils.isEmpty(confirmText)) {
            confirmTextView.setText(context.getResources().getString(R.string.dialog_permission_confirm));
        } else {
            confirmTextView.setText(confirmText);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelTextView.setText(context.getResources().getString(R.string.dialog_permission_cancel));
        } else {
            cancelTextView.setText(cancelText);
        }


        // The listener field is read at tap time, so a setListener call after show still takes
        // effect; neither button closes the dialog.
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(dialog);
                }
            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(dialog);

                }
            }
        });


        // If the activity is finishing or destroyed, the dialog is built but not shown, and the
        // dialog field still points at it.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }


    }

}
