/*
 * Shows an alert card with a title, a message, a "no more remind" button, a set button and a close
 * icon, and reports the two buttons to a caller-supplied listener. newInstance packs the four
 * strings into the fragment arguments. It also stores the listener twice: in a static field shared
 * by all instances and in the instance's ownListener. onCreateDialog reads the arguments back,
 * inflates the layout and wires the clicks, and onStart sizes the window. The click handlers call
 * the static field, so the listener survives fragment re-creation. ownListener lets onCreate
 * rebind that listener and onDestroy release only the one this dialog installed.
 */
package app.dialog;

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

public class FenceDialogFragment extends DialogFragment {

    private String title;
    private String message="";
    /**
     * Set in onAttach and read by onStart to measure the screen, so sizing relies on the fragment
     * being attached before it starts.
     */
    private Context context;
    private String noMoreRemindText;
    private String setButtonText;
    /**
     * This is static, so each newInstance call replaces the listener for every instance of this
     * class. Destroying the dialog that set it clears it, except across a configuration change.
     */
    private static OnFenceActionListener listener;
    /**
     * Per-instance copy of the listener given to newInstance. It is lost when the system
     * re-creates the fragment, and onDestroy compares it with the static field to decide whether
     * to clear that field.
     */
    private OnFenceActionListener ownListener;

    /**
     * Callbacks receive the fragment itself, and neither button closes it, so the implementation
     * decides whether to call dismiss().
     */
    public interface OnFenceActionListener {
        void onNoMoreRemind(DialogFragment dialog);

        void onSet(DialogFragment dialog);
    }

    /**
     * Every key is always put, even with a null value. Because Bundle.getString(key, default)
     * returns the default for a missing or null mapping, the defaults in onCreateDialog apply only
     * to strings passed as null.
     */
    public static FenceDialogFragment newInstance(String title, String msg, String toSetStr, String noMoreRemindStr, OnFenceActionListener listener) {
        Bundle args = new Bundle();
        FenceDialogFragment fragment = new FenceDialogFragment();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("toSetStr", toSetStr);
        args.putString("noMoreRemindStr", noMoreRemindStr);
        fragment.setArguments(args);
        FenceDialogFragment.listener = listener;
        fragment.ownListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Example: a null title shows the firmware-update default string here, while an empty
            // string is kept and shows a blank title.
            title = getArguments().getString("title", getString(R.string.firmware_update_discover_new_version));
            // msg has no default, so a null message replaces the field's initial empty string and
            // the view receives null.
            message = getArguments().getString("msg");
            noMoreRemindText = getArguments().getString("noMoreRemindStr", getString(R.string.baby_2k_not_reminder));
            setButtonText = getArguments().getString("toSetStr", getString(R.string.permission_to_set));
        }
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.set_fence_dialog, null);
        build.setView(view);

        TextView titleTv = view.findViewById(R.id.titleTv);
        TextView contentTv = view.findViewById(R.id.contentTv);
        TextView noMoreSet = view.findViewById(R.id.noMoreSet);
        TextView setFence = view.findViewById(R.id.setFence);
        ImageView closeIv = view.findViewById(R.id.closeIv);
        titleTv.setText(title);
        contentTv.setText(message);
        noMoreSet.setText(noMoreRemindText);
        setFence.setText(setButtonText);
        
        noMoreSet.setOnClickListener(v -> onNoMoreRemindClick(v));
        setFence.setOnClickListener(v -> onSetClick(v));
        closeIv.setOnClickListener(v -> onCloseClick(v));
        // build.show() creates and displays the AlertDialog before returning it.
        return build.show();
    }

    /**
     * Goes through the static listener, not ownListener, so after a re-creation or a later
     * newInstance call the most recently registered listener receives the click.
     */
    private void onNoMoreRemindClick(View v) {
        if (listener != null) {
            listener.onNoMoreRemind(FenceDialogFragment.this);
        }
    }

    private void onSetClick(View v) {
        if (listener != null) {
            listener.onSet(FenceDialogFragment.this);
        }
    }

    /**
     * Only the close icon's handler dismisses here; the two buttons leave that to the listener.
     */
    private void onCloseClick(View v) {
       dismiss();
    }

    /**
     * Overrides DialogFragment.show. It sets the base class's private mDismissed flag to false and
     * its mShownByMe flag to true by reflection, then adds the fragment under tag in a new
     * transaction. If either field cannot be found or written, the stack trace is printed and the
     * add still goes ahead.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set( FenceDialogFragment.this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(FenceDialogFragment.this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // With a null manager the two flags are still set, but nothing is added.
        if (manager != null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(FenceDialogFragment.this, tag);
            // commit() throws IllegalStateException once the host has saved its state, so this
            // must be called before that point.
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the system starts with no ownListener. It adopts whatever the
        // static field holds, which lets onDestroy later recognise that listener and clear it.
        if (savedInstanceState != null && ownListener == null) {
            ownListener = listener;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the re-created fragment still needs the static listener,
        // so it is kept. It is also kept when a newer newInstance call has already replaced it
        // with another listener.
        boolean changing = getActivity() != null && getActivity().isChangingConfigurations();
        if (!changing && listener == ownListener) {
            listener = null;
        }
        ownListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog there is no window to size, so nothing is changed.
        if (getDialog() == null){
            return;
        }
        Window window = getDialog().getWindow();
        if (window != null) {

            Configuration cfg = getResources().getConfiguration();
            // Replaces the window's own background with a transparent one, so only the inflated
            // layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() != null && cfg != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.CENTER;
                // Example: a portrait screen 1080 pixels wide gives 864 by 1296. A landscape
                // screen of 2340 by 1080 gives 1872 by 864. The casts truncate any fraction.
                if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏 宽取屏幕宽 80%，高取屏幕高 80%
                    params.width = (int) (ScreenUtils.getScreenWidth(context) *0.8);
                    params.height = (int) (ScreenUtils.getScreenHeight(context)*0.8);
                } else {
                    // 竖屏 宽取屏幕宽 80%，高取屏幕宽 120%
                    params.width = (int) (ScreenUtils.getScreenWidth(context)*0.8);
                    params.height = (int) (ScreenUtils.getScreenWidth(context)*1.2);
                }
                window.setAttributes(params);
            }
        }
    }
}
