/*
 * Shows a bottom sheet with a seek bar for a device volume, reused through a shared instance. The
 * constructor builds the Dialog and its seek-bar listener once. setVolume and setListener store
 * values, and show() writes the volume into the label and bar and displays the window if it is not
 * already showing. Dragging updates the label live and reports the final value on release;
 * offline, the bar snaps back to the stored volume. Any close of the window runs dismiss(), which
 * drops the Dialog and the singleton.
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

public class VolumeSetDialog {

    private Context context;
    private Dialog dialog;
    /**
     * The value last given to setVolume. The bar snaps back to it offline, and dragging does not
     * change it.
     */
    private int volume;
    private TextView volumeText;
    private SeekBarIndicated seekBar;
    private OnVolumeChangedListener listener;
    /**
     * Last bar value seen while online; onStopTrackingTouch reports this value.
     */
    private int progress;

    private static volatile VolumeSetDialog instance;

    /**
     * Returns the shared object without creating one; it is null after dismiss().
     */
    public static VolumeSetDialog peekInstance() {
        return instance;
    }

    /**
     * The context is bound at first creation. A new object is made only after dismiss() clears the
     * singleton or the bound activity has been destroyed.
     */
    public static VolumeSetDialog getInstance(Context context) {
        if (instance == null || isContextDestroyed(instance.context)) {
            synchronized (VolumeSetDialog.class) {
                if (instance == null || isContextDestroyed(instance.context)) {
                    instance = new VolumeSetDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only a destroyed activity counts, so an object bound to a finishing activity is still handed
     * out.
     */
    private static boolean isContextDestroyed(Context context) {
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }


    public VolumeSetDialog(Context context) {
        this.context = context;
        initView();
    }

    private void initView() {
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_set_volume, null);
        volumeText = contentView.findViewById(R.id.tv_volume);
        seekBar = (SeekBarIndicated) contentView.findViewById(R.id.seek_bar_volume);
        seekBar.setProgessTextHidden();
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(di -> onDismiss(di));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);  // based on screen width
        dialogWindow.setAttributes(lp);
        //  监听事件
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 拖动中
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offline, each change is undone by resetting the bar to volume, and progress
                // keeps its last online value.
                if (!NetworkUtils.isConnected()){
                    VolumeSetDialog.this.seekBar.setValue(volume);
                    return;
                }
                VolumeSetDialog.this.progress = progress;
                updateVolume(VolumeSetDialog.this.progress);
            }
            // 开始拖动
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // 不拖动了
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!NetworkUtils.isConnected()){
                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.no_net));
                    return;
                }
                // progress here is the field, because this callback has no parameter of that name.
                updateVolume(progress);

                if (listener != null) {
                    // The first argument is the current shared object, not necessarily this one.
                    // It is null if dismiss() has already cleared the singleton.
                    listener.onVolumeChanged(VolumeSetDialog.this.peekInstance(), VolumeSetDialog.this.progress);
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
     * Every close, including a touch outside, runs dismiss(). The object then gives up its Dialog
     * and the singleton is cleared, so the next getInstance builds a new one.
     */
    private void onDismiss(DialogInterface dialog) {
        dismiss();
    }

    public interface OnVolumeChangedListener {
        void onVolumeChanged(VolumeSetDialog tempDialog, int volume);
    }


    public VolumeSetDialog setListener(OnVolumeChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public VolumeSetDialog setVolume(int volume) {
        this.volume = volume;
        return this;
    }


    public void show() {
        if (volumeText != null) {
            // Example: volume 7 gives the label string followed by "·7".
            volumeText.setText(context.getString(R.string.baby_device_VO) + "·" + volume);
        }

        if (seekBar != null) {
            seekBar.setValue(volume);
        }


        // When the window is already showing, only the label and bar are refreshed above; the
        // window itself is left as it is.
        if (isShowing()) {
            return;
        }
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                dialog.show();
        } else {
            dialog.show();
        }
    }

    /**
     * Changes only the label and the bar. It neither stores volume nor calls the listener.
     */
    public void updateVolume(int volume) {
        if (volumeText != null) {
            volumeText.setText(context.getString(R.string.baby_device_VO) + "·" + volume);
        }
        if (seekBar != null) {
            seekBar.setValue(volume);
        }
    }

}
