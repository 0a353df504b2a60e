/*
 * Shows a bottom-anchored dialog with a seek bar and a label showing a distance in cm, and reports
 * the value the user settles on. One static instance is kept. getInstance builds a new one when
 * none exists or when its activity is finishing or destroyed, and the constructor builds the whole
 * view at once. setValue2 stores the starting value and show pushes it into the label and the bar.
 * Drags update currentValue, and releasing the bar passes it to the listener; while offline, drags
 * snap back and release shows a no-network toast instead. Any dismissal clears the dialog and the
 * static instance.
 */
package app.dialog2;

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
import com.bridarex.baselib.util.ToastUtil;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.SeekBarIndicated;

public class TemperatureDialog {
    public Context context;
    public Dialog dialog;
    public TextView valueText;
    public SeekBarIndicated seekBar;
    /**
     * value is the stored starting value that offline drags snap back to; currentValue follows the
     * bar and is what the listener receives.
     */
    public int value;
    public int currentValue;
    public OnTemperatureChangeListener listener;


    public interface OnTemperatureChangeListener {
        void onValueChanged(TemperatureDialog dialog, int value);
    }

    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile TemperatureDialog instance;

    /**
     * Returns the current instance without creating one; it is null after that instance is
     * dismissed.
     */
    public static TemperatureDialog peekInstance() {
        return instance;
    }

    /**
     * The view is built in the constructor, so each instance owns one dialog. Dismissing the
     * current instance nulls it, and the next call rebuilds it.
     */
    public static TemperatureDialog getInstance(Context context) {
        if (instance == null || isStale(instance)) {
            synchronized (TemperatureDialog.class) {
                if (instance == null || isStale(instance)) {
                    instance = new TemperatureDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only activity contexts can go stale; with any other context the instance stays reusable.
     */
    private static boolean isStale(TemperatureDialog d) {
        if (d.context instanceof Activity) {
            Activity activity = (Activity) d.context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    public TemperatureDialog(Context context) {
        this.context = context;
        initView();
    }

    public final void initView() {
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_set_temp, null);
        valueText = view.findViewById(R.id.tv_temp);
        seekBar = view.findViewById(R.id.seek_bar_temp);
        seekBar.setProgessTextHidden();

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Routes every dismissal, including touches outside, through dismiss so the dialog field
        // and the static instance are cleared too.
        dialog.setOnDismissListener(this::onDismiss);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);

        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        window.setAttributes(lp);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!NetworkUtils.isConnected()) {
                    // Offline, the bar is reset to value rather than to the last accepted
                    // position, and currentValue is left as it was.
                    TemperatureDialog.this.seekBar.setValue(value);
                    return;
                }
                currentValue = progress;
                updateValueText(currentValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //什么都不干
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtil.showDefault(context, context.getResources().getString(R.string.no_net));
                    return;
                }

                // Example: dragging to 40 and releasing while online shows the
                // baby_temp_monitor_distance text plus "：40cm", and the listener gets 40.
                updateValueText(currentValue);
                if (listener != null) {
                    // The dialog passed is the static instance read through peekInstance at
                    // release time, not necessarily this object.
                    listener.onValueChanged(peekInstance(), currentValue);
                }
            }
        });
    }


    public void dismiss() {
        // The dismiss listener calls this method again; that call finds nothing showing and only
        // clears the fields.
        if (isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        dialog = null;
        // Clears the static slot only if it still points here, so dismissing an older instance
        // leaves a newer one registered.
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public final void onDismiss(DialogInterface dialog) {
        dismiss();
    }


    public TemperatureDialog setListener(OnTemperatureChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only stores the value; it reaches the label and the bar on the next show.
     */
    public TemperatureDialog setValue2(int value) {
        this.value = value;
        return this;
    }

    public void show() {
        if (valueText != null) {
            // The label and bar are refreshed even when the dialog is already open, so setValue2
            // followed by show updates an open dialog without reopening it.
            valueText.setText(context.getString(R.string.baby_temp_monitor_distance) + "：" + value + "cm");
        }
        if (seekBar != null) {
            seekBar.setValue(value);
        }
        if (isShowing()) {
            return;
        }

        // A non-activity context gets no lifecycle check before showing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        } else {
            dialog.show();
        }
    }

    /**
     * Also moves the bar, so the call from onProgressChanged sets the bar to the position it
     * already holds.
     */
    public void updateValueText(int value) {
        if (valueText != null) {
            valueText.setText(context.getString(R.string.baby_temp_monitor_distance) + "：" + value + "cm");
        }
        if (seekBar != null) {
            seekBar.setValue(value);
        }
    }
}
