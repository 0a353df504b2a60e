/*
 * Shows a notice dialog built from an inflated layout whose help-video and settings texts forward
 * to a listener and whose close icon dismisses it. The builder creates the window in
 * onCreateDialog, and onStart then gives it a transparent background and a centred width of 80% of
 * the screen. The custom show sets two private DialogFragment fields by reflection before it adds
 * the fragment through a FragmentTransaction. The context stored in onAttach is the one onStart
 * uses to read the screen width.
 */
package breath.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridarex.babypro2.R;
import com.bridarex.baselib.util.ScreenUtils;

import java.lang.reflect.Field;

public class SelriTroDialog extends DialogFragment {

    /**
     * Both callbacks receive the fragment itself, so the caller decides whether to dismiss it;
     * neither click dismisses on its own.
     */
    public interface OnSelriTroListener {
        void onSettingClick(DialogFragment dialogFragment);
        void onHelpClick(DialogFragment dialogFragment);
    }

    /**
     * Null until onAttach runs; onStart reads it for the screen width.
     */
    public Context context;
    /**
     * May stay null, in which case the help and settings clicks do nothing.
     */
    public OnSelriTroListener listener;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view is inflated with no parent because the builder attaches it through setView.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.babypro2_breath_notice_dialog, null);
        builder.setView(dialogView);

        // All three ids must exist in this layout, or the setOnClickListener calls below throw a
        // NullPointerException.
        TextView videoToHelpTv = dialogView.findViewById(R.id.toHelpVideo);
        TextView breathSettingTv = dialogView.findViewById(R.id.toBreathSetting);
        ImageView closeIv = dialogView.findViewById(R.id.closeIv);

        videoToHelpTv.setOnClickListener(this::onHelpVideoClick);
        breathSettingTv.setOnClickListener(this::onBreathSettingClick);
        closeIv.setOnClickListener(this::onCloseClick);

        // Builder.show() creates the AlertDialog, displays it and returns it as this fragment's
        // dialog.
        return builder.show();
    }


    public final void onHelpVideoClick(View v){
        if (listener != null){
            listener.onHelpClick(this);
        }
    }

    public final void onBreathSettingClick(View v){
        if (listener != null){
            listener.onSettingClick(this);
        }
    }

    /**
     * The close icon dismisses without telling the listener.
     */
    public final void onCloseClick(View v){
        dismiss();
    }

    public void setListener(OnSelriTroListener listener) {
        this.listener = listener;
    }

    /**
     * Has the same signature as the inherited show(FragmentManager, String), so it replaces that
     * method.
     */
    public void show(FragmentManager fragmentManager, String tag) {
        // 通过反射修改父类的状态字段
        //noinspection TryWithIdenticalCatches
        try {
            // Each field is set in its own try, so a failed lookup on one only prints a stack
            // trace and the other field and the transaction still go ahead.
            Field declaredField = DialogFragment.class.getDeclaredField("mDismissed");
            declaredField.setAccessible(true);
            declaredField.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        //noinspection TryWithIdenticalCatches
        try {
            Field declaredField = DialogFragment.class.getDeclaredField("mShownByMe");
            declaredField.setAccessible(true);
            declaredField.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // A null manager returns after both fields have already been changed, so no fragment is
        // added.
        if (fragmentManager == null ) {
            return;
        }
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // commit() runs the add on a later pass of the main thread, and it throws
        // IllegalStateException if the manager's state is already saved.
        transaction.commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog or a window there is nothing to style, so the method returns early.
        if (getDialog() == null){
            return;
        }
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow == null){
            return;
        }
        //去掉对话框默认背景。
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        // The size and gravity change only while an activity is attached; otherwise only the
        // transparent background is applied.
        if (getActivity() != null){
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            // Truncated to int: a 1080 px wide screen gives 864 px.
            lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8); // 宽度
            dialogWindow.setAttributes(lp);
        }
    }
}
