/*
 * Shows a firmware update prompt as a DialogFragment with an image, a submit button and a
 * do-not-remind checkbox. The factory methods put the device id, texts, countdown length and
 * picture path into the arguments and store the callback in a static field. onCreateDialog reads
 * them back, starts an asynchronous image download and, for a positive countdown, keeps submit
 * disabled until the timer finishes. On submit the checkbox state is saved under the device id
 * before the callback is told. onDestroyView stops the timer so that it no longer writes to the
 * view.
 */
package app.dialog2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.oss.OssUtils;

import java.lang.reflect.Field;

import kotlin.Unit;

public class FirmwareUpdateDialog extends DialogFragment {

    /**
     * Seconds; a value of 0 or less skips the countdown.
     */
    private int countDownTime;
    private String title;
    private int deviceType;

    private ImageView firmwareImage;
    private TextView submitButton;
    private String picturePath;
    private Context context;

    /**
     * Static, so every instance shares the callback from the latest newInstance call. It is null
     * in a dialog restored after process death, where submit only closes the dialog.
     */
    private static UpdateResultCallback callback;
    /**
     * Mirrors the checkbox and is read only when submit is pressed.
     */
    private boolean noMoreHint = false;
    private CheckBox noMoreHintCheckBox;

    private String deviceId;

    private CountDownTimer countDownTimer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops onTick and onFinish from writing to submitButton after the view is
        // gone; only startCountDown creates a new timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();

        if (null == window) return;
        Configuration configuration = getResources().getConfiguration();
        window.setBackgroundDrawable(new ColorDrawable(0));

        DisplayMetrics dm = new DisplayMetrics();
        if (getActivity() == null || configuration == null) {
            return;
        }
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Landscape uses 80% of both screen dimensions. Portrait uses 90% of the width, e.g. 972
        // of 1080 pixels, and keeps the window's existing height.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
            lp.height = (int) (ScreenUtils.getScreenHeight(context) * 0.8);
        } else {
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.9);
        }
        window.setAttributes(lp);
    }

    public static FirmwareUpdateDialog newInstance(String deviceId, String title, int countDownTime, String picturePath, int deviceType, UpdateResultCallback callback) {

        // The message is passed as an empty string.
        return newInstanceWithMessage(deviceId, "", title, countDownTime, picturePath, deviceType, callback);
    }

    public static FirmwareUpdateDialog newInstanceWithMessage(String deviceId, String message, String title, int countDownTime, String picturePath, int deviceType, UpdateResultCallback callback) {
        Bundle args = new Bundle();
        FirmwareUpdateDialog fragment = new FirmwareUpdateDialog();
        args.putString("title", title);
        args.putString("msg", message);
        args.putInt("countDownTime", countDownTime);
        args.putInt("deviceType", deviceType);
        args.putString("picturePath", picturePath);
        args.putString("deviceId", deviceId);
        fragment.setArguments(args);
        FirmwareUpdateDialog.callback = callback;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            picturePath = bundle.getString("picturePath");
            countDownTime = bundle.getInt("countDownTime");
            deviceType = bundle.getInt("deviceType");
            deviceId = bundle.getString("deviceId");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_firmware, null);
        builder.setView(view);

        firmwareImage = view.findViewById(R.id.firmWareIv);
        submitButton = view.findViewById(R.id.updateSubmit);
        noMoreHintCheckBox = view.findViewById(R.id.noMoreHintCb);

        // The picture appears only when the download callback delivers a URL; until then the image
        // view shows whatever the layout sets.
        OssUtils.downloadHeadCover(picturePath, url -> showPicture(url));

        if (countDownTime > 0) startCountDown(countDownTime);

        submitButton.setOnClickListener(v -> onSubmitClicked(v));

        noMoreHintCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onNoMoreHintChanged(buttonView, isChecked);
        });

        return builder.show();
    }

    /**
     * Returns Unit.INSTANCE so that it fits the Kotlin function type that the download callback
     * uses.
     */
    private Unit showPicture(String url) {
        GlideImageLoader.loadImageSimple(context, url, firmwareImage);
        return Unit.INSTANCE;
    }

    private void onNoMoreHintChanged(CompoundButton buttonView, boolean isChecked) {
        noMoreHint = isChecked;
    }

    private void onSubmitClicked(View v) {
        if (noMoreHint){
            // The key is the device id, so each device keeps its own value: today's date while the
            // box is ticked, or an empty string otherwise.
            SpUtils.putString(context, deviceId, ScreenUtils.getCurrentDate());
        } else {
            SpUtils.putString(context, deviceId, "");
        }
        // The flag is always 1. With a callback the dialog is not dismissed here; the callback
        // receives the fragment and decides.
        if (callback != null) {
            callback.onResult(this, 1);
        } else {
            dismissAllowingStateLoss();
        }
    }

    public void showDialog(FragmentManager manager, String tag) {
        // Set the fragment's dismissed/shown flags by reflection, then add it to the manager directly
        try {
            // Each reflective write has its own try block, so a missing field is only logged; with
            // a null manager nothing is added.
            Field dismissField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissField.setAccessible(true);
            dismissField.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shownField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownField.setAccessible(true);
            shownField.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
    }

    private void startCountDown(final int time) {
        // Any running timer is cancelled first, so two timers never write to the button at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ticks are one second apart, and the label shows whole seconds left because
        // millisUntilFinished / 1000 is integer division, e.g. 2500 ms left shows 2s.
        countDownTimer = new CountDownTimer(time * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is disabled again on every tick, so it stays off for the whole
                // countdown.
                submitButton.setClickable(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.general_btn_gray_shape);
                submitButton.setText(context.getResources().getString(R.string.firmware_update_sure) + "(" + millisUntilFinished / 1000 + "s" + ")");
            }

            @Override
            public void onFinish() {
                // Restores the active background and the plain text, then re-enables the button.
                submitButton.setBackgroundResource(R.drawable.general_btn_deep_shape);
                submitButton.setText(context.getResources().getString(R.string.firmware_update_sure));
                submitButton.setClickable(true);
                submitButton.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * The fragment is passed along so the receiver can dismiss it.
     */
    public interface UpdateResultCallback {
        void onResult(DialogFragment dialog, int flag);
    }
}
