/*
 * Shows two camera capture toggles, a smile snapshot switch and a night snapshot switch that
 * depends on it, and keeps them in step with the camera. Initial states come from intent extras
 * through restoreState. Sticky EventBus events then supply the camera object, which triggers a
 * CHECK_ONLINE command, and a JSON reply that can overwrite both switches. A tap sends an
 * encrypted command only while the camera session and channel 0 are connected; otherwise the tap
 * is undone and a toast is shown. The last known states go back to the caller as the result on
 * back navigation.
 */
package com.landador.obvera.activity;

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
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listener.DialogActionListener;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

/**
 * @功能描述 ：日常监控设置界面
 * 1.微笑抓拍
 * 2.黑暗去拍
 */
@Route(path = "/baby/BabyDailyMomentActivity")
public class BabyDailyMomentActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener {
    private TitleLayout titleLayout;
    private Switch smileSwitch;
    private Switch lightSwitch;
    /**
     * Set only by the sticky "camera" event and null until then. Both the command sender and the
     * online checks in onClick treat null as "do nothing" or offline.
     */
    private MyCamera camera;
    /**
     * The row holding the night switch. It and lightSwitch are enabled only while smile capture is
     * on, and greyed and disabled while it is off.
     */
    private RelativeLayout lightFaceLayout;
    private TextView lightFaceText;
    //接收回来的笑脸抓拍指令
    private String faceState;
    //接收回来的夜晚抓拍指令
    private String nightSnapState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏浅色背景、深色图标
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_daily_monent);
        bindViews();
        // EventBus throws if the same subscriber registers twice, so registration is guarded here
        // and in onDestroy. It follows bindViews because sticky replies are handled at once and
        // write to the switches.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // This runs after registration, so intent extras overwrite any state a sticky reply
        // already applied during register. A reply that arrives later overwrites these values
        // again.
        restoreState();
    }

    @Override
    public void onDestroy() {
        // Mirrors the guard in onCreate, so only a registered instance is unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 绑定相关的控件
     */
    private void bindViews() {
        titleLayout = findViewById(R.id.titleLayout);
        smileSwitch = findViewById(R.id.switch_button_smile);
        lightSwitch = findViewById(R.id.switch_btn_light);
        lightFaceText = findViewById(R.id.tv_light_face);
        lightFaceLayout = findViewById(R.id.rl_light_face);
        //添加监听事件
        smileSwitch.setOnClickListener(this);
        lightSwitch.setOnClickListener(this);
        titleLayout.setOnLeftViewClickListener(this);
    }

    /**
     * 处理获取到的事件实体类
     * 获取camera对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord kv) {
        // Only a record keyed "camera" with a non-null value is taken. Because the subscriber is
        // sticky, this also fires during registration if such an event was posted earlier. Other
        // keys are ignored.
        if (kv.getKey().equals("camera") && kv.getValue() != null) {
            camera = (MyCamera) kv.getValue();
            // Queries the device as soon as the camera is known. This goes through the same
            // encrypted path as the switch commands.
            sendEncryptedCommand("CHECK_ONLINE");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder labelHolder) {
        // Loading is hidden on every reply, including an empty label that is otherwise ignored.
        hideLoading();
        if (labelHolder.getLabel() != null && labelHolder.getLabel().length() > 0) {
            //根据Tutk返回数据获取摄像头状态
            String infoJson = labelHolder.getLabel();
            // Each state is applied only if its field is present in the JSON, so a reply carrying
            // just one of the two leaves the other switch untouched.
            BabyTutkInfoBean bean = new Gson().fromJson(infoJson, BabyTutkInfoBean.class);
            //笑脸抓拍状态
            if (bean.getSNAPSHOT() != null) {
                faceState = bean.getSNAPSHOT();
                // A value other than "1" or "0" is still stored in faceState, but the views are
                // left as they were.
                if ("1".equals(faceState)) {
                    smileSwitch.setChecked(true);
                    lightFaceLayout.setEnabled(true);
                    lightSwitch.setEnabled(true);
                    // With smile capture on, the night row and switch are enabled and shown in
                    // black with the normal drawable. The "0" branch greys and disables them. The
                    // night switch keeps its checked state in both cases.
                    lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
                } else if ("0".equals(faceState)) {
                    smileSwitch.setChecked(false);
                    lightFaceLayout.setEnabled(false);
                    lightSwitch.setEnabled(false);
                    lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                }
            }
            //夜晚抓拍
            if (bean.getNIGHT_SNAP() != null) {
                nightSnapState = bean.getNIGHT_SNAP();
                // As with faceState, an unexpected value is stored but does not change the switch.
                if ("1".equals(nightSnapState)) {
                    lightSwitch.setChecked(true);
                } else if ("0".equals(nightSnapState)) {
                    lightSwitch.setChecked(false);
                }
            }

        }
    }

    /**
     * 根据获取的数据设置状态
     */
    private void restoreState() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras, the layout defaults stay and both state fields remain null.
        if (bundle == null) {
            return;
        }
        faceState = bundle.getString("baby_Face");
        nightSnapState = bundle.getString("baby_NIGHT_SNAP");
        // A missing extra gives null, which matches neither branch and leaves the smile views
        // untouched.
        if ("1".equals(faceState)) {
            smileSwitch.setChecked(true);
            lightFaceLayout.setEnabled(true);
            lightSwitch.setEnabled(true);
            lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black));
            lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
        } else if ("0".equals(faceState)) {
            smileSwitch.setChecked(false);
            lightFaceLayout.setEnabled(false);
            lightSwitch.setEnabled(false);
            lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray));
            lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
        }
        // Unlike the smile state, any value except "0", including null, turns the night switch on.
        // For example, an absent "baby_NIGHT_SNAP" extra shows the switch checked while
        // nightSnapState stays null.
        if ("0".equals(nightSnapState)) {
            lightSwitch.setChecked(false);
        } else {
            lightSwitch.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        // Uses the same keys that restoreState reads, so a caller that passes these extras back in
        // restores the states. Either value can be null if it was never set.
        bundle.putString("baby_Face", faceState);
        bundle.putString("baby_NIGHT_SNAP", nightSnapState);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    /**
     * 通过传过来的参数发送对应指令
     */
    private void sendEncryptedCommand(final String commondStr) {
        // Without a camera the command is dropped silently. Otherwise the string is passed to
        // EncryptUtils with the camera's IP address and sent as bytes on channel 0 with type 800.
        if (camera != null) {
            String encryptedCommond = EncryptUtils.INSTANCE.encryptIfEnabled(commondStr, camera.getIpAddress(), true);
            camera.TK_sendIOCtrlToChannel(0, 800, encryptedCommond.getBytes());
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        //微笑抓拍
        if (id == R.id.switch_button_smile) {
            // When onClick runs the switch has already flipped, so isChecked gives the new
            // position. Unchecked means the user is turning smile capture off.
            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!smileSwitch.isChecked()) {
                    // Turning off needs confirmation. The command is sent only from the dialog's
                    // confirm, and cancel re-checks the switch.
                    showConfirmDialog("", getResources().getString(R.string.smile_dialog_tips));
                } else {
                    // Turning on sends the command at once and re-enables the night controls.
                    // faceState is set locally without waiting for a reply.
                    sendEncryptedCommand("FACE_SNAPSHOT,1");
                    faceState = "1";
                    lightFaceLayout.setEnabled(true);
                    lightSwitch.setEnabled(true);
                    lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
                }
            } else {
                // Offline: the flip is reverted and the night controls follow the restored
                // position, so the screen keeps matching the device. No command is sent and
                // faceState is unchanged.
                if (smileSwitch.isChecked()) {
                    smileSwitch.setChecked(false);
                    lightFaceLayout.setEnabled(false);
                    lightSwitch.setEnabled(false);
                    lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                } else if (!smileSwitch.isChecked()) {
                    smileSwitch.setChecked(true);
                    lightFaceLayout.setEnabled(true);
                    lightSwitch.setEnabled(true);
                    lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_black));
                    lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch));
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        //夜晚抓拍
        } else if (id == R.id.switch_btn_light) {

            if (camera != null && camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0)) {
                if (!lightSwitch.isChecked()) {
                    // The command argument is the opposite of the switch. Unchecking sends
                    // DISABLE_NIGHT_SNAP with 1 and records "0", while checking sends it with 0
                    // and records "1".
                    sendEncryptedCommand("DISABLE_NIGHT_SNAP,1");
                    nightSnapState = "0";
                } else {
                    sendEncryptedCommand("DISABLE_NIGHT_SNAP,0");
                    nightSnapState = "1";
                }
            } else {
                // Offline: the flip is undone and nightSnapState keeps its last value.
                if (lightSwitch.isChecked()) {
                    lightSwitch.setChecked(false);
                } else if (!lightSwitch.isChecked()) {
                    lightSwitch.setChecked(true);
                }
                ToastUtil.showBottom2(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        }
    }

    /**
     * 提示框
     */
    private void showConfirmDialog(String title, String tips) {
        String cancelBtn = activity.getResources().getString(R.string.Cancel);
        String confirmBtn = activity.getResources().getString(R.string.confirm);
        // Confirm sends FACE_SNAPSHOT,0 and disables the night controls. Cancel only re-checks the
        // smile switch, because the tap that opened the dialog had already unchecked it.
        CommonDialog.getOrCreate(activity)
                .setTitle(title)
                .setPersistent(true)
                .setContentAndColor(tips, activity.getResources().getColor(R.color.basis_black))
                .setCancelTextAndColor(cancelBtn, activity.getResources().getColor(R.color.basis_gray))
                .setConfirmTextAndColor(confirmBtn, activity.getResources().getColor(R.color.color_remove))
                .setListener(new DialogActionListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // The command goes out after the dialog is dismissed. faceState is updated
                        // locally rather than from a device reply.
                        sendEncryptedCommand("FACE_SNAPSHOT,0");
                        faceState = "0";
                        lightFaceLayout.setEnabled(false);
                        lightSwitch.setEnabled(false);
                        lightSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.set_switch_disable));
                        lightFaceText.setTextColor(activity.getResources().getColor(R.color.basis_gray));
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                        smileSwitch.setChecked(true);
                    }
                })
                .show();
    }
}
