/*
 * Shows a camera's model, Wi-Fi signal, Wi-Fi name, firmware version, IP and MAC address. Values
 * first come from the intent extras. They are then replaced by fields parsed from a JSON reply
 * that arrives as a sticky EventBus event after a CHECK_ONLINE request is sent to the camera. The
 * camera object arrives as a sticky KeyValueRecord with key "camera". On back, the current
 * non-empty values are returned as the activity result under the same keys as the extras.
 */
package com.landador.obvera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.landador.obvera.R;
import com.landador.obvera.bean.BabyTutkInfoBean;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabyCameraInfoActivity")
public class BabyCameraInfoActivity extends BaseActivity {
    public TitleLayout titleLayout;
    public TextView cameraModelView, cameraWifiView, wifiNameView, firmwareView, ipView, macView;


    public BabyCameraInfoActivity self;
    public MyCamera camera;

    /**
     * Current values: filled from the extras, overwritten by camera replies, and sent back in
     * onBackPressed.
     */
    public String ip, cameraModel, wifiName, version, macAddress, cameraWifi, cameraUid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status-bar flag gives dark icons to suit the white bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
        setContentView(R.layout.baby_activity_camera_info);
        self = this;
        // Views are looked up before registering, because sticky events delivered during
        // registration write to them.
        findViews();
        // Sticky events are delivered during registration, so camera may already be set when
        // readIntentExtras checks it.
        if (!EventBus.getDefault().isRegistered(activity))
            EventBus.getDefault().register(activity);
        readIntentExtras();
        bindData();
    }

    private void bindData() {
        titleLayout.setOnLeftViewClickListener(this::onLeftViewClick);
        // The version is cut at the first "/": "1.2.3/abc" is shown as "v1.2.3".
        if (!TextUtils.isEmpty(version)) {
            if (version.contains("/"))
                version = version.substring(0, version.indexOf("/"));
            firmwareView.setText("v".concat(version));
        }

        if (!TextUtils.isEmpty(ip)) {
            ipView.setText(ip);
        }
        if (!TextUtils.isEmpty(cameraModel)) {
            cameraModelView.setText(cameraModel);
        }
        if (!TextUtils.isEmpty(cameraModel)) {
            cameraModelView.setText(cameraModel);
        }
        if (!TextUtils.isEmpty(wifiName)) {
            wifiNameView.setText(wifiName);
        }
        if (!TextUtils.isEmpty(cameraWifi)) {
            cameraWifiView.setText(cameraWifi);
        }
        if (!TextUtils.isEmpty(macAddress)) {
            macView.setText(macAddress);
        }

    }

    private void findViews() {
        titleLayout = (TitleLayout) findViewById(R.id.title);
        cameraModelView = (TextView) findViewById(R.id.cameraModel);
        cameraWifiView = (TextView) findViewById(R.id.cameraWIFI);
        wifiNameView = (TextView) findViewById(R.id.camera_wifi_name);
        firmwareView = (TextView) findViewById(R.id.cameraFirmware);
        ipView = (TextView) findViewById(R.id.cameraIp);
        macView = (TextView) findViewById(R.id.cameraMAC);

    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // After finishing early, the fields stay null; bindData then skips them, because
        // TextUtils.isEmpty treats null as empty.
        if (intent == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(this);
            return;
        }


        // These keys match the ones onBackPressed writes; a missing key yields "".
        ip = bundle.getString("IP", "");
        version = bundle.getString("VER", "");
        cameraModel = bundle.getString("CAMERA_MODEL", "");
        cameraWifi = bundle.getString("WIFI_SIGNAL", "");
        wifiName = bundle.getString("WIFI_SSID", "");
        macAddress = bundle.getString("mac_address", "");

        // The camera is queried only when signal or SSID is missing and a camera arrived before
        // this point.
        if (TextUtils.isEmpty(cameraWifi) || TextUtils.isEmpty(wifiName)) {
            if (camera != null)
                camera.TK_sendIOCtrlToChannel(0, 800,
                        EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getCameraEventBus(KeyValueRecord even) {
        // Only the "camera" key is handled; a null value leaves the current camera unchanged.
        if (even.getKey().equals("camera")) {
            if (even.getValue() == null)
                return;
            camera = (MyCamera) even.getValue();
            // cameraUid is taken from getIpAddress and passed to the encryption call with the
            // request.
            cameraUid = camera.getIpAddress();
            if (camera != null) {
                cameraUid = camera.getIpAddress();
                // Sends the same CHECK_ONLINE request on channel 0, type 800, so the reply
                // refreshes the fields.
                camera.TK_sendIOCtrlToChannel(0, 800,
                        EncryptUtils.INSTANCE.encryptIfEnabled("CHECK_ONLINE", cameraUid, true).getBytes());
            }

        }
    }

    public void onBackPressed() {
        Bundle data = new Bundle();
        // Only non-empty values are returned, so the caller gets no entry for a field that is
        // still missing.
        if (!TextUtils.isEmpty(cameraWifi)) {
            data.putString("WIFI_SIGNAL", cameraWifi);
        }
        if (!TextUtils.isEmpty(wifiName)) {
            data.putString("WIFI_SSID", wifiName);
        }
        if (!TextUtils.isEmpty(version)) {
            data.putString("VER", version);
        }
        if (!TextUtils.isEmpty(cameraModel)) {
            data.putString("CAMERA_MODEL", cameraModel);
        }
        if (!TextUtils.isEmpty(ip)) {
            data.putString("IP", ip);
        }
        if (!TextUtils.isEmpty(macAddress)) {
            data.putString("mac_address", macAddress);
        }
        Intent result = new Intent();
        result.putExtras(data);
        // The result must be set before the activity finishes, or the caller receives no data.
        setResult(RESULT_OK, result);
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    private void onLeftViewClick(View view) {
        ActivityNavigator.finishActivity(self);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(LabelHolder even) {
        // The loading indicator is hidden for every label event, including an empty one.
        hideLoading();
        if (even.getLabel() != null && even.getLabel().length() > 0) {
            String info = even.getLabel();

            Gson gson = new Gson();
            BabyTutkInfoBean bean = gson.fromJson(info, BabyTutkInfoBean.class);
            // Signal and SSID accept any non-null value, even an empty one, while the later fields
            // need non-empty text.
            if (bean.getWIFI_SIGNAL() != null) {
                cameraWifi = bean.getWIFI_SIGNAL();
                cameraWifiView.setText(cameraWifi);
            }

            if (bean.getWIFI_SSID() != null) {
                wifiName = bean.getWIFI_SSID();
                wifiNameView.setText(wifiName);
            }

            if (!TextUtils.isEmpty(bean.getVER())) {
                // The version is trimmed at the first "/", as in bindData.
                if (bean.getVER() != null && bean.getVER().contains("/")) {
                    version = bean.getVER().substring(0, bean.getVER().indexOf("/"));
                    firmwareView.setText("v".concat(version));
                } else {
                    version = bean.getVER();
                    firmwareView.setText("v".concat(bean.getVER()));
                }
            }
            if (!TextUtils.isEmpty(bean.getIP_ADDR())) {
                ip = bean.getIP_ADDR();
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
        // Removing the sticky event stops it from being delivered again the next time this screen
        // registers.
        EventBus.getDefault().removeStickyEvent(even);

    }

    @Override
    public void onDestroy() {
        // Unregisters only if onCreate's registration took effect, which balances the two calls.
        if (EventBus.getDefault().isRegistered(activity))
            EventBus.getDefault().unregister(activity);
        super.onDestroy();
    }
}
