/*
 * Builds a centred permission prompt with an icon, title, content text and confirm and cancel
 * buttons, configured through chained setters on one shared object. getInstance hands out that
 * object, and the setters only store values. show(Activity) turns those values into a new Dialog
 * each time, filling any unset text from string resources. Button clicks go to a
 * DialogActionListener along with the current Dialog. dismiss() closes the window and drops the
 * shared object, so the next getInstance starts with nothing stored.
 */
package app.dialog;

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

import app.callback.DialogActionListener;

public class PermissionDialog {

    /**
     * -1 means no icon was chosen; show() then uses the default notify drawable.
     */
    private int iconRes = -1;
    private DialogActionListener listener;
    private String titleText;
    private String contentText;
    private String confirmText;
    private String cancelText;
    private Context context;
    /**
     * Holds only the latest window built by show(). The click handlers read this field at click
     * time, so they pass whichever dialog is current.
     */
    private Dialog dialog;

    private static PermissionDialog instance;

    /**
     * The first caller's context is kept until show() replaces it with its activity. Later calls
     * with another context get the same object
     * until dismiss() clears the singleton.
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

    /**
     * Objects made with this constructor directly share nothing with the one returned by
     * getInstance.
     */
    public PermissionDialog(Context context) {
        this.context = context;
    }


    /**
     * Dismisses and cancels a showing window, then clears both the window and the singleton. Later
     * getInstance calls therefore build a fresh object with no stored texts, icon or listener.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
        instance = null;
    }


    /**
     * Each setter only stores its value and returns this for chaining; nothing reaches the screen
     * until show() runs.
     */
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

    public PermissionDialog setContent(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public PermissionDialog setTitle(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public PermissionDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    /**
     * Builds a new window on every call, using the given activity as the stored context. A window
     * still showing from an earlier call is closed first.
     */
    public void show(Activity activity) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            context = activity;
            dialog = new Dialog(context, R.style.BaseDialogFullStyle);
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_single, null);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            // Example: a screen 1080 pixels wide gives 918 pixels. The attributes are applied
            // after the views are looked up.
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);  // based on screen width
        ImageView dialogTitleIv = contentView.findViewById(R.id.dialogTitleIv);

            TextView dialogTitleTv = contentView.findViewById(R.id.dialogTitleTv);
            TextView dialogContentTv = contentView.findViewById(R.id.dialogContentTv);
            TextView dialogConfirmTv = contentView.findViewById(R.id.dialogConfirmTv);
            TextView dialogCancelTv = contentView.findViewById(R.id.dialogCancelTv);


            dialogWindow.setAttributes(lp);

            // Only the setImageResource call below belongs to the unbraced else.
            if (iconRes == -1) {
                dialogTitleIv.setImageResource(R.drawable.ic_dialog_permission_notify);
            } else
                dialogTitleIv.setImageResource(iconRes);

            // TextUtils.isEmpty treats null and "" alike, so either one gives the default title.
            // The same rule covers content, confirm and cancel below.
            if (TextUtils.isEmpty(titleText)) {
                dialogTitleTv.setText(context.getResources().getString(R.string.dialog_permission_title_notify));
            } else {
                dialogTitleTv.setText(titleText);
            }

            if (TextUtils.isEmpty(contentText)) {
                dialogContentTv.setText(context.getResources().getString(R.string.dialog_permission_content_notify));
            } else {
                dialogContentTv.setText(contentText);
            }

            if (TextUtils.isEmpty(confirmText)) {
                dialogConfirmTv.setText(context.getResources().getString(R.string.dialog_permission_confirm));
            } else {
                dialogConfirmTv.setText(confirmText);
            }

            if (TextUtils.isEmpty(cancelText)) {
                dialogCancelTv.setText(context.getResources().getString(R.string.dialog_permission_cancel));
            } else {
                dialogCancelTv.setText(cancelText);
            }

            // Clicks do not close the window. The listener gets the Dialog and has to close it, or
            // call dismiss() on this object to also reset the singleton.
            dialogConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onConfirm(dialog);
                }
            });
            dialogCancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onCancel(dialog);
                }
            });
        // The dialog is built and stored even when the activity is finishing or destroyed; only
        // the show call is skipped then.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }


}
