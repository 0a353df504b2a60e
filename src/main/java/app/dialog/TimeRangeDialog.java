/*
 * Builds and shows a bottom-anchored dialog with two wheels and cancel and confirm buttons,
 * configured through chained setters that only store values in fields. show reads those fields
 * once: it inflates the layout, fills the titles, wheels and buttons, and wires the clicks, so
 * later setter calls do not change a dialog already shown. setTimeData (or its alias setData) must
 * run before show, because show reads the sizes of both lists. Both clicks go to the listener
 * together with the dialog; with no listener, either button just dismisses.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.WheelView;

import java.util.List;

/**
 * Two wheels side by side in a bottom dialog: the start and the end of a time range (or any two
 * lists). Confirm hands both picked items and their indexes to the listener; the dialog stays open
 * until the listener dismisses it.
 */
public class TimeRangeDialog {

    /**
     * Both callbacks receive the dialog itself, because neither click dismisses it when a listener
     * is set.
     */
    public interface OnTimeRangeSetListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, String start, String end, int startIndex, int endIndex);
    }

    private final Context context;
    private String startTitle, endTitle, cancelText, confirmText;
    /**
     * ARGB color ints; if a setter is never called, its color stays 0, which is fully transparent.
     */
    private int titleColor, cancelColor, confirmColor;
    private List<String> startItems, endItems;
    private int startIndex, endIndex;
    private OnTimeRangeSetListener listener;

    public TimeRangeDialog(Context context) {
        this.context = context;
    }

    public static TimeRangeDialog create(Context context) {
        return new TimeRangeDialog(context);
    }

    public TimeRangeDialog setTitles(String startTitle, String endTitle, int color) {
        this.startTitle = startTitle;
        this.endTitle = endTitle;
        this.titleColor = color;
        return this;
    }

    public TimeRangeDialog setCancelButton(String text, int color) {
        this.cancelText = text;
        this.cancelColor = color;
        return this;
    }

    public TimeRangeDialog setConfirmButton(String text, int color) {
        this.confirmText = text;
        this.confirmColor = color;
        return this;
    }

    /** An index outside its list starts that wheel at the top. */
    public TimeRangeDialog setTimeData(List<String> startItems, List<String> endItems, int startIndex, int endIndex) {
        this.startItems = startItems;
        this.endItems = endItems;
        // Negative indexes clamp to 0 here; an index past the end is caught later in show, where
        // the list size is checked.
        this.startIndex = Math.max(0, startIndex);
        this.endIndex = Math.max(0, endIndex);
        return this;
    }

    /** setTimeData under the name the reminder and the time diary call. */
    public TimeRangeDialog setData(List<String> startItems, List<String> endItems, int startIndex, int endIndex) {
        return setTimeData(startItems, endItems, startIndex, endIndex);
    }

    public TimeRangeDialog setListener(OnTimeRangeSetListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        // Inflated without a parent, so the layout's root params are dropped and the window
        // attributes below set the size.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.dialog_time_range, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // 85% of the screen width, e.g. a 1080 px screen gives 918 px; the height follows the
        // layout.
        params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        window.setAttributes(params);

        TextView startTitleView = view.findViewById(R.id.startTitleTv);
        TextView endTitleView = view.findViewById(R.id.endTitleTv);
        startTitleView.setText(startTitle);
        startTitleView.setTextColor(titleColor);
        endTitleView.setText(endTitle);
        endTitleView.setTextColor(titleColor);

        WheelView startWheel = view.findViewById(R.id.dialogLeftWheelView);
        WheelView endWheel = view.findViewById(R.id.dialogRightWheelView);
        startWheel.setItems(startItems);
        // Example: startIndex 7 with a 5-item list selects item 0.
        startWheel.setSelectedIndex(startIndex < startItems.size() ? startIndex : 0);
        endWheel.setItems(endItems);
        endWheel.setSelectedIndex(endIndex < endItems.size() ? endIndex : 0);

        TextView cancelView = view.findViewById(R.id.dialogCancelTv);
        TextView confirmView = view.findViewById(R.id.dialogSureTv);
        cancelView.setText(cancelText);
        cancelView.setTextColor(cancelColor);
        confirmView.setText(confirmText);
        confirmView.setTextColor(confirmColor);
        cancelView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel(dialog);
            } else {
                dialog.dismiss();
            }
        });
        confirmView.setOnClickListener(v -> {
            // The indexes come from the wheels at click time, not from the fields, so they reflect
            // the user's scrolling.
            int start = startWheel.getSelectedIndex();
            int end = endWheel.getSelectedIndex();
            if (listener != null) {
                listener.onConfirm(dialog, startItems.get(start), endItems.get(end), start, end);
            } else {
                dialog.dismiss();
            }
        });
        // Only the activity passed in is checked, while the dialog is built on the stored context.
        // If that activity is finishing or destroyed, the dialog is built but never shown.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }
}
