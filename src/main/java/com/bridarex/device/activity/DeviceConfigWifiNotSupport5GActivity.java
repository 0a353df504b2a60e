/*
 * Collects a Wi-Fi name and password and passes them, together with the device type and image from
 * the start extras, to Router.navigateToWifiDevice. The name field is prefilled from the saved account.
 * The list button asks for location permission, then scans, drops 5 GHz results and duplicate
 * names, and shows a picker dialog; a SelectWifiAccountEvent received on the main thread fills the
 * field. When no 2.4 GHz network remains, the Wi-Fi state decides what happens next: a radio that
 * is not enabled clears the field for typing, while an enabled radio leads to a GPS check that can
 * offer the location settings.
 */
package com.bridarex.device.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.R;
import com.bridarex.device.dialog.DialogHelper;
import com.bridarex.device.x5web.X5WebLauncher;

import event.SelectWifiAccountEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.permission.PermissionHelper;

/**
 * 输入wifi页面,不支持5G局域网的型号才使用这个
 */
public class DeviceConfigWifiNotSupport5GActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener {
    public TitleLayout titleLayout;
    public EditText accountInput;
    public EditText passwordInput;
    /**
     * Set to this in initView, and used as the Context for the dialog, the toasts and the
     * saved-account lookup.
     */
    public Context context;
    /**
     * Read from the FLAG_AROUT extra, and an empty string when that key is missing; only BABYCAM
     * and CHAIR change what the title bar's right button does.
     */
    public String deviceType;
    public String smallImageUrl;

    private void showWifiListDialog(List<ScanResult> scanResults) {
        DialogHelper.getInstance().createWifiListDialog(context, scanResults, accountInput.getText().toString().trim(),
                ssid -> { EventBus.getDefault().post(new SelectWifiAccountEvent(ssid)); return kotlin.Unit.INSTANCE; }).show();
    }

    /**
     * Entry point: the type goes under the FLAG_AROUT key and the image under smallImg, the same
     * keys readIntentExtras reads back.
     */
    public static void start(Context context, String type, String smallImg) {
        Bundle bundle = new Bundle();
        bundle.putString("FLAG_AROUT", type);
        bundle.putString("smallImg", smallImg);
        ActivityNavigator.startActivity(context, DeviceConfigWifiNotSupport5GActivity.class, bundle);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_config_wifi_not_support_5g;
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true).init();
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    public void initData() {
        super.initData();
        readIntentExtras();
    }

    @Override
    public void initView() {
        super.initView();

        // Pan mode shifts the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        context = this;
        //标题
        titleLayout = (TitleLayout) findViewById(R.id.tl_wifi);
        //WiFi账号
        accountInput = (EditText) findViewById(R.id.et_wifi_account);
        //WiFi密码
        passwordInput = (EditText) findViewById(R.id.et_wifi_pwd);
        //下一步
        TextView nextView = (TextView) findViewById(R.id.tv_next_step);

        ImageView listView = (ImageView) findViewById(R.id.wifi_list_iv);


        //标题栏左侧按钮的点击监听
        titleLayout.setOnLeftViewClickListener(this);
        //标题栏右侧按钮的点击监听
        titleLayout.setOnRightViewClickListener(this);

        //账号输入框的点击监听
        accountInput.setOnClickListener(this);
        //列表按钮的点击监听
        listView.setOnClickListener(this);
        //下一步按钮的点击监听
        nextView.setOnClickListener(this);

        // Next starts dimmed and unclickable; the password watcher enables it on the first
        // non-empty text.
        nextView.setAlpha(0.5f);
        nextView.setClickable(false);
        //WiFi密码输入框的文字改变监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once enabled, the button stays enabled; onClick still rejects an empty name or
                // password on its own.
                if (s.length() > 0) {
                    nextView.setClickable(true);
                    nextView.setAlpha(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String wifiName = ScreenUtils.getWifiSsid24Ghz(context);
        // An empty saved name shows the hint instead; the cursor then goes to position 0.
        if ("".equals(wifiName)) {
            accountInput.setHint(getResources().getText(R.string.doorbell_config_24Gwifi));
        } else {
            accountInput.setText(wifiName);
        }
        // Puts the cursor after the prefilled name.
        accountInput.setSelection(wifiName.length());
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_next_step) {
            // Both fields are checked after trimming, but the untrimmed texts are what get sent
            // below.
            if (TextUtils.isEmpty(accountInput.getText().toString().trim())) {
                ToastUtil.showDefault(context, getString(R.string.doorbell_WiFiAccountEmpty));
                return;
            }
            if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                ToastUtil.showDefault(context, getString(R.string.doorbell_passWordEmpty));
                return;
            }

            Router.navigateToWifiDevice(accountInput.getText().toString(), passwordInput.getText().toString(), deviceType, smallImageUrl);


        } else if (id == R.id.wifi_list_iv) {
            // Scanning needs location permission; the result arrives in onPermissionResult, which
            // scans only when permission is granted.
            PermissionHelper.requestLocation(this, this::onPermissionResult);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the shared CommonDialog instance tied to this activity as it is destroyed.
        CommonDialog.getOrCreate(this).dismissDialog();
    }

    @Override
    public void onLeftViewClick(View v) {
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View v) {
        // Only BABYCAM and CHAIR open a page through X5WebLauncher; any other type ignores the
        // tap.
        if (deviceType == null) {
            return;
        }
        switch (deviceType) {
            case "BABYCAM":
                X5WebLauncher.openBabyCamPage(context);
                break;
            case "CHAIR":
                X5WebLauncher.openChairPage(context);
                break;
        }
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectWifiAccountMessageEvent(SelectWifiAccountEvent event) {
        accountInput.setText(event.wifiAccount);
        // 将光标设置到输入WiFi账号文本框的末尾
        accountInput.setSelection(event.wifiAccount.length());
    }

    /**
     * 读取intent中数据
     */
    private void readIntentExtras() {
        if (getIntent() == null) {
            return;
        }
        if (getIntent().getExtras() == null) {
            return;
        }
        // Missing keys fall back to empty strings, not null.
        deviceType = getIntent().getExtras().getString("FLAG_AROUT", "");
        smallImageUrl = getIntent().getExtras().getString("smallImg", "");
    }

    /**
     * 扫描Wi-Fi
     */
    private void scanWifi(boolean bool) {
        // Taken from the application context so the service does not hold a reference to this
        // activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
// 开始扫描
        if (wifiManager != null) {
            // startScan only requests a scan; getScanResults returns the latest results the system
            // holds, which need not come from this request.
            wifiManager.startScan();
// 获取扫描结果
            List<ScanResult> scanResults = wifiManager.getScanResults();

// 移除5GHz的Wi-Fi热点
            for (int i = 0; i < scanResults.size(); i++) {
                if (ScreenUtils.isFiveGhz(scanResults.get(i).frequency)) {
                    scanResults.remove(i);
                    // Stepping i back after removing in place keeps the next element from being
                    // skipped. For example, with 5 GHz entries at index 0 and 1, i goes 0 to -1
                    // and back to 0, so the shifted entry is checked and removed too.
                    i--;
                }
            }

            // With no 2.4 GHz results left, the field is cleared for manual entry after the GPS
            // check (bool true); otherwise the Wi-Fi state decides between manual entry and a GPS
            // check.
            if (scanResults.size() == 0) {
                if (bool) {
                    clearAccountInput();
                } else {
                    handleWifiState(wifiManager.getWifiState());
                }
                return;
            }

// 去掉扫描到的重名的Wi-Fi热点
            scanResults = filterDuplicateSsid(scanResults);

            showWifiListDialog(scanResults);
        }
    }

    /**
     * 处理Wi-Fi状态
     *
     * @param wifiState Wi-Fi状态
     */
    private void handleWifiState(int wifiState) {
        switch (wifiState) {
            // Any state other than enabled clears the name field and opens the keyboard so the
            // user can type the network name.
            case WifiManager.WIFI_STATE_UNKNOWN:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_ENABLING:
                clearAccountInput();
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                // Wi-Fi is on but nothing usable came back; scan results can be empty while
                // location is off, so GPS is checked next.
                checkGpsAndScan();
                break;


            default:
                break;
        }
    }

    /**
     * 检测GPS并扫描Wi-Fi
     */
    private void checkGpsAndScan() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With GPS on, the scan is run again right away.
            this.scanWifi(true);
        } else {
            // Otherwise the user is asked: OK opens the location settings, and Cancel falls back
            // to manual entry.
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.Ok, (dialog, which) -> {
                        openLocationSettings();
                    })
                    .setNegativeButton(R.string.Cancel, (dialog, which) -> {
                        clearAccountInput();
                    })
                    .setTitle(R.string.doorbell_prompt)
                    .setMessage(R.string.doorbell_wifi_activity_open_gps_description)
                    .show();
        }
    }

    /**
     * 打开定位设置页
     */
    private void openLocationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            this.startActivity(intent);
        } catch (Exception e) {
            // If no activity handles the location-settings action, starting it throws, and a toast
            // is shown instead.
            ToastUtil.showDefault(this, this.getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
        }
    }

    /**
     * 清空Wi-Fi账号输入框
     */
    private void clearAccountInput() {
        accountInput.setText("");
        accountInput.setFocusableInTouchMode(true);//子view可以获得焦点的点击事件
        accountInput.requestFocus();//子view请求获得焦点
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // A forced show opens the keyboard even though focus was set by code rather than by a
            // tap.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 去掉扫描到的重名的Wi-Fi热点
     *
     * @param scanResults Wi-Fi热点
     * @return Wi-Fi热点
     */
    private List<ScanResult> filterDuplicateSsid(List<ScanResult> scanResults)
    {
        // Keyed by SSID in first-seen order, keeping the strongest signal for each name. For
        // example, HomeNet seen at -70 and then at -50 keeps the -50 result, because -50 > -70.
        Map<String, ScanResult> scanResultMap = new LinkedHashMap<>(scanResults.size());
        for (ScanResult scanResult : scanResults) {
            // Hidden or empty SSIDs are dropped, since they cannot be picked by name.
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue;
            }
            if (scanResultMap.containsKey(scanResult.SSID) && !ScreenUtils.isFiveGhz(scanResult.frequency)) {
                if (scanResult.level > Objects.requireNonNull(scanResultMap.get(scanResult.SSID)).level) {
                    scanResultMap.put(scanResult.SSID, scanResult);
                }
            } else {
                if (!ScreenUtils.isFiveGhz(scanResult.frequency)) {
                    scanResultMap.put(scanResult.SSID, scanResult);
                }
            }
        }
        // Rewrites the caller's list in place and returns that same list.
        scanResults.clear();
        scanResults.addAll(scanResultMap.values());
        return scanResults;
    }

    private void onPermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        this.scanWifi(false);
    }
}
