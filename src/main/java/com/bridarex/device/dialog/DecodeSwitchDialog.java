/*
 * Shows a dialog with two radio choices for the encoding type and reports the chosen one through
 * an OnItemClickListener. Callers get the shared instance with getInstance, set gravity, listener
 * and codecType through the chained setters, then call show, which builds a fresh Dialog from the
 * stored Context each time. Confirm sends position 1 for the H.265 button or 0 for the H.264
 * button; cancel only closes. Both paths end in dismiss, which clears the dialog and the static
 * instance so the next getInstance starts over.
 */
package com.bridarex.device.dialog;

import com.bridarex.baselib.util.ScreenUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.device.R;

import listener.OnItemClickListener;

/**
 * 描述：设备相关弹窗
 */
public class DecodeSwitchDialog {

    /**
     * A single shared instance; getInstance keeps the first Context until dismiss or closing the
     * dialog clears this field.
     */
    public static DecodeSwitchDialog instance;
    public Context context;
    public Dialog dialog;
    public int gravity = Gravity.BOTTOM;
    public OnItemClickListener listener;
    public int codecType = 0; // 0 h264  1  h265
    public DecodeSwitchDialog(Context mContext) {
        context = mContext;
    }

    /**
     * A later call with a different Context returns the existing instance with its old Context,
     * until dismiss or closing the dialog resets it.
     */
    public static DecodeSwitchDialog getInstance(Context mContext) {
        if (instance == null) {
            // The double check locks on CommonDialog.class, not this class, so the lock is shared
            // with any other code that synchronizes on that class.
            synchronized (CommonDialog.class) {
                if (instance == null) {
                    instance = new DecodeSwitchDialog(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * 移除弹窗
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // This runs only while the dialog is showing; a dialog that was built but never shown
            // is simply dropped below.
            dialog.cancel();
        }
        dialog = null;
        instance = null;
    }

    /**
     * 设置弹窗在窗口中的 Gravity
     */
    public DecodeSwitchDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public DecodeSwitchDialog setListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public DecodeSwitchDialog setCodecType(int code) {
        this.codecType = code;
        return this;
    }

    public void show(Activity activity) {
        dialog = new Dialog(context, R.style.BaseDialogFullStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_switch_decode, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        // Clears the static field on any dismissal, including the back key, but only while it
        // still points at this object, so an instance created later is not wiped.
        dialog.setOnDismissListener(d -> { if (instance == this) { instance = null; } });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        window.setGravity(gravity);
        lp.width = (int) (ScreenUtils.getScreenWidth(context) * 0.9);//宽高可设置具体大小
        // Raises the window 20 dp from its gravity edge, which is 60 px at density 3.0. The width
        // is 90 percent of the screen, for example 972 px on a 1080 px screen.
        lp.y = (int) (context.getResources().getDisplayMetrics().density * 20f);
        RadioGroup mSwitchDecode = contentView.findViewById(R.id.decode_switch);
        TextView decodeDesc = contentView.findViewById(R.id.decode_description);
        TextView mSureTv = contentView.findViewById(R.id.dialogSureTv);
        TextView mCancelTv = contentView.findViewById(R.id.dialogCancelTv);
        window.setAttributes(lp);
        // Only codecType 1 selects H.265; 0 and any other value fall back to H.264.
        if(codecType==1){
            mSwitchDecode.check(R.id.switch_h265);
            decodeDesc.setText(context.getResources().getString(R.string.simcam_encode_format_h265_content));
        }else{
            mSwitchDecode.check(R.id.switch_h264);
            decodeDesc.setText(context.getResources().getString(R.string.simcam_encode_format_h264_content));
        }

        //监听选中哪一个
        mSwitchDecode.setOnCheckedChangeListener((radioGroup, i) -> updateDescription(decodeDesc, radioGroup, i));
        mSureTv.setText(context.getResources().getString(R.string.common_dialog_ok));
        mSureTv.setTextColor(context.getResources().getColor(R.color.dialog_confirm_color));
        mCancelTv.setText(context.getResources().getString(R.string.common_dialog_cancel));
        mCancelTv.setTextColor(Color.parseColor("#B5B5B5"));
        mCancelTv.setOnClickListener(this::onCancelClick);
        mSureTv.setOnClickListener(v -> onConfirmClick(mSwitchDecode,v));
        // The dialog is not shown for an activity that is finishing or destroyed, so no window is
        // added for it. The built dialog stays in the field until dismiss.
        if (activity.isFinishing() || activity.isDestroyed()) {
        } else {
            dialog.show();
        }
    }

    public final void onCancelClick(View v) {
        dismiss();
    }

    public final void onConfirmClick(RadioGroup mSwitchDecode, View v) {
        // One callback fires when either button is checked. If neither is checked the listener
        // gets nothing, and the dialog is dismissed either way.
        if(listener != null && mSwitchDecode.getCheckedRadioButtonId() == R.id.switch_h265){
            listener.onItemClick(null, 1, null);
        }
        if (listener != null && mSwitchDecode.getCheckedRadioButtonId() == R.id.switch_h264){
            listener.onItemClick(null, 0, null);
        }
        dismiss();
    }

    public final void  updateDescription(TextView decodeDesc,RadioGroup mSwitchDecode,int checkedId){
        // Any other id leaves the current description unchanged.
        if (checkedId == R.id.switch_h265){
            decodeDesc.setText(context.getResources().getString(R.string.simcam_encode_format_h265_content));
         }else if(checkedId == R.id.switch_h264){
            decodeDesc.setText(context.getResources().getString(R.string.simcam_encode_format_h264_content));
        }
    }
}
