/*
 * Shows a bottom-anchored volume dialog with a seek bar and a label, and reports the level the
 * user settles on to a listener. One static instance is kept. getInstance replaces it when it is
 * missing or its activity is finishing or destroyed, and each instance builds its view once in the
 * constructor. setValue3 stores the starting level, and show pushes it into the label and bar,
 * closing and reopening the dialog if it is already up. Without network, drags snap back to the
 * stored level and release shows a toast instead of reporting. Any dismissal clears the dialog and
 * the static instance.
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
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.SeekBarIndicated;

public class VolumeDialog {
    public Context context;
    public Dialog dialog;
    public TextView valueText;
    public SeekBarIndicated seekBar;
    /**
     * value is the stored level that offline drags return to; currentValue tracks the bar and is
     * what the listener receives on release.
     */
    public int value;
    public int currentValue;
    public VolumeDialog.OnVolumeChangeListener listener;



    public interface OnVolumeChangeListener {
        void onValueChanged(VolumeDialog dialog, int value);
    }

    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile VolumeDialog instance;

    /**
     * Returns the current instance without creating one; it is null after that instance is
     * dismissed.
     */
    public static VolumeDialog peekInstance() {
        return instance;
    }

    /**
     * The view is built in the constructor, so each instance owns one dialog. Dismissing the
     * current instance nulls it, and the next call rebuilds it.
     */
    public static VolumeDialog getInstance(Context context) {
        // Example: an instance whose activity has since been destroyed is replaced here, not
        // reused, even if it was never dismissed.
        if (instance == null || isStale(instance)) {
            synchronized (VolumeDialog.class) {
                if (instance == null || isStale(instance)) {
                    instance = new VolumeDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only activity contexts can go stale; with any other context the instance stays reusable.
     */
    private static boolean isStale(VolumeDialog d) {
        if (d.context instanceof Activity) {
            Activity activity = (Activity) d.context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    public VolumeDialog(Context context) {
        this.context = context;
        initView();
    }

    public final void initView() {
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_set_volume, null);
        valueText = view.findViewById(R.id.tv_volume);
        seekBar = view.findViewById(R.id.seek_bar_volume);
        seekBar.setProgessTextHidden();

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Sends every dismissal, including touches outside, through dismiss so the dialog field
        // and the static instance are cleared as well.
        dialog.setOnDismissListener(this::onDismiss);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);

        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        window.setAttributes(lp);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Network state is read through ScreenUtils with this dialog's context on each
                // progress change.
                if (!ScreenUtils.isNetworkConnected(context)) {
                    // Offline, the bar returns to value, not to the last accepted level, and
                    // currentValue is left unchanged.
                    VolumeDialog.this.seekBar.setValue(value);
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
                if (!ScreenUtils.isNetworkConnected(context)) {
                    ToastUtil.showDefault(context, context.getResources().getString(R.string.no_net));
                    return;
                }

                updateValueText(currentValue);
                if (listener != null) {
                    // The dialog passed is whatever peekInstance returns at release time, not
                    // necessarily this object.
                    listener.onValueChanged(peekInstance(), currentValue);
                }
            }
        });
    }


    public void dismiss() {
        if (isShowing()) {
            // The dismiss listener calls this method again; that call finds nothing showing and
            // only clears the fields.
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


    public VolumeDialog setListener(OnVolumeChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only stores the level; the label and bar pick it up on the next show.
     */
    public VolumeDialog setValue3(int value) {
        this.value = value;
        return this;
    }

    public void show() {
        if (valueText != null) {
            // Example: a value of 7 shows the baby_device_VO string followed by "·7".
            valueText.setText(context.getString(R.string.baby_device_VO) + "·" + value);
        }
        if (seekBar != null) {
            seekBar.setValue(value);
        }
        if (isShowing()) {
            // The dismiss listener is removed around this close so onDismiss does not run dismiss,
            // which would null the dialog and the static instance before the reshow below; it is
            // then restored.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog.cancel();
            dialog.setOnDismissListener(this::onDismiss);
        }

        // Only an activity context gets the finishing or destroyed check; any other context is
        // shown directly.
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
     * Also moves the bar, so the call from onProgressChanged sets the bar to the level it already
     * shows.
     */
    public void updateValueText(int value) {
        if (valueText != null) {
            valueText.setText(context.getString(R.string.baby_device_VO) + "·" + value);
        }
        if (seekBar != null) {
            seekBar.setValue(value);
        }
    }
}
