package com.bridarex.device.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.blankj.utilcode.util.LogUtils;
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

import transformation.PasswordMaskMethod;

/**
 * 5G,选择 Wi-Fi account
 */

public class DeviceConfigWifiSupport5GActivity extends BaseActivity2 implements
        TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener {

    public EditText accountInput;
    public EditText pwdInput;
    public TextView nextStepView;
    public AppCompatActivity currentActivity;
    public String deviceFlag;
    public String smallImage;
    public CheckBox pwdSeeCheckBox;

    /**
     * Both extras default to an empty string when their key is absent, but the fields stay null
     * when the intent carries no extras bundle at all; the values are only forwarded to
     * Router.navigateToWifiDevice and used to pick a guide page.
     */
    private void readIntentExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            deviceFlag = getIntent().getExtras().getString("FLAG_AROUT", "");
            smallImage = getIntent().getExtras().getString("smallImg", "");
        }
    }

    /**
     * Looks the SSID up fresh on each call, so callers that call it twice may in principle see two
     * different values if the connection changes in between.
     */
    private String getCurrentSsid() {
        return ScreenUtils.getWifiSsid(currentActivity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_config_wifi_support_5g;
    }

    @Override
    public void initData() {
        readIntentExtras();
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_F7)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .init();
    }

    @Override
    public void initView() {
        super.initView();
        // ADJUST_PAN shifts the window up when the keyboard opens rather than resizing the layout,
        // which keeps the input fields and next-step button in place.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Stored so the rest of the class can pass this activity as a context from inside
        // listeners and lambdas.
        currentActivity = this;
        TitleLayout tl_wifi = findViewById(R.id.tl_wifi);
        accountInput = findViewById(R.id.et_wifi_account);
        pwdInput = findViewById(R.id.et_wifi_pwd);
        nextStepView = findViewById(R.id.tv_next_step);
        ImageView wifi_list_iv = findViewById(R.id.wifi_list_iv);
        pwdSeeCheckBox = findViewById(R.id.pwd_see_cb);
        pwdInput.setTransformationMethod(new PasswordMaskMethod());
        pwdSeeCheckBox.setOnClickListener(this);
        tl_wifi.setOnLeftViewClickListener(this);
        tl_wifi.setOnRightViewClickListener(this);
        wifi_list_iv.setOnClickListener(this);
        nextStepView.setOnClickListener(this);
        // The next-step button starts dimmed and unclickable; only the two text watchers below
        // make it active.
        nextStepView.setAlpha(0.5f);
        nextStepView.setClickable(false);
        // The account is prefilled with the connected SSID before the watchers are attached, so
        // this prefill never triggers them.
        accountInput.setText(getCurrentSsid());
        accountInput.setSelection(getCurrentSsid().length());
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String pwdStr = pwdInput.getText().toString().trim();

                // The button activates only when this change inserted characters (count > 0) and
                // both fields are non-empty; deleting text never changes its state here.
                if (!TextUtils.isEmpty(pwdStr) && !s.toString().isEmpty() && count > 0) {
                    nextStepView.setAlpha(1f);
                    nextStepView.setClickable(true);
                }
            }
        });
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String accountStr = accountInput.getText().toString().trim();
                // Mirrors the account watcher: password text was just inserted and the trimmed
                // account is non-empty, e.g. account "Home" plus typing "a" enables the button.
                if (!TextUtils.isEmpty(accountStr) && !s.toString().isEmpty() && count > 0) {
                    nextStepView.setAlpha(1f);
                    nextStepView.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.finishActivity(DeviceConfigWifiSupport5GActivity.this);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_next_step) {
            // Both fields are checked after trimming, so a password of only spaces shows the
            // empty-password toast.
            if (TextUtils.isEmpty(accountInput.getText().toString().trim())) {
                ToastUtil.show(currentActivity,
                        getString(R.string.doorbell_WiFiAccountEmpty));
                return;
            } else if (TextUtils.isEmpty(pwdInput.getText().toString().trim())) {
                ToastUtil.show(currentActivity,
                        getString(R.string.doorbell_passWordEmpty));
                return;
            } else {
                // The untrimmed password and account are forwarded, so leading or trailing spaces
                // reach the connect screen unchanged.
                String password = this.pwdInput.getText().toString();
                Router.navigateToWifiDevice(this.accountInput.getText().toString(),
                        password, deviceFlag, smallImage);
            }
        } else if (i == R.id.wifi_list_iv) {
            // The Wi-Fi list flow starts here: location permission, then fillCurrentSsid, then a
            // scan; if permission is denied nothing further happens.
            PermissionHelper.requestLocation(DeviceConfigWifiSupport5GActivity.this, granted -> fillCurrentSsid(granted));

        } else if (i == R.id.pwd_see_cb) {
            if (pwdSeeCheckBox.isChecked()) {
                //明文显示
                pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                pwdInput.setTransformationMethod(new PasswordMaskMethod());
            }
            //指针移动到合适位置
            pwdInput.setSelection(pwdInput.getText().toString().trim().length());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // CommonDialog is obtained through getInstance, and it is dismissed here so it does not
        // outlive this activity.
        CommonDialog.getOrCreate(this).dismissDialog();
    }

    @Override
    public void onLeftViewClick(View v) {
        this.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onManualInputWifiAccountMessageEvent() {
        // Clears the account field and focuses it for typing by hand.
        clearAccountInput();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves the cursor to the end of any password already entered when the screen returns to
        // the foreground.
        if (pwdInput != null && !TextUtils.isEmpty(pwdInput.getText().toString())) {
            pwdInput.setSelection(pwdInput.getText().length());
        }
    }

    @Override
    public void onRightViewClick(View v) {
        // Only the "CHAIR" and "BABYCAM" flags open a guide; any other flag makes the right title
        // button do nothing.
        if (deviceFlag == null) {
            return;
        }
        switch (deviceFlag) {
            case "CHAIR":
                X5WebLauncher.openChairPage(currentActivity);
                break;


            case "BABYCAM":
                X5WebLauncher.openBabyCamPage(currentActivity);
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectWifiAccountMessageEvent(SelectWifiAccountEvent messageEvent) {
        // Puts the SSID carried by the event into the account field and moves the cursor to its
        // end.
        accountInput.setText(messageEvent.wifiAccount);
        accountInput.setSelection(messageEvent.wifiAccount.length());

    }

    private void handleWifiState(int state) {
        // Every state except WIFI_STATE_ENABLED clears the field for manual entry, since no scan
        // list can be offered; enabled Wi-Fi proceeds to the GPS check.
        switch (state) {
            case WifiManager.WIFI_STATE_UNKNOWN:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
                clearAccountInput();
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                clearAccountInput();
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                checkGpsAndScan();
                break;
        }
    }

    private void openLocationSettings() {
        try {
            // If no activity can handle this settings intent, startActivity throws and the catch
            // below shows a toast and logs the error.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show(this, getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
            LogUtils.e("e=" + e);
        }
    }

    private void onGpsDialogPositive(DialogInterface dialog, int which) {
        openLocationSettings();
    }

    private void onGpsDialogNegative(DialogInterface dialog, int which) {
        // Cancelling the GPS prompt clears the field so the user can type the network name by
        // hand.
        clearAccountInput();
    }

    private void fillCurrentSsid(boolean granted) {
        if (!granted) {
            return;
        }
        // Refills the account with the connected SSID, then scans without the manual fallback so
        // that an empty result goes through handleWifiState.
        accountInput.setText(getCurrentSsid());
        accountInput.setSelection(getCurrentSsid().length());
        scanWifi(false);
    }

    private void showWifiList(List<ScanResult> scanResults) {
        // The current account text is passed along with the list.
        DialogHelper.getInstance().createWifiListDialog(currentActivity, scanResults, accountInput.getText().toString(),
                ssid -> { EventBus.getDefault().post(new SelectWifiAccountEvent(ssid)); return kotlin.Unit.INSTANCE; }).show();
    }

    private void checkGpsAndScan() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A scan is only retried when the GPS provider is enabled; a null LocationManager is
        // handled like disabled GPS and shows the prompt.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifi(true);
        } else {
            new AlertDialog.Builder(this).setPositiveButton(R.string.Ok, this::onGpsDialogPositive
            ).setNegativeButton(R.string.Cancel, this::onGpsDialogNegative
            ).setTitle(R.string.doorbell_prompt)
                    .setMessage(R.string.doorbell_wifi_activity_open_gps_description)
                    .show();
        }
    }

    /**
     * The shared fallback for manual input: empty the field, make it focusable in touch mode and
     * request focus before the soft-input call.
     */
    private void clearAccountInput() {
        accountInput.setText("");
        accountInput.setFocusableInTouchMode(true);
        accountInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(2, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Keeps one entry per non-empty SSID, the one with the strongest level, in the order each SSID
     * was first seen; e.g. A(-70), B(-60), A(-50) gives A(-50), B(-60).
     */
    private List<ScanResult> filterDuplicateSsids(List<ScanResult> list) {
        Map<String, ScanResult> scanResultMap = new LinkedHashMap<>(list.size());
        for (ScanResult scanResult : list) {
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue;
            }
            if (scanResultMap.containsKey(scanResult.SSID)) {
                int newLevel = scanResult.level;
                Objects.requireNonNull(scanResultMap.get(scanResult.SSID));
                // A higher level wins; on equal levels the earlier entry is kept, and replacing a
                // value in the LinkedHashMap does not change its position.
                if (newLevel > scanResultMap.get(scanResult.SSID).level) {
                    scanResultMap.put(scanResult.SSID, scanResult);
                }
            } else {
                scanResultMap.put(scanResult.SSID, scanResult);
            }
        }
        // The caller's list is modified in place and returned, so the original scan list is
        // replaced by the filtered one.
        list.clear();
        list.addAll(scanResultMap.values());
        return list;
    }

    /**
     * showManualChoice selects the fallback when no results come back: true clears the field,
     * false checks the Wi-Fi state, which can lead to a second call with true.
     */
    private void scanWifi(boolean showManualChoice) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.startScan();
            // getScanResults returns the results the system currently holds; it does not wait for
            // the scan requested just above.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults.size() == 0) {
                if (showManualChoice) {
                    clearAccountInput();
                } else {
                    // Only the false path reaches here, and handleWifiState can call
                    // scanWifi(true) at most once, whose empty result ends in clearAccountInput,
                    // so the chain does not repeat.
                    handleWifiState(wifiManager.getWifiState());
                }
            } else {
                List<ScanResult> distinctList = filterDuplicateSsids(scanResults);
                showWifiList(distinctList);
            }
        }
    }
}
