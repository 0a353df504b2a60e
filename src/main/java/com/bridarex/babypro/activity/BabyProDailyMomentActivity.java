/*
 * Shows and changes two camera options, a daily face snapshot and a low-light snapshot, where the
 * second can only be changed while the first is on. Starting values come from the launching
 * intent's extras in restoreState. Later values come from device replies, posted as sticky
 * EventBus events to receiveIOCtrlMessage, and the camera also arrives as a sticky event. A switch
 * tap sends a text command through sendCommand, or flips the switch back with a toast when the
 * camera's session or channel 0 is not connected. faceSnapshot and nightSnap hold the current
 * values and go back to the caller when the screen closes.
 */
package com.bridarex.babypro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;


import listener.DialogActionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
/**
 * ClassName：BabyProDailyMomentActivity
 * NAME:每日精彩时刻
 */
@Route(path = "/baby_pro/BabyProDailyMomentActivity")
public class BabyProDailyMomentActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    /**
     * Set only by getCameraEventBus. While it is null, sendCommand does nothing and every switch
     * tap takes the not-connected path.
     */
    public MyCamera camera;

    public TitleLayout titleLayout;
    public Switch smileSwitch;
    public Switch lightSwitch;
    public TextView lightFaceText;
    public RelativeLayout lightFaceLayout;
    /**
     * Holds "1" or "0" for the face option, or whatever the extras or a reply supplied; it stays
     * null until one of them sets it.
     */
    public String faceSnapshot;    //  开启每日精彩时刻
    /**
     * The mapping is inverted on the wire: nightSnap "1" means the light switch is checked, which
     * is sent to the device as DISABLE_NIGHT_SNAP,0.
     */
    public String nightSnap;       // 开启微弱光下抓拍

    /**
     * Reads the extras under the same keys that onBackPressed writes, so a value returned earlier
     * can be passed back in.
     */
    private void restoreState(){
        Bundle bundle = getIntent().getExtras();
        if (bundle==null)return;

        faceSnapshot = bundle.getString("baby_Face");
        nightSnap = bundle.getString("baby_NIGHT_SNAP");
        //开关显示
        if ("1".equals(faceSnapshot)){
            // With the face option on, the light row, its switch and its text are enabled and
            // drawn normally. With it off they are disabled and grayed, so the night option can't
            // be changed. A face value other than "1" or "0" leaves the row as laid out.
            smileSwitch.setChecked(true);
            lightFaceLayout.setEnabled(true);   //可点击
            lightSwitch.setEnabled(true);
            lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_black));
            lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));

        }else if ("0".equals(faceSnapshot)){
            smileSwitch.setChecked(false);
            lightFaceLayout.setEnabled(false);
            lightSwitch.setEnabled(false);
            lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_gray));
            lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
        }
        //开关显示
        if ("0".equals(nightSnap)){
            lightSwitch.setChecked(false);
        }else {
            lightSwitch.setChecked(true);
        }
    }

    /**
     * The views must exist before EventBus registration in onCreate, because sticky replies
     * delivered during register touch these switches. Click listeners are used rather than
     * checked-change ones, so restoreState and the reply handler can call setChecked without
     * sending anything.
     */
    private void initViews(){
        titleLayout = findViewById(R.id.titleLayout);
        smileSwitch = findViewById(R.id.switch_button_smile);
        lightSwitch = findViewById(R.id.switch_btn_light);
        lightFaceText = findViewById(R.id.tv_light_face);
        lightFaceLayout = findViewById(R.id.rl_light_face);

        smileSwitch.setOnClickListener(this);
        lightSwitch.setOnClickListener(this);
        titleLayout.setOnLeftViewClickListener(this);
    }
    /**
     * Sends a text command on channel 0 with type 800. The text first goes through
     * EncryptUtils.encryptIfEnabled with the camera's IP address, then becomes bytes in the
     * platform default charset. Does nothing until a camera has arrived.
     */
    private void sendCommand(String command){
        if (camera != null) {
            camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(command,camera.getIpAddress(),true).getBytes());
         }
    }


    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // By the time onClick runs, a Switch has already toggled itself, so isChecked is the state
        // the user just chose.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.switch_button_smile) {
                // Commands go out only when the session and channel 0 are both connected.
                // Otherwise the tap is undone below and a toast is shown.
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // Turning the face option off first asks for confirmation. The command and the
                    // row disabling happen in the dialog's confirm callback, and cancel re-checks
                    // the switch.
                    if (!smileSwitch.isChecked()) {
                        //开关显示
                        showConfirmDialog("", getResources().getString(R.string.smile_dialog_tips));
                    } else {
                        this.sendCommand("FACE_SNAPSHOT,1");
                        faceSnapshot = "1";
                        //开关显示
                        lightFaceLayout.setEnabled(true);   //可点击
                        lightSwitch.setEnabled(true);
                        lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_black));
                        lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
                    }
                }else {
                    // Undoes the tap: the switch returns to its previous state and the light row
                    // is enabled or disabled to match it. faceSnapshot is not touched.
                    if (smileSwitch.isChecked()) {
                        smileSwitch.setChecked(false);
                        lightFaceLayout.setEnabled(false);
                        lightSwitch.setEnabled(false);
                        lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_gray));
                        lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                    } else if (!smileSwitch.isChecked()) {
                        smileSwitch.setChecked(true);
                        //开关显示
                        lightFaceLayout.setEnabled(true);   //可点击
                        lightSwitch.setEnabled(true);
                        lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_black));
                        lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
                    }

                    ToastUtil.showBottom2(context, context.getResources().getString(R.string.device_not_online_tips));
                }
        } else if (id == R.id.switch_btn_light) {
                if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                    // Unchecked means the user turned low-light snapshots off, which is sent as
                    // DISABLE_NIGHT_SNAP,1. nightSnap is stored in the screen's own sense, "0" for
                    // off.
                    if (!lightSwitch.isChecked()) {
                        this.sendCommand("DISABLE_NIGHT_SNAP,1");
                        nightSnap = "0";
                    } else {
                        this.sendCommand("DISABLE_NIGHT_SNAP,0");
                        nightSnap = "1";
                    }
                } else {
                    // Undoes the tap without changing nightSnap, so the value returned to the
                    // caller stays as it was.
                    if (lightSwitch.isChecked()) {
                        lightSwitch.setChecked(false);
                    } else if (!lightSwitch.isChecked()) {
                        lightSwitch.setChecked(true);
                    }
                    ToastUtil.showBottom2(context,  context.getResources().getString(R.string.device_not_online_tips));
                }
        }
    }

    /**
     * Reached only when the user unchecks the face switch while connected. The switch stays
     * unchecked until one of the two callbacks runs.
     */
    public final void showConfirmDialog(String title,String centerText) {
        String textCancel = context.getResources().getString(R.string.Cancel);
        String textConfirm = context.getResources().getString(R.string.confirm);
        CommonDialog.getOrCreate(context)
                .setTitle(title)
                .setPersistent(true)
                .setContentAndColor(centerText, context.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(textCancel, context.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(textConfirm, context.getResources().getColor(R.color.color_remove))
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog v) {
                        v.dismiss();
                        // Nothing was sent, so the switch goes back on to match the device.
                        smileSwitch.setChecked(true);    // 状态更新  ---> true
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The switch is already unchecked from the tap, so only the command, the
                        // stored value and the dependent row need updating.
                        sendCommand("FACE_SNAPSHOT,0");
                        faceSnapshot = "0";

                        lightFaceLayout.setEnabled(false);  //不可点击
                        lightSwitch.setEnabled(false);
                        lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_gray));
                        lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                    }
                })
                .show();
    }

    /**
     * Being sticky, a camera posted before this screen registered is still delivered during
     * register in onCreate. Events with another key, or with a null value, leave the current
     * camera in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getCameraEventBus(KeyValueRecord keyValueNode) {
        if (keyValueNode.getKey().equals("camera")) {
            if (keyValueNode.getValue() != null) {
                camera = (MyCamera) keyValueNode.getValue();
            }
        }
    }

    /**
     * Parses the reply label as JSON into BabyTutkInfoBean and reads only SNAPSHOT and NIGHT_SNAP.
     * A missing field keeps the stored value. A value other than "1" or "0" is stored but changes
     * no view. A null or empty label only dismisses the loading indicator.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        dismissLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length()>0){
            String fullStr = labelHolder.getLabel();
            Gson gson = new Gson();
            BabyTutkInfoBean tutkInfoBean = gson.fromJson(fullStr, BabyTutkInfoBean.class);
            if (tutkInfoBean.getSNAPSHOT() != null){
                faceSnapshot = tutkInfoBean.getSNAPSHOT();
                //开关显示
                if ("1".equals(faceSnapshot)){
                    smileSwitch.setChecked(true);
                    lightFaceLayout.setEnabled(true);   //可点击
                    lightSwitch.setEnabled(true);
                    lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_black));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));

                }else if ("0".equals(faceSnapshot)){
                    smileSwitch.setChecked(false);
                    lightFaceLayout.setEnabled(false);
                    lightSwitch.setEnabled(false);
                    lightFaceText.setTextColor(context.getResources().getColor(R.color.basis_gray));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                }
            }

            if (tutkInfoBean.getNIGHT_SNAP() != null){
                nightSnap = tutkInfoBean.getNIGHT_SNAP();
                //开关显示
                if ("1".equals(nightSnap)){
                    lightSwitch.setChecked(true);
                }else if ("0".equals(nightSnap)){
                    lightSwitch.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both fields follow the extras, device replies and the commands sent from this screen.
        // They go back under the same keys restoreState reads, so the caller can pass them in
        // again on the next launch.
        Bundle bundle = new Bundle();
        bundle.putString("baby_Face", faceSnapshot);
        bundle.putString("baby_NIGHT_SNAP", nightSnap);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The result has to be set before the screen finishes, or the caller doesn't receive these
        // extras.
        setResult(Activity.RESULT_OK,intent);
        ActivityNavigator.finish(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.babypro_activity_daily_monent);
        // Order matters: views first, then registration so sticky events can update them, then
        // restoreState. Because restoreState runs last, extras override any sticky reply delivered
        // during register whenever a bundle is present.
        initViews();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        restoreState();
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops later replies from reaching views that are being destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

}
