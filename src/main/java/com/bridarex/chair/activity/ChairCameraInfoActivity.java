/*
 * Shows read-only camera details passed in as string extras. onCreate styles the status bar and
 * sets the layout, then runs findViews, readIntentExtras and bindData in that order, because
 * binding needs both the views and the values. Each value is shown only when it is non-empty, so
 * otherwise the layout's own text stays. The version is cut at its first slash and prefixed with
 * "v". Back and the title's left button both leave through onBackPressed.
 */
package com.bridarex.chair.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;

/**
 * 摄像头信息页面
 */
@Route(path = "/chair/ChairCameraInfoActivity")
public class ChairCameraInfoActivity extends BaseActivity {

    public TitleLayout titleLayout;

    public TextView cameraModelView;

    public TextView wifiSignalView;

    public TextView firmwareView;

    public TextView ipView;

    public TextView macView;
    public TextView wifiNameView;

    public String cameraModel;

    public String version;

    public String ip;

    public String wifiSignal;

    public String wifiSsid;

    public String macAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// 设置状态栏黑色字体
        getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));

        setContentView(R.layout.chair_activity_camera_info);

        findViews();
        readIntentExtras();
        bindData();
    }

    private void findViews() {

        titleLayout = findViewById(R.id.title);

        cameraModelView = findViewById(R.id.cameraModel);

        wifiSignalView = findViewById(R.id.cameraWIFI);
        wifiNameView = findViewById(R.id.camera_wifi_name);

        firmwareView = findViewById(R.id.cameraFirmware);

        ipView = findViewById(R.id.cameraIp);

        macView = findViewById(R.id.cameraMAC);
    }

    private void readIntentExtras() {

        final Bundle extras = getIntent().getExtras();

        // With no extras the screen finishes and returns, but onCreate still calls bindData. Every
        // field is then null, and TextUtils.isEmpty treats null as empty, so no view text is set.
        if (extras == null) {

            ActivityNavigator.finishActivity(this);
            return;
        }

        // Each key falls back to an empty string, so a missing extra takes the same "leave the
        // view alone" path in bindData.
        cameraModel = extras.getString("CAMERA_MODEL", "");
        version = extras.getString("VER", "");
        ip = extras.getString("IP", "");
        wifiSignal = extras.getString("WIFI_SIGNAL", "");
        wifiSsid = extras.getString("WIFI_SSID", "");
        macAddress = extras.getString("MAC_ADDRESS", "");
    }

    private void bindData() {

        titleLayout.setOnLeftViewClickListener(this::onTitleLeftClick);

        if (!TextUtils.isEmpty(version)) {

            // Keeps only the part before the first slash: "3.1.0/build7" is shown as "v3.1.0". A
            // version without a slash is shown whole with the same prefix.
            if (version.contains("/")) {

                version = version.substring(0, version.indexOf("/"));

                firmwareView.setText("v" + version);
            } else {

                firmwareView.setText("v" + version);
            }
        }

        if (!TextUtils.isEmpty(ip)) {

            ipView.setText(ip);
        }

        if (!TextUtils.isEmpty(cameraModel)) {

            cameraModelView.setText(cameraModel);
        }
        if (!TextUtils.isEmpty(wifiSsid)) {
            wifiNameView.setText(wifiSsid);
        }

        if (!TextUtils.isEmpty(wifiSignal)) {

            wifiSignalView.setText(wifiSignal);
        }
        if (!TextUtils.isEmpty(macAddress)) {
            macView.setText(macAddress);
        }
    }

    private void onTitleLeftClick(View view) {

        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Runs the default back handling first, then closes the screen through ActivityNavigator
        // as well.
        super.onBackPressed();
        ActivityNavigator.finishActivity(this);
    }
}
