/*
 * Shows a prompt as a DialogFragment with a title, a message, two text actions reported as
 * onSetFence and onNoMoreRemind, and a close icon. newInstance stores the four strings in the
 * arguments bundle and the callback in both a static field and the instance. onCreateDialog reads
 * the strings back, with string-resource defaults, and wires the clicks. onStart makes the window
 * transparent and sizes it from the screen. The two action clicks go to the static listener and
 * leave closing to it; only the close icon dismisses, and showDialog adds the fragment through its
 * own transaction.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;

import java.lang.reflect.Field;

public class FenceSettingDialogFragment extends DialogFragment {
    /**
     * These strings are filled in onCreateDialog from the arguments; until then they are null.
     */
    public String noMoreRemindText;
    public String toSetText;
    public String titleText;
    /**
     * Starts empty, but onCreateDialog replaces it with the msg argument, which has no default and
     * can be null.
     */
    public String messageText = "";
    /**
     * Shared by every instance, so the latest newInstance call overwrites it; both action click
     * handlers read this field rather than ownListener.
     */
    public static FenceDialogListener listener;
    /**
     * The listener this instance was created with; onDetach compares it with the static field to
     * tell whether that field still belongs to this dialog.
     */
    private FenceDialogListener ownListener;
    public Context context;

    public interface FenceDialogListener {
        void onSetFence(DialogFragment fenceSettingDialogFragment);

        void onNoMoreRemind(DialogFragment fenceSettingDialogFragment);

    }

    /**
     * Every argument is stored, null included; the null ones are resolved in onCreateDialog.
     */
    public static FenceSettingDialogFragment newInstance(String title, String msg, String toSetStr, String noMoreRemindStr, FenceDialogListener dialogListener) {
        Bundle args = new Bundle();
        FenceSettingDialogFragment fenceSettingDialogFragment = new FenceSettingDialogFragment();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("toSetStr", toSetStr);
        args.putString("noMoreRemindStr", noMoreRemindStr);
        fenceSettingDialogFragment.setArguments(args);
        listener = dialogListener;
        fenceSettingDialogFragment.ownListener = dialogListener;
        return fenceSettingDialogFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString with a default also returns the default for a stored null. For
            // example, newInstance(null, ...) yields the firmware_update_discover_new_version
            // string here.
            titleText = bundle.getString("title", getString(R.string.firmware_update_discover_new_version));
            messageText = bundle.getString("msg");
            noMoreRemindText = bundle.getString("noMoreRemindStr", getString(R.string.baby_2k_not_reminder));
            toSetText = bundle.getString("toSetStr", getString(R.string.permission_to_set));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.set_fence_dialog, null);
        builder.setView(view);
        TextView titleTv = view.findViewById(R.id.titleTv);
        TextView contentTv = view.findViewById(R.id.contentTv);
        TextView noMoreSet = view.findViewById(R.id.noMoreSet);
        TextView setFence = view.findViewById(R.id.setFence);
        ImageView closeIv = view.findViewById(R.id.closeIv);

        titleTv.setText(titleText);
        contentTv.setText(messageText);
        noMoreSet.setText(noMoreRemindText);
        setFence.setText(toSetText);

        // Neither action dismisses the dialog; the listener receives the fragment so it can close
        // it.
        noMoreSet.setOnClickListener(v -> onNoMoreRemindClick(v));

        setFence.setOnClickListener(v -> onSetFenceClick(v));

        closeIv.setOnClickListener(v -> onCloseClick(v));

        return builder.show();
    }

    private void onCloseClick(View v) {
        dismiss();
    }


    /**
     * Each reflection step catches its own failure and only prints it, so a missing field skips
     * that step without stopping the other step or the add. With a null manager the fields are
     * still written, but nothing is added.
     */
    public void showDialog(FragmentManager manager, String tag) {
        // set the base class's private state flags via reflection, then add the fragment directly
        try {
            Field field = DialogFragment.class.getDeclaredField("s0");
            field.setAccessible(true);
            field.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field field = DialogFragment.class.getDeclaredField("t0");
            field.setAccessible(true);
            field.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            // No container view id is given, so the fragment occupies no place in a layout and
            // appears only through its dialog.
            ft.add(this, tag);
            ft.commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the ScreenUtils size calls in onStart.
        this.context = context;
        // A dialog restored after a configuration change takes over the listener it was shown with.
        if (ownListener == null) ownListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching the dialog that set the listener clears it, except across a configuration change.
        if (listener == ownListener && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            listener = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run with no dialog or no window; both cases return before any styling.
        if (getDialog() == null) return;
        Window window = getDialog().getWindow();
        if (window == null) return;

        Configuration configuration = getResources().getConfiguration();
        //去掉默认的dialog背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics dm = new DisplayMetrics();
        // Without an activity or configuration, the window keeps its default gravity and size, but
        // the transparent background is already applied.
        if (getActivity() == null ||
                configuration == null) {
            return;
        }
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;

        //横屏情况宽高
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Both orientations use 80% of the screen width. In landscape the height is 80% of the
            // screen height, so a 2340×1080 screen gives 1872×864.
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
            lp.height = (int) (ScreenUtils.getScreenHeight(context) * 0.8);

        } else {
            //竖屏情况宽高
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
            // In portrait the height is derived from the width, not the height: a 1080-wide screen
            // gives 864 wide by 1296 high.
            lp.height = (int) (ScreenUtils.getScreenWidth(context) * 1.2);
        }
        window.setAttributes(lp);
    }

    private void onNoMoreRemindClick(View view) {
        // With no listener (none given, or cleared by onDetach) the click does nothing and the
        // dialog stays open.
        if (listener != null) {
            listener.onNoMoreRemind(this);
        }
    }

    private void onSetFenceClick(View view) {
        if (listener != null) {
            listener.onSetFence(this);
        }
    }
}
