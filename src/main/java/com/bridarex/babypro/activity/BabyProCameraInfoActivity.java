/*
 * Shows a camera's model, Wi-Fi signal and name, firmware version, IP and MAC address, first from
 * the launching intent's extras and then from JSON replies that arrive as sticky EventBus events.
 * onCreate binds the views, registers with EventBus, reads the extras and fills the views. A
 * sticky KeyValueNode keyed "camera" supplies the MyCamera and triggers a CHECK_ONLINE request,
 * and a sticky LabelHolder carries the reply. The string fields are shared by both paths and are
 * returned as result extras on back press, under the same keys that were read.
 */
package com.bridarex.babypro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;

import org.greenrobot.eventbus.ThreadMode;

import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
@Route(path = "/baby_pro/BabyProCameraInfoActivity")
public class BabyProCameraInfoActivity extends BaseActivity {

    public TitleLayout titleLayout;
    public TextView cameraModelView;
    public TextView wifiView;
    public TextView wifiNameView;
    public TextView firmwareView;
    public TextView ipView;
    public TextView macView;

    /**
     * Values currently shown; seeded from the extras, overwritten by replies, and returned by
     * onBackPressed.
     */
    public String wifiSignal;
    public String wifiSsid;
    public String version;
    public String cameraModel;
    public String ipAddress;
    public String uid;
    public String macAddress;

    /**
     * Set only by getCameraEventBus; it stays null until a camera event arrives, and then
     * readExtras sends nothing.
     */
    public MyCamera camera;

    public BabyProCameraInfoActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.babypro_activity_camera_info);
        activity = this;
        findViews();
        // Registering before readExtras lets an already posted sticky camera event be delivered
        // synchronously on the main thread during register. The isRegistered check avoids
        // EventBus's error on a second register.
        if (!EventBus.getDefault().isRegistered(currentActivity)) {
            EventBus.getDefault().register(currentActivity);
        }
        readExtras();
        updateViews();
    }

    private void findViews() {
        titleLayout = findViewById(R.id.title);
        cameraModelView = findViewById(R.id.cameraModel);
        wifiView = findViewById(R.id.cameraWIFI);
        wifiNameView = findViewById(R.id.camera_wifi_name);
        firmwareView = findViewById(R.id.cameraFirmware);
        ipView = findViewById(R.id.cameraIp);
        macView = findViewById(R.id.cameraMAC);
    }

    private void readExtras() {
        Intent intent = getIntent();
        // A missing intent or bundle finishes the screen and leaves every field null; updateViews
        // still runs, and TextUtils.isEmpty treats null as empty.
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }
        // Each key defaults to an empty string, so an absent extra leaves its view with the
        // layout's own text.
        ipAddress = bundle.getString("IP", "");
        version = bundle.getString("VER", "");
        cameraModel = bundle.getString("CAMERA_MODEL", "");
        wifiSignal = bundle.getString("WIFI_SIGNAL", "");
        wifiSsid = bundle.getString("WIFI_SSID", "");
        macAddress = bundle.getString("mac_address", "");
        // When either Wi-Fi value is missing from the extras, the camera is queried again so that
        // receiveIOCtrlMessage can fill it in.
        if (TextUtils.isEmpty(wifiSignal) || TextUtils.isEmpty(wifiSsid)) {
            if (camera != null) {
                camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", uid, true).getBytes());
            }
        }
    }

    private void updateViews() {
        titleLayout.setOnLeftViewClickListener(view -> {
            BabyProCameraInfoActivity.this.onLeftViewClick(view);
        });
        // Only the part before the first slash is kept and written back to version, so
        // onBackPressed returns the trimmed value; "2.1.4/20" becomes "2.1.4" and is shown as
        // "v2.1.4".
        if (!TextUtils.isEmpty(version)) {
            if (version.contains("/")) {
                version = version.substring(0, version.indexOf("/"));
            }
            firmwareView.setText("v" + version);
        }
        if (!TextUtils.isEmpty(ipAddress)) {
            ipView.setText(ipAddress);
        }
        if (!TextUtils.isEmpty(cameraModel)) {
            cameraModelView.setText(cameraModel);
        }
        if (!TextUtils.isEmpty(wifiSsid)) {
            wifiNameView.setText(wifiSsid);
        }
        if (!TextUtils.isEmpty(wifiSignal)) {
            wifiView.setText(wifiSignal);
        }
        if (!TextUtils.isEmpty(macAddress)) {
            macView.setText(macAddress);
        }
    }

    public final void onLeftViewClick(View view) {
        ActivityNavigator.finishActivity(activity);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a screen that is being
        // torn down.
        if (EventBus.getDefault().isRegistered(currentActivity)) {
            EventBus.getDefault().unregister(currentActivity);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only non-empty values go into the result, so the caller gets no key at all for a value
        // that was never known. Values carry the latest reply.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(wifiSignal)) {
            bundle.putString("WIFI_SIGNAL", wifiSignal);
        }
        if (!TextUtils.isEmpty(wifiSsid)) {
            bundle.putString("WIFI_SSID", wifiSsid);
        }
        if (!TextUtils.isEmpty(version)) {
            bundle.putString("VER", version);
        }
        if (!TextUtils.isEmpty(cameraModel)) {
            bundle.putString("CAMERA_MODEL", cameraModel);
        }
        if (!TextUtils.isEmpty(ipAddress)) {
            bundle.putString("IP", ipAddress);
        }
        if (!TextUtils.isEmpty(macAddress)) {
            bundle.putString("mac_address", macAddress);
        }
        android.content.Intent intent = new android.content.Intent();
        intent.putExtras(bundle);
        // The result is set before finishing because a result set after finish is not delivered.
        setResult(RESULT_OK, intent);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueNode node) {
        // Other keys and null values are ignored. A match stores the camera, takes uid from its
        // getIpAddress, and sends CHECK_ONLINE on channel 0 with code 800 after passing it through
        // encryptIfEnabled with that uid.
        if (node.getKey().equals("camera") && node.getValue() != null) {
            camera = (MyCamera) (node.getValue());
            if (camera != null) {
                uid = camera.getIpAddress();
                camera.TK_sendIOCtrlToChannel(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", uid, true).getBytes());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder holder) {
        // The loading indicator is dismissed for every delivered holder, even one with an empty
        // label.
        dismissLoading();
        if (holder.getLabel() != null && holder.getLabel().length() > 0) {
            String msg = holder.getLabel();
            Gson gson = new Gson();
            BabyTutkInfoBean bean = gson.fromJson(msg, BabyTutkInfoBean.class);
            // Wi-Fi signal and SSID replace the current values whenever they are non-null, even
            // when empty, whereas version, IP, model and MAC below replace them only when
            // non-empty.
            if (bean.getWIFI_SIGNAL() != null) {
                wifiSignal = bean.getWIFI_SIGNAL();
                wifiView.setText(wifiSignal);
            }

            if (bean.getWIFI_SSID() != null) {
                wifiSsid = bean.getWIFI_SSID();
                wifiNameView.setText(wifiSsid);
            }
            if (!TextUtils.isEmpty(bean.getVER())) {
                // Same slash trimming as updateViews: a VER of "3.0.2/7" stores "3.0.2" and shows
                // "v3.0.2"; a VER with no slash is kept whole.
                if (bean.getVER() != null && bean.getVER().contains("/")) {
                    version = bean.getVER().substring(0, bean.getVER().indexOf("/"));
                    firmwareView.setText("v" + version);
                } else {
                    version = bean.getVER();
                    firmwareView.setText("v" + bean.getVER());
                }
            }
            if (!TextUtils.isEmpty(bean.getIP_ADDR())) {
                ipAddress = bean.getIP_ADDR();
                ipView.setText(bean.getIP_ADDR());
            }
            if (!TextUtils.isEmpty(bean.getCAMERA_MODEL())) {
                cameraModel = bean.getCAMERA_MODEL();
                cameraModelView.setText(bean.getCAMERA_MODEL());
            }
            if (!TextUtils.isEmpty(bean.getMAC_ADDR())) {
                macAddress = bean.getMAC_ADDR();
                macView.setText(bean.getMAC_ADDR());
            }
        }
    }
}
