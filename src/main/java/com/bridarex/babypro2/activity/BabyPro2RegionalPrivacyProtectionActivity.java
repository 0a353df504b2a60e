/*
 * Turns the camera's privacy mosaic on and off, opens the painting screen in mode 4 to pick the
 * covered area, and can reset that area to the whole frame. Commands go to the device through the
 * application-wide stream session. Text replies that parse as JSON are merged into the
 * application's shared basis info. Those replies and session status changes post message 99 to a
 * main-looper handler, which syncs the switch with MOS_ENABLE; the monitor's render callbacks post
 * 98 to swap the placeholder for the set-area button. The camera and listener are attached in
 * onResume and released in onPause, which also drops pending handler messages.
 */
package com.bridarex.babypro2.activity;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.simtutk.widget.SVideoMonitor;

import listener.DialogActionListener;
import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

import java.nio.charset.StandardCharsets;

/**
 * 区域隐私保护
 */
public class BabyPro2RegionalPrivacyProtectionActivity extends BaseActivity implements View.OnClickListener {

    public TitleLayout titleLayout;
    public SwitchCompat switchRpp;
    public TextView tipsView;
    public TextView setRppView;
    public TextView placeholderView;
    public SVideoMonitor monitor;
    public MyCamera camera;
    public StreamClient camSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 设置状态栏文字颜色为黑色
        // The light status-bar flag makes the icons dark, so they stay visible against this white
        // background.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null)); // 设置状态栏背景色为白色

        setContentView(R.layout.babypro2_activity_regional_privacy_protection);
        initViews();
        initListeners();
    }

    private static void onBackToMainClick(View v) {
        // Finishes the activities registered with the application; this screen registers itself
        // through pushActivity in initViews.
        BabyPro2Application.finishAllActivities();
    }

    private void openPrivacyLink(View v) {
        X5WebLauncher.openUrl(this,"https://www.vendor.example/baby-plus-app/baby-plus-privacy-protection.html");
    }
    private void onBackClick(View v) {
        finish();
    }

    private void openPaintingFrame() {
        // Releases the stream from this monitor before the painting screen attaches its own
        // monitor to the same shared session on channel 0.
        if (monitor != null) {
            monitor.detachCamera();
        }
        Bundle bundle = new Bundle();
        // Mode 4 makes the painting screen start with a default rectangle and send SET_MOSAIC on
        // submit.
        bundle.putInt("MODE",4);
        ActivityNavigator.startActivity(this, BabyPro2PaintingFrameActivity.class, bundle);
    }

    private void initViews(){
        titleLayout = findViewById(R.id.tl_link_guide);
        tipsView = findViewById(R.id.tv_tips);
        switchRpp = findViewById(R.id.switch_button_rpp);
        monitor = findViewById(R.id.videoMonitor);
        setRppView = findViewById(R.id.tv_set_rpp);
        placeholderView = findViewById(R.id.placeholder);
        setRppView.setOnClickListener(this);
        monitor.setOnSurfaceRenderListener(new SVideoMonitor.SurfaceRenderListener() {
            @Override
            public void start() {
                // The first rendered frame hides the placeholder and shows the set-area button
                // through message 98.
                handler.sendEmptyMessage(98);
            }

            @Override
            public void error() {
                // A decoder failure also posts 98, so the set-area button still appears, and a
                // toast reports the error.
                handler.sendEmptyMessage(98);
                ToastUtil.showCenter(BabyPro2RegionalPrivacyProtectionActivity.this,getResources().getString(R.string.decoder_init_failed));
            }
        });
        findViewById(R.id.backToMain).setOnClickListener(BabyPro2RegionalPrivacyProtectionActivity::onBackToMainClick);
        TextView tv_link_tips = findViewById(R.id.tv_rpp_tips);
        tv_link_tips.setOnClickListener(this::openPrivacyLink);
        tv_link_tips.getPaint().setFlags(tv_link_tips.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        BabyPro2Application.pushActivity(this);
    }

    private void initListeners() {
        titleLayout.setOnLeftViewClickListener(this::onBackClick);
        TextView tv_clean = findViewById(R.id.tv_rpp_clean);
        tv_clean.setOnClickListener(this);
        switchRpp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.switch_button_rpp) {
            // SwitchCompat toggles itself before the click listener runs, so isChecked is the
            // state the user just chose.
            final SwitchCompat switchCompat = (SwitchCompat) v;
            if (isDeviceOnline()) {
                if (switchCompat.isChecked()) {
                    if (BabyPro2Application.getBasisInfo() != null) {
                        // When MOS_SET is "0", no area has been saved yet, so the user is asked to
                        // draw one first. With no basis info, mosaic is enabled directly.
                        if (TextUtils.equals("0",BabyPro2Application.getBasisInfo().getMOS_SET())) {
                            showSetAreaDialog();
                        } else {
                            sendCommand("ENABLE_MOSAIC,1");
                        }
                    } else {
                        sendCommand("ENABLE_MOSAIC,1");
                    }
                } else {
                    sendCommand("ENABLE_MOSAIC,0");
                }
            } else {
                // Offline clicks send nothing, but the switch keeps its toggled state until a
                // message-99 refresh.
                ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.tv_set_rpp) {
            openPaintingFrame();
        } else if (id == R.id.tv_rpp_clean) {
            showClearDialog();
        }
    }

    private void showClearDialog() {
        String msg = mActivity.getResources().getString(R.string.babypro2_clear_regional_privacy_protection_tips);
        String negative = mActivity.getResources().getString(R.string.Cancel);
        String positive = mActivity.getResources().getString(R.string.dialog_positive_button_ok);
        CommonDialog.getOrCreate(mActivity).setContentAndColor(msg, mActivity.getResources().getColor(R.color.basis_black)).setCancelTextAndColor(negative, mActivity.getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(positive, mActivity.getResources().getColor(R.color.color_remove)).setPersistent(true).setListener(new DialogActionListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                    // Online is checked again at confirm time, because the dialog may stay open
                    // while the connection changes.
                    if (isDeviceOnline()) {
                        // Same full-frame value as the painting screen's reset: left 0, top 0,
                        // right 1.0, bottom 1.0.
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0");
                    } else {
                        ToastUtil.showBottom2(mActivity,mActivity.getResources().getString(R.string.device_not_online_tips));
                    }
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showSetAreaDialog() {
        String msg = mActivity.getResources().getString(R.string.babypro2_none_regional_privacy_protection);
        String negative = mActivity.getResources().getString(R.string.Cancel);
        String positive = mActivity.getResources().getString(R.string.fence_dialog_tips_set);
        CommonDialog.getOrCreate(mActivity).setContentAndColor(msg, mActivity.getResources().getColor(R.color.basis_black)).setCancelTextAndColor(negative, mActivity.getResources().getColor(R.color.basis_gray)).setConfirmTextAndColor(positive, mActivity.getResources().getColor(R.color.color_remove)).setPersistent(true).setListener(new DialogActionListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // The painting screen opens 100 ms after the dismiss through the handler. onPause
                // clears the handler's messages, so this is dropped if the screen pauses first.
                handler.postDelayed(this::openPaintingEditor, 100);
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                // Turning the switch back off is needed because no ENABLE_MOSAIC command was sent
                // on this path.
                switchRpp.setChecked(false);
            }

            private void openPaintingEditor() {
                openPaintingFrame();
            }
        }).show();
    }

    private boolean isDeviceOnline() {
        // Counts as online only when the session exists, is valid, and has channel 0 connected.
        return camSession != null && camSession.isSessionValid() && camSession.isChannelConnected(0);
    }

    private void sendCommand(final String command) {
        if (camSession != null && camera != null) {
                String s = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true);
                camSession.sendIOCtrlToChannel(0, 800, s.getBytes());
            }
    }

    public final CameraDataCallback ioCtrlListener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient sChannel, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // Decodes as UTF-8, trims whitespace and removes U+FFFD replacement characters left by
            // invalid bytes, so the JSON check sees clean text.
            String rsp = new String(data,StandardCharsets.UTF_8).trim().replaceAll("\uFFFD","");
            if (JsonUtil.isJsonString(rsp)) {
                // 解析设备发送的json数据,放在全局变量中
                Baby2BasisInfoBean bean = new Gson().fromJson(rsp, Baby2BasisInfoBean.class);
                // Parsed fields are merged into the shared info rather than replacing it. Message
                // 99 then updates the switch on the main thread.
                BabyPro2Application.mergeBasisInfo(bean);
                handler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient session, int resultCode) {
            // 状态码不是 1 或 2 时刷新界面
            if (2 != resultCode && 1 != resultCode) {
                // Result codes 1 and 2 cause no refresh; any other code triggers a refresh, which
                // also hides the loading indicator.
                handler.sendEmptyMessage(99);
            }
        }
    };

    // 99: 刷新开关状态  98: 画面开始渲染
    public final boolean handleMessage(Message msg) {
        if (msg.what == 99) {
            hideLoading();
            refreshMosaicSwitch();
        } else if (msg.what == 98) {
            placeholderView.setVisibility(View.GONE);
            setRppView.setVisibility(View.VISIBLE);
        }
        // Returning true marks every message as handled, including ones with an unknown what.
        return true;
    }

    /**
     * Must be declared before handler, because field initialisers run in textual order and
     * handler's constructor reads this value.
     */
    public final Handler.Callback handlerCallback = this::handleMessage;

    private void refreshMosaicSwitch() {
        Baby2BasisInfoBean basisInfo = BabyPro2Application.getBasisInfo();
        if (basisInfo == null) {
            return;
        }
        String mosEnable = basisInfo.getMOS_ENABLE();
        // TextUtils.equals is null-safe, so a missing MOS_ENABLE unchecks the switch and greys the
        // tips just as "0" would.
        switchRpp.setChecked(TextUtils.equals(mosEnable,"1"));
        tipsView.setTextColor(getResources().getColor(TextUtils.equals(mosEnable,"1") ? R.color.basis_black : R.color.basis_gray));
    }

    private void initCamera() {
        camera = BabyPro2Application.getCamera();
        camSession = BabyPro2Application.getDeviceLink();
        if (camSession != null) {
            // Called on every resume, so this is paired with removeStatusListener in onPause to
            // avoid registering the listener twice.
            camSession.addStatusListener(ioCtrlListener);
            // The device's reply arrives through ioCtrlListener and sets the switch's starting
            // state.
            sendCommand("GetAIMode");
        }
    }

    /**
     * Bound to the main looper, so callbacks from the stream client can post work here and the UI
     * changes run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
        initCamera();
        if (camSession != null) {
            monitor.attachCamera(camSession, 0);
        }
        // Reset on each resume; message 98 from the render listener swaps them back once video
        // draws.
        placeholderView.setVisibility(View.VISIBLE);
        setRppView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending message and runnable, including the delayed
        // painting-screen launch, so none of them run on a paused screen.
        handler.removeCallbacksAndMessages(null);
        if (monitor != null) {
            monitor.detachCamera();
        }
        if (camSession != null) {
            camSession.removeStatusListener(ioCtrlListener);
        }
    }
}
