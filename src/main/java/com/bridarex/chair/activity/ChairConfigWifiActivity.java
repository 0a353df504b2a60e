/*
 * Collects a 2.4 GHz Wi-Fi name and password and hands them, with the route flag and the intent's
 * small image path, to Router.navigateToWifiDevice. The name field is prefilled with the phone's
 * current network when ScreenUtils reports one, or it can be picked from a deduplicated scan list
 * shown in a dialog. When the scan list is empty, Wi-Fi state and location are checked, and the
 * fallback is manual entry with the keyboard open. The next button starts disabled and becomes
 * active once the password has text. Back sets RESULT_OK with an empty intent.
 */
package com.bridarex.chair.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.device.dialog.DialogHelper;
import com.bridarex.device.x5web.X5WebLauncher;

import kotlin.Unit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 配置设备 WIFI
 */
@Route(path = "/chair/ChairConfigWifiActivity")
public class ChairConfigWifiActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, View.OnClickListener, TitleLayout.OnRightViewClickListener {

    /**
     * Holds this activity, used as the Context for toasts, the Wi-Fi list dialog and the SSID
     * lookup.
     */
    public Context context;

    public EditText ssidEdit;

    public EditText pwdEdit;

    public String routeFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ADJUST_PAN moves the window so the focused field stays visible when the keyboard opens,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// 设置状态栏黑色字体
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.chair_activity_wifi);
        context = ChairConfigWifiActivity.this;

        readIntentFlag();
        initViews();
    }

    private void readIntentFlag() {

        if (getIntent() != null && getIntent().getExtras() != null) {

            // FLAG_AROUT falls back to "CHAIR" only when extras exist. With no extras, routeFlag
            // stays null and is passed on as null.
            routeFlag = getIntent().getExtras().getString("FLAG_AROUT", "CHAIR");
        }
    }

    private void initViews() {

        final TitleLayout titleLayout = findViewById(R.id.tl_wifi);

        ssidEdit = findViewById(R.id.et_wifi_account);
        pwdEdit = findViewById(R.id.et_wifi_pwd);

        final TextView nextStepView = findViewById(R.id.tv_next_step);

        final ImageView wifiListView = findViewById(R.id.wifi_list_iv);

        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);

        ssidEdit.setOnClickListener(this);
        wifiListView.setOnClickListener(this);
        nextStepView.setOnClickListener(this);

        // The next button starts half transparent and unclickable until the password watcher below
        // enables it.
        nextStepView.setAlpha(0.5f);
        nextStepView.setClickable(false);

        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The watcher only ever enables the button; an empty password is rejected again in
                // onClick.
                if (s.length() > 0) {

                    nextStepView.setClickable(true);
                    nextStepView.setAlpha(1.0F);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String wifiName = ScreenUtils.getWifiSsid24Ghz(context);

        // An empty name means no current 2.4 GHz network was reported, so a hint is shown instead
        // of text.
        if ("".equals(wifiName)) {
            ssidEdit.setHint(getResources().getText(R.string.doorbell_config_24Gwifi));
        } else {
            ssidEdit.setText(wifiName);
        }

        // Puts the cursor after the prefilled name, or at 0 when only the hint is shown.
        ssidEdit.setSelection(wifiName.length());
    }

    @Override
    public void onLeftViewClick(View view) {

        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        ChairConfigWifiActivity.this.setResult(RESULT_OK, new Intent());
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Routes the hardware back key through onBackPressed so the result is set; the event then
        // still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.tv_next_step) {

            // The trimmed copies are used only for the empty checks. The untrimmed name and
            // password are what get sent, so " home " passes the checks and is sent with its
            // spaces.
            final String wifiName = ssidEdit.getText().toString().trim();
            final String wifiPwd = pwdEdit.getText().toString().trim();

            if (TextUtils.isEmpty(wifiName)) {

                ToastUtil.showBottom2(context, getString(R.string.doorbell_WiFiAccountEmpty));
                return;
            }

            if (TextUtils.isEmpty(wifiPwd)) {

                ToastUtil.showBottom2(context, getString(R.string.doorbell_passWordEmpty));
                return;
            }

            final String wifiPwdFinal = pwdEdit.getText().toString();
            pwdEdit.setText(wifiPwdFinal);

            String smallImagePath = getIntent().getStringExtra("smallImg");

            Router.navigateToWifiDevice(ssidEdit.getText().toString(), wifiPwdFinal, routeFlag, smallImagePath);
        } else if (viewId == R.id.wifi_list_iv) {

            scanWifi(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (pwdEdit != null && !TextUtils.isEmpty(pwdEdit.getText().toString())) {

            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }

    private void scanWifi(boolean isOpenGPS) {

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiList;

        if (wifiMgr != null) {

            // startScan only requests a scan. getScanResults returns the results the system holds
            // at that moment, which can be empty or left over from an earlier scan.
            wifiMgr.startScan();
            wifiList = wifiMgr.getScanResults();

            // An empty list leads to one of three outcomes. If Wi-Fi is off or changing state, the
            // user types the name by hand. If location was already confirmed on, the same happens.
            // If Wi-Fi is on, the location check runs.
            if (wifiList.size() == 0) {

                /*
                WIFI_STATE_DISABLED     WLAN 已关闭
                WIFI_STATE_DISABLING    WLAN 正在关闭
                WIFI_STATE_ENABLED      WLAN 已开启
                WIFI_STATE_ENABLING     WLAN 正在开启
                WIFI_STATE_UNKNOWN      未知的 WLAN 状态
                 */
                int wifiState = wifiMgr.getWifiState();

                if (wifiState == WifiManager.WIFI_STATE_DISABLING || wifiState == WifiManager.WIFI_STATE_UNKNOWN || wifiState == WifiManager.WIFI_STATE_DISABLED
                        || wifiState == WifiManager.WIFI_STATE_ENABLING) {

                    showSoftKeyboard();
                } else if (isOpenGPS) {

                    // Location is already on and the list is still empty, so the name is typed by hand.
                    showSoftKeyboard();
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                    // ensureGpsEnabled calls back with isOpenGPS true, which bounds the recursion:
                    // a second empty list goes to manual entry instead of another location check.
                    ensureGpsEnabled();
                }
            } else {

                showScanResults(filterScanResults(wifiList));
            }
        }
    }

    private void showSoftKeyboard() {

        // Clears any prefilled name before the keyboard opens, since this path means the user will
        // type it.
        ssidEdit.setText("");
        ssidEdit.setFocusableInTouchMode(true);
        ssidEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            // SHOW_FORCED opens the keyboard even though the focus came from code rather than a
            // touch.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void ensureGpsEnabled() {

        LocationManager targetLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A missing LocationManager is treated the same as GPS being off, so the dialog asking to
        // open location settings appears.
        if (targetLocationManager == null || !targetLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // 未开启定位服务，弹窗提示打开定位
            new AlertDialog.Builder(this).setPositiveButton(R.string.Ok, this::onOpenGpsConfirmed).setNegativeButton(R.string.Cancel, this::onOpenGpsCancelled).setTitle(R.string.doorbell_prompt)
                    .setMessage(R.string.doorbell_wifi_activity_open_gps_description).show();
        } else {

            scanWifi(true);
        }
    }

    private void onOpenGpsConfirmed(DialogInterface dialog, int which) {

        openLocationSettings();
    }

    private void onOpenGpsCancelled(DialogInterface dialog, int which) {

        showSoftKeyboard();
    }

    private void openLocationSettings() {

        try {

            // Uses the location settings action string directly. Any exception from startActivity,
            // for example when nothing can handle the intent, becomes a toast instead of a crash.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");

            startActivity(intent);
        } catch (Exception e) {

            ToastUtil.showBottom2(this, getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
        }
    }

    private void showScanResults(List<ScanResult> wifiList) {

        // Passes the current trimmed name along with the filtered list, and onWifiSelected as the
        // callback for the chosen network.
        DialogHelper.getInstance()
                .createWifiListDialog(context, wifiList, ssidEdit.getText().toString().trim(), this::onWifiSelected)
                .show();
    }

    /**
     * Returns Unit.INSTANCE because the dialog takes a Kotlin function type; the chosen name fills
     * the field with the cursor at its end.
     */
    private Unit onWifiSelected(String wifiName) {

        ssidEdit.setText(wifiName);
        ssidEdit.setSelection(wifiName.length());

        return Unit.INSTANCE;
    }

    @Override
    public void onRightViewClick(View view) {

        X5WebLauncher.openGuidePage(this);
    }

    private List<ScanResult> filterScanResults(List<ScanResult> scanResults) {
        // 原始SSID -> 去重后的扫描结果
        // 保留多次出现的原始SSID中信号最强的记录，并排除5GHz WiFi
        Map<String, ScanResult> wifiMap = new LinkedHashMap<>(scanResults.size());

        for (ScanResult result : scanResults) {

            if (TextUtils.isEmpty(result.SSID)) {
                continue;
            }

            // 已包含相同SSID的结果时，只在信号更强时替换
            if (wifiMap.containsKey(result.SSID) && !ScreenUtils.isFiveGhz(result.frequency)) {
                ScanResult existing = wifiMap.get(result.SSID);
                Objects.requireNonNull(existing);
                // The higher level wins, and levels are negative dBm. For "Home" seen at -70 and
                // then at -55, the -55 record replaces the first. On a tie the earlier record
                // stays.
                if (result.level > existing.level) {
                    wifiMap.put(result.SSID, result);
                }

                continue;
            }

            if (!ScreenUtils.isFiveGhz(result.frequency)) {
                wifiMap.put(result.SSID, result);
            }
        }

        // 清空原list中的内容，并将去重后的扫描结果塞入
        scanResults.clear();
        scanResults.addAll(wifiMap.values());

        return scanResults;
    }
}
