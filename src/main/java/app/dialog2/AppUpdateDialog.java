/*
 * Shows an update prompt as a DialogFragment. newInstance stores the texts in the fragment
 * arguments and the listener in a field. onCreateDialog reads the arguments back into fields and
 * builds the view, and onStart sizes the window once it exists. showDialog can be used instead of
 * show: it sets the fragment's own flags and adds it with a plain transaction.
 */
package app.dialog2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

import java.lang.reflect.Field;

/**
 * App update prompt. Both buttons report through the instance's listener with flag 0, and neither
 * button dismisses the dialog itself while a listener is set.
 */
public class AppUpdateDialog extends DialogFragment {

    /**
     * Filled from the "msg" argument in onCreateDialog; the empty string set by the constructor
     * holds only until then.
     */
    private String message;

    private String version;

    private String negativeText;

    /**
     * Set in onAttach and used by onStart to read the screen size, so it is null before the
     * fragment is attached.
     */
    private Context context;

    /**
     * Set by newInstance for this instance only.
     */
    private UpdateListener listener;

    private String positiveText;

    private String subtitle;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The fragment framework calls this no-argument constructor when it recreates the fragment,
     * which is why the texts travel in the arguments rather than in constructor parameters.
     */
    public AppUpdateDialog() {
        message = "";
        version = "";
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();

        if (null == window) return;

        // Colour 0 is fully transparent ARGB, so the window frame does not show behind the
        // inflated layout.
        window.setBackgroundDrawable(new ColorDrawable(0));

        DisplayMetrics dm = new DisplayMetrics();
        // Without an activity the method returns after the background change, and the window keeps
        // its default size.
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Both sides derive from the screen width: on a screen 1080 pixels wide, the window is
        // 1026 wide and 1296 tall.
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.95);
        lp.height = (int) (ScreenUtils.getScreenWidth(context) * 1.2);

        window.setAttributes(lp);
    }

    /**
     * Only the strings go into the arguments. The listener is kept in a field, so it is not
     * carried over when the system recreates the fragment.
     */
    public static AppUpdateDialog newInstance(String title, String message, String version, String positiveText, String negativeText, String subtitle, UpdateListener updateListener) {
        Bundle args = new Bundle();
        AppUpdateDialog fragment = new AppUpdateDialog();
        args.putString("title", title);
        args.putString("msg", message);
        args.putString("topVersionNo", version);
        args.putString("positiveBtnTxt", positiveText);
        args.putString("negativeBtnTxt", negativeText);
        args.putString("title01", subtitle);
        fragment.setArguments(args);
        fragment.listener = updateListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("title", getString(R.string.firmware_update_discover_new_version));
            message = bundle.getString("msg");
            version = bundle.getString("topVersionNo");
            // The resource text is used when the key is absent or the caller passed null for that
            // button text.
            positiveText = bundle.getString("positiveBtnTxt", getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately));
            negativeText = bundle.getString("negativeBtnTxt", getString(R.string.splash_screen_update_vertion_dialog_negative_button_later));
            subtitle = bundle.getString("title01");
        }

        // builder.show() at the end both creates and shows the AlertDialog, and the fragment then
        // manages the dialog it returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_update, null);
        builder.setView(inflate);
        TextView updateVersionNo = inflate.findViewById(R.id.updateVersionNo);
        ImageView updateCancel = inflate.findViewById(R.id.updateCancel);
        TextView updateSubmit = inflate.findViewById(R.id.updateSubmit);
        TextView updateContentView = inflate.findViewById(R.id.updateContentView);
        updateSubmit.setText(positiveText);
        // The subtitle is joined directly before the version. A null subtitle or version is shown
        // as empty.
        updateVersionNo.setText((subtitle == null ? "" : subtitle) + (version == null ? "" : version));
        updateContentView.setText(message);
        updateCancel.setOnClickListener(v -> onNegativeClicked(v));

        updateSubmit.setOnClickListener(v -> onPositiveClicked(v));

        return builder.show();
    }

    private void onPositiveClicked(View v) {
        // With no listener set, as in a dialog restored after its caller was recreated, the click
        // only closes the dialog.
        if (listener != null) {
            listener.onResult(this, 0);
        } else {
            dismissAllowingStateLoss();
        }
    }

    private void onNegativeClicked(View v) {
        if (listener != null) {
            listener.onNegative(this, 0);
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Each method receives the fragment itself, so the receiver can dismiss it from there.
     */
    public interface UpdateListener {
        void onResult(DialogFragment dialog, int flag);

        void onNegative(DialogFragment dialog, int flag);
    }

    public void showDialog(FragmentManager manager, String tag) {
        // Set the fragment's dismissed/shown flags by reflection, then add it to the manager directly
        try {
            // Each field is set in its own try block, so a missing field is only logged and the
            // transaction below still runs.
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
        // With a null manager the flags are still changed but nothing is added, so no dialog
        // appears.
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
    }
}
