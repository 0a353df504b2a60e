/*
 * Each call to show() builds the filter dialog from its layout and presets the five check boxes
 * from selectedEvents, mapping each box to one EventType. Confirm turns the checked boxes back
 * into a list through the same box-to-type mapping and hands it, with the dialog, to the callback
 * before dismissing; cancel only dismisses. gravity and selectedEvents are read once by show(),
 * and the callback at confirm time.
 */
package playback.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.landador.obvera.R;
import com.bridarex.device.database.EventType;
import callback.FilterSelectionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with five check boxes for choosing playback event types. The choice goes to
 * FilterSelectionCallback only when confirm is pressed.
 */
public class PlaybackEventFilterDialog {
    public Context context;
    public static PlaybackEventFilterDialog instance;
    public Dialog dialog;
    public FilterSelectionCallback resultListener;
    /**
     * Starts empty so show() works without setSelectedEvents; a null list would make the contains
     * checks in show() throw.
     */
    public List<EventType> selectedEvents = new ArrayList<>();
    /**
     * Window gravity used by show(); the bottom edge unless setGravity changes it.
     */
    public int gravity = Gravity.BOTTOM;

    public PlaybackEventFilterDialog(Context context) {
        this.context = context;
    }

    /**
     * 获取该类的实例
     */
    public static PlaybackEventFilterDialog getInstance(Context context) {
        // dismiss() or closing the dialog clears instance, so the next call after it builds a new object with
        // the context passed then. Until that happens, the first context is kept.
        if (instance == null) {
            synchronized (CommonDialog.class) {
                if (instance == null) {
                    instance = new PlaybackEventFilterDialog(context);
                }
            }
        }
        return instance;
    }

    /**
     * 销毁本弹窗
     */
    public void dismiss() {
        // dialog.dismiss() also runs the listener from show(), which clears instance; the fields
        // are reset even when the dialog was never shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
        instance = null;
    }

    /**
     * 设置显示在屏幕的哪个位置
     */
    public PlaybackEventFilterDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public PlaybackEventFilterDialog setResultListener(FilterSelectionCallback resultListener) {
        this.resultListener = resultListener;
        return this;
    }


    /**
     * 设置已经选择的事件类型
     */
    public PlaybackEventFilterDialog setSelectedEvents(List<EventType> selectedEvents) {
        // Kept by reference and only read by show(); confirm builds a new list instead of changing
        // this one.
        this.selectedEvents = selectedEvents;
        return this;
    }

    /**
     * 显示弹窗
     */
    public void show(Activity mActivity) {
        /*
          先加载一个带主题风格的Dialog
         */
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        /*
          根据布局给dialog赋值
         */
        View view = LayoutInflater.from(context).inflate(R.layout.baby_dialog_filter_playback_event, null);
        dialog.setContentView(view);
        // Outside taps do not close it, so the buttons or the back key are the ways out.
        dialog.setCanceledOnTouchOutside(false);
        // Clears instance on any close, but only while it still points here, so a newer instance
        // created meanwhile is kept.
        dialog.setOnDismissListener(d -> { if (instance == this) { instance = null; } });
        Window window = dialog.getWindow();


        /*
         设置window的位置、大小
         */
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(gravity);
        // 90% of the screen width, e.g. 1080 px gives 972; setAttributes below applies it.
        params.width = (int)(ScreenUtils.getScreenWidth(context) * 0.9);

        CheckBox faceCb = view.findViewById(R.id.faceCb);
        CheckBox personCb = view.findViewById(R.id.personCb);
        CheckBox petCb = view.findViewById(R.id.petCb);
        CheckBox vehicleCb = view.findViewById(R.id.vehicleCb);
        CheckBox objectCb = view.findViewById(R.id.objectCb);
        TextView sureTv = view.findViewById(R.id.dialogSureTv);
        TextView cancelTv = view.findViewById(R.id.dialogCancelTv);

        window.setAttributes(params);

        faceCb.setText(StringUtils.getString(R.string.playback_filter01));
        personCb.setText(StringUtils.getString(R.string.playback_filter02));
        petCb.setText(StringUtils.getString(R.string.playback_filter03));
        vehicleCb.setText(StringUtils.getString(R.string.playback_filter04));
        objectCb.setText(StringUtils.getString(R.string.playback_filter05));

        // In box order the types are BABY_CRYING, LIGHT_SLEEP, OUT_OF_FENCE, DEEP_SLEEP and
        // BABYAWAKEN; onConfirmClick uses the same mapping, so both places must change together.
        faceCb.setChecked(selectedEvents.contains(EventType.BABY_CRYING));
        personCb.setChecked(selectedEvents.contains(EventType.LIGHT_SLEEP));
        petCb.setChecked(selectedEvents.contains(EventType.OUT_OF_FENCE));
        vehicleCb.setChecked(selectedEvents.contains(EventType.DEEP_SLEEP));
        objectCb.setChecked(selectedEvents.contains(EventType.BABYAWAKEN));

        cancelTv.setText(context.getResources().getString(com.bridarex.baselib.R.string.common_dialog_cancel));
        cancelTv.setTextColor(Color.parseColor("#B5B5B5"));
        sureTv.setText(context.getResources().getString(com.bridarex.baselib.R.string.common_dialog_ok));
        sureTv.setTextColor(context.getResources().getColor(com.bridarex.baselib.R.color.dialog_confirm_color));

        cancelTv.setOnClickListener(v -> onCancelClick(v));
        sureTv.setOnClickListener(v -> onConfirmClick(faceCb, personCb, petCb, vehicleCb, objectCb, v));

        // Showing a dialog on a finishing or destroyed Activity fails with a bad window token, so
        // in that case the dialog is built but left hidden.
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            dialog.show();
        }

    }

    /**
     * 点击取消按钮时的回调
     */
    public final void onCancelClick(View v) {
        // Closes without calling the callback, so the caller's filter stays as it was.
        dismiss();
    }


    /**
     * 点击确认按钮
     */
    public final void onConfirmClick(CheckBox faceCb, CheckBox personCb, CheckBox petCb, CheckBox vehicleCb, CheckBox objectCb, View v) {
        // Without a callback, confirm just closes. The list follows box order and is empty when
        // nothing is checked.
        if (resultListener != null) {
            List<EventType> eventList = new ArrayList<>();
            if (faceCb.isChecked()) {
                eventList.add(EventType.BABY_CRYING);
            }
            if (personCb.isChecked()) {
                eventList.add(EventType.LIGHT_SLEEP);
            }
            if (petCb.isChecked()) {
                eventList.add(EventType.OUT_OF_FENCE);
            }
            if (vehicleCb.isChecked()) {
                eventList.add(EventType.DEEP_SLEEP);
            }
            if (objectCb.isChecked()) {
                eventList.add(EventType.BABYAWAKEN);
            }

            // Called before dismiss() clears the field, so the callback receives the dialog that
            // is still open.
            resultListener.onSelected(dialog, eventList);
        }

        dismiss();
    }

}
