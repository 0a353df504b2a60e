/*
 * Displays the camera's model, Wi-Fi signal and SSID, firmware version, IP address and MAC
 * address. onCreate binds the views, registers a callback on the app-wide device link, sends an
 * encrypted "CHECK_ONLINE" command, and fills the fields at once from the cached basis info. When
 * a JSON reply arrives, it is merged into that shared info, and message 99 makes the main-looper
 * handler hide the loading view and refill every field. onDestroy removes the callback from the
 * shared link.
 */
package com.bridarex.babypro2.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.view.TitleLayout;

import java.nio.charset.StandardCharsets;

public class BabyPro2CameraInfoActivity extends BaseActivity {
    public TextView modelText;
    /**
     * Runs on the main looper, so the callback thread can hand the reply over with a message and
     * not touch the views itself.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Re-reads every field from the merged info; getBasisInfo() and its VER must be
            // non-null here, since neither is checked on this path.
            if (msg.what == 99) {
                hideLoading();
                wifiSignalText.setText(BabyPro2Application.getBasisInfo().getWIFI_SIGNAL());
                wifiSsidText.setText(BabyPro2Application.getBasisInfo().getWIFI_SSID());
                String firmware = BabyPro2Application.getBasisInfo().getVER();
                // Firmware is cut at the first "/": "1.2.3/abc" shows "v1.2.3", and "1.2.3" with
                // no slash shows "v1.2.3" too.
                if (firmware.contains("/")) {
                    firmwareText.setText("v" + firmware.substring(0, firmware.indexOf("/")));
                } else {
                    firmwareText.setText("v" + firmware);
                }
                ipText.setText(BabyPro2Application.getBasisInfo().getIP_ADDR());
                modelText.setText(BabyPro2Application.getBasisInfo().getCAMERA_MODEL());
                macText.setText(BabyPro2Application.getBasisInfo().getMAC_ADDR());
            }
            // Returns true, so every message counts as handled by this callback.
            return true;
        }
    });
    public final CameraDataCallback listener = new CameraDataCallback() {
        @Override
        public void receiveIOCtrlData(StreamClient tempSession, int channel, int type, byte[] data) {
            // The reply is decoded as UTF-8, trimmed and stripped of replacement characters before
            // the JSON check; non-JSON data is ignored and nothing is posted.
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            if (!JsonUtil.isJsonString(params)) {
                return;
            }
            Baby2BasisInfoBean info = new Gson().fromJson(params, Baby2BasisInfoBean.class);
            BabyPro2Application.mergeBasisInfo(info);
            handler.sendEmptyMessage(99);
        }
    };
    public TitleLayout titleLayout;
    public TextView wifiSignalText;
    public TextView wifiSsidText;
    public TextView firmwareText;
    public TextView ipText;
    public TextView macText;
    public StreamClient session;

    private void initSession() {
        // The camera is only used when a session exists, to encrypt the command for its IP
        // address.
        MyCamera camera = BabyPro2Application.getCamera();
        session = BabyPro2Application.getDeviceLink();
        // With a device link, the listener is registered before "CHECK_ONLINE" is sent, so the
        // reply can be caught.
        if (session != null) {
            session.addStatusListener(listener);
            session.sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", camera.getIpAddress(), true).getBytes());
        }
    }

    private void bindDeviceInfo() {
        titleLayout.setOnLeftViewClickListener(view -> onBackClicked(view));
        // Shows cached values before any reply; the firmware text is only set when VER is
        // non-empty, otherwise the layout text stays.
        String firmware = BabyPro2Application.getBasisInfo().getVER();
        if (!TextUtils.isEmpty(firmware)) {
            if (firmware.contains("/")) {
                firmware = firmware.substring(0, firmware.indexOf("/"));
            }
            firmwareText.setText("v" + firmware);
        }
        ipText.setText(BabyPro2Application.getBasisInfo().getIP_ADDR());
        modelText.setText(BabyPro2Application.getBasisInfo().getCAMERA_MODEL());
        wifiSsidText.setText(BabyPro2Application.getBasisInfo().getWIFI_SSID());
        wifiSignalText.setText(BabyPro2Application.getBasisInfo().getWIFI_SIGNAL());
        macText.setText(BabyPro2Application.getBasisInfo().getMAC_ADDR());
    }

    private void findViews() {
        titleLayout = findViewById(R.id.title);
        modelText = findViewById(R.id.cameraModel);
        wifiSignalText = findViewById(R.id.cameraWIFI);
        wifiSsidText = findViewById(R.id.camera_wifi_name);
        firmwareText = findViewById(R.id.cameraFirmware);
        ipText = findViewById(R.id.cameraIp);
        macText = findViewById(R.id.cameraMAC);
    }

    private void onBackClicked(View view) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro2_activity_camera_info);
        // findViews must come first because the binding and the handler both write to these
        // fields; a reply is handled on the main looper only after onCreate returns, so it
        // overwrites the cached values.
        findViews();
        initSession();
        bindDeviceInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onDestroy() {
        // Removes the listener so the shared session stops sending replies to a destroyed screen.
        if (session != null) {
            session.removeStatusListener(listener);
        }
        super.onDestroy();
    }
}
