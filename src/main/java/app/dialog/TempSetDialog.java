/*
 * Shows a bottom sheet with a seek bar for a temperature-monitor distance in centimetres, reused
 * through a shared instance. The constructor builds the Dialog and its seek-bar listener once.
 * setDistance and setListener store values, and show() writes the distance into the label and bar
 * and displays the window. Dragging updates the label live and reports the final value on release.
 * Offline, the bar snaps back to the stored distance and the listener is not called. dismiss()
 * drops the Dialog and, if this is the shared object, the singleton.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.SeekBarIndicated;

public class TempSetDialog {

    private Context context;
    /**
     * Built once in initView and reused by every show(). dismiss() nulls it, so a dismissed object
     * cannot be shown again and a new one must come from getInstance.
     */
    private Dialog dialog;
    /**
     * The value last given to setDistance. The bar snaps back to it offline, and dragging does not
     * change it.
     */
    private int distance;
    private TextView tempText;
    private SeekBarIndicated seekBar;
    private OnDistanceChangedListener listener;

    private static volatile TempSetDialog instance;

    /**
     * Last bar value seen while online; onStopTrackingTouch reports this value, not distance.
     */
    private int progress;

    /**
     * Returns the shared object without creating one; it is null after dismiss().
     */
    public static TempSetDialog peekInstance() {
        return instance;
    }

    /**
     * The context is bound at first creation. A new object is made after dismiss() clears the
     * singleton, or when the bound activity is finishing or destroyed.
     */
    public static TempSetDialog getInstance(Context context) {
        if (instance == null || instance.isContextDead()) {
            synchronized (TempSetDialog.class) {
                if (instance == null || instance.isContextDead()) {
                    instance = new TempSetDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * A non-activity context never counts as dead, so an object made with one is reused until
     * dismiss().
     */
    private boolean isContextDead() {
        return context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }


    public TempSetDialog(Context context) {
        this.context = context;
        initView();
    }

    private void initView() {
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_set_temp, null);
        tempText = contentView.findViewById(R.id.tv_temp);
        seekBar = contentView.findViewById(R.id.seek_bar_temp);
        seekBar.setProgessTextHidden();
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(di -> onDismiss(di));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);  // based on screen width
        dialogWindow.setAttributes(lp);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 拖动中
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offline, each change is undone by resetting the bar to distance, and progress
                // keeps its last online value.
                if (!NetworkUtils.isConnected()) {
                    TempSetDialog.this.seekBar.setValue(TempSetDialog.this.distance);
                    return;
                }
                TempSetDialog.this.progress=progress;
                updateDistance(TempSetDialog.this.progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.no_net));
                    return;
                }
                updateDistance(TempSetDialog.this.progress);
                // 拖动结束后 通知监听
                if (listener != null) {
                    // Example: with a stored distance of 30, the user drags to 45 online and
                    // releases. The label ends with "45cm" and the listener gets 45, while
                    // distance stays 30 until setDistance is called. The first argument is the
                    // current shared object, not necessarily this one.
                    listener.onDistanceChanged(TempSetDialog.this.peekInstance(), TempSetDialog.this.progress);
                }

            }
        });

    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * show() closes and reopens the same Dialog. The dismiss callback from that close can arrive
     * after the window is showing again, and this guard stops such a late callback from tearing it
     * down. Any real close, such as a touch outside, runs dismiss().
     */
    private void onDismiss(DialogInterface dialog) {
        if (isShowing()) {
            return;
        }
        dismiss();
    }

    public interface OnDistanceChangedListener {
        void onDistanceChanged(TempSetDialog tempDialog, int distance);
    }


    public TempSetDialog setListener(OnDistanceChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public TempSetDialog setDistance(int distance) {
        this.distance = distance;
        return this;
    }


    public void show() {
        if (tempText != null) {
            // Example: distance 30 gives the label string followed by "：30cm".
            tempText.setText(context.getString(R.string.baby_temp_monitor_distance) + "：" + distance + "cm");
        }

        if (seekBar != null) {
            seekBar.setValue(distance);
        }


        // An already showing window is closed and then shown again with the refreshed label and
        // bar.
        if (isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        // Showing on a finishing or destroyed activity is skipped; a non-activity context always
        // shows.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                dialog.show();
        } else {
            dialog.show();
        }
    }

    /**
     * Changes only the label and the bar. It neither stores distance nor calls the listener.
     */
    public void updateDistance(int distance) {
        if (tempText != null) {
            tempText.setText(context.getString(R.string.baby_temp_monitor_distance) + "：" + distance + "cm");
        }
        if (seekBar != null) {
            seekBar.setValue(distance);
        }
    }

}
