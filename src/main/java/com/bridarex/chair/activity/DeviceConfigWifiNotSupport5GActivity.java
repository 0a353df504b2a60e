/*
 * Collects a 2.4 GHz Wi-Fi name and password and hands them, with the flag and image passed in at
 * launch, to the Wi-Fi device setup route. The account field is prefilled from the current 2.4 GHz
 * SSID, and the next button becomes clickable once the password field first gets text. Tapping the
 * list icon requests location permission and then scans. 5 GHz entries are removed, and the
 * remaining networks are shown in a picker whose choice fills the account field. If none remain, a
 * chain of Wi-Fi state and GPS checks decides between scanning again and manual input with the
 * keyboard shown.
 */
package com.bridarex.chair.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import com.bridarex.chair.R;
import com.bridarex.device.dialog.DialogHelper;
import com.bridarex.device.x5web.X5WebLauncher;

import app.permission.PermissionHelper;

import kotlin.Unit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigWifiNotSupport5GActivity extends BaseActivity2 implements TitleLayout.OnLeftViewClickListener, TitleLayout.OnRightViewClickListener {

    public TitleLayout titleLayout;
    public EditText accountInput;
    public EditText passwordInput;
    public Context context;
    /**
     * Read from the "FLAG_AROUT" extra; onRightViewClick opens the guide page only for "CHAIR" and
     * "BABYCAM".
     */
    public String flag;
    public String smallImg;

    /**
     * The dialog gets the current trimmed account text, and the name the user picks comes back
     * through setAccountText.
     */
    private void showScanResults(final List<ScanResult> scanResultsToDisplay) {
        DialogHelper.getInstance().createWifiListDialog(context, scanResultsToDisplay, accountInput.getText().toString().trim(),
                (text) -> setAccountText(text))
                .show();
    }

    /**
     * The extra keys written here must match the ones readIntentExtras reads back, or flag and
     * smallImg come out empty.
     */
    public static void start(Context context, String flag, String smallImg) {
        Bundle bundle = new Bundle();
        bundle.putString("FLAG_AROUT", flag);
        bundle.putString("smallImg", smallImg);
        ActivityNavigator.startActivity(context, DeviceConfigWifiNotSupport5GActivity.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_config_wifi_not_support_5g;
    }

    @Override
    public void initData() {
        super.initData();
        readIntentExtras();
    }

    @Override
    public void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init();
    }

    @Override
    public void initView() {
        super.initView();
        // Pan mode moves the window instead of resizing it, so the focused field stays visible
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        context = this;
        titleLayout = (TitleLayout) findViewById(R.id.tl_wifi);
        accountInput = (EditText) findViewById(R.id.et_wifi_account);
        passwordInput = (EditText) findViewById(R.id.et_wifi_pwd);
        TextView nextButton = (TextView) findViewById(R.id.tv_next_step);
        ImageView wifiListView = (ImageView) findViewById(R.id.wifi_list_iv);
        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        accountInput.setOnClickListener(this);
        wifiListView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The button starts dimmed and unclickable. Deleting the password later does not dim it
        // again, so onClick still checks both fields.
        nextButton.setAlpha(0.5f);
        nextButton.setClickable(false);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    //按钮可点击
                    nextButton.setClickable(true);
                    nextButton.setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // An empty SSID shows the 2.4 GHz hint instead of filling the field.
        String mystrwifi = ScreenUtils.getWifiSsid24Ghz(this);

        if (("").equals(mystrwifi)) {
            accountInput.setHint(getResources().getText(R.string.doorbell_config_24Gwifi));
        } else {
            accountInput.setText(mystrwifi);
        }
        // Moves the cursor to the end of the prefilled name; for "Home" it lands after the fourth
        // character, and for an empty name at 0.
        accountInput.setSelection(mystrwifi.length());
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.tv_next_step) {
            // Emptiness is tested on trimmed text, but the untrimmed values are passed on. A
            // password of only spaces is rejected, while spaces around a real one are kept.
            if (TextUtils.isEmpty(accountInput.getText().toString().trim())) {
                ToastUtil.showBottom2(context, getString(R.string.doorbell_WiFiAccountEmpty));
                return;
            } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                ToastUtil.showBottom2(context, getString(R.string.doorbell_passWordEmpty));
                return;
            } else {
                Router.navigateToWifiDevice(accountInput.getText().toString(), passwordInput.getText().toString(), flag, smallImg);
            }
        } else if (i == R.id.wifi_list_iv) {
            // A granted permission leads to scanWifi(false), so the Wi-Fi state check may still
            // run if the scan finds nothing.
            PermissionHelper.requestLocation(this, this::onPermissionResult);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog held for this activity so it does not outlive the window.
        CommonDialog.getOrCreate(this).dismissDialog();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View view) {
        // flag is null only when the activity started without extras; any value other than the two
        // listed does nothing.
        if (flag == null) {
            return;
        }
        switch (flag) {
            case "CHAIR":
                X5WebLauncher.openGuidePage(context);
                break;
            case "BABYCAM":
                X5WebLauncher.openGuidePage(context);
                break;
        }
    }

    //检查GPS是否打开
    public final void checkGpsAndScan() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With GPS on, the scan runs with bGpsOpened true, which ends in manual input if nothing
        // is found. Otherwise the dialog's OK opens location settings and Cancel falls back to
        // manual input.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            //GPS 打开
            scanWifi(true);

        } else {
            new AlertDialog.Builder(this).setPositiveButton(R.string.Ok, (dialog, which) -> onOpenGpsConfirmed(dialog, which)).setNegativeButton(R.string.Cancel, (dialog, which) -> onOpenGpsCancelled(dialog, which)).setTitle(R.string.doorbell_prompt).setMessage(R.string.doorbell_wifi_activity_open_gps_description).show();
        }
    }

    public final void onOpenGpsConfirmed(DialogInterface dialog, int which) {
        openLocationSettings();
    }

    public final void onOpenGpsCancelled(DialogInterface dialog, int which) {
        showSoftKeyboard();
    }

    public final void openLocationSettings() {
        // If no activity handles the settings intent, startActivity throws and a toast explains
        // that GPS could not be opened.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showBottom2(this, getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
        }
    }

    /**
     * Clears the account, focuses it and raises the keyboard so the user types the network name by
     * hand.
     */
    private void showSoftKeyboard() {
        /*重置 wifi 账号*/
        accountInput.setText("");
        accountInput.setFocusableInTouchMode(true);
        accountInput.requestFocus();
        InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        if (manager != null) {
            manager.toggleSoftInput(2, 2);
        }
    }

    /**
     * A denied permission does nothing, leaving the account field as it is.
     */
    public final void onPermissionResult(boolean result) {
        if (result) {
            scanWifi(false);
        }
    }

    public final void scanWifi(boolean bGpsOpened) {
        Context context = this;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // startScan only requests a scan, so getScanResults may still return results from an
            // earlier one.
            wifiManager.startScan(); //主动扫描wifi
            List<ScanResult> mWiFiList = wifiManager.getScanResults();
            // Stepping i back after a removal re-checks the entry that shifted into slot i. For 5
            // GHz A, 5 GHz B, 2.4 GHz C, A goes at i=0, B then sits at 0 and goes too, and C
            // stays.
            for (int i = 0; i < mWiFiList.size(); i++) {
                ScanResult entry = mWiFiList.get(i);
                if (ScreenUtils.isFiveGhz(entry.frequency)) {
                    mWiFiList.remove(i);
                    i--;
                }
            }
            // An empty list here means no 2.4 GHz network was found, so instead of showing an empty
            // picker the Wi-Fi state decides what happens next; after the GPS check, whose scan
            // this is, it falls back to manual input so the chain does not repeat.
            if (mWiFiList.size() == 0) {
                if (bGpsOpened) {
                    showSoftKeyboard();
                } else {
                    handleWifiState(wifiManager.getWifiState());
                }
            } else {
                // Empty SSIDs and duplicate names are dropped before the picker opens.
                final List<ScanResult> scanResultsToDisplay = filterScanResults(mWiFiList);
                showScanResults(scanResultsToDisplay);
            }
        }

    }

    /**
     * Every state except enabled falls back to manual input. Enabled goes to the GPS check, whose
     * own scan uses bGpsOpened true and so cannot loop back here. Any other value does nothing.
     */
    public final void handleWifiState(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED: {
                // 如果wifi空闲状态，弹出输入键盘
                showSoftKeyboard();
                break;
            }
            case WifiManager.WIFI_STATE_UNKNOWN: {
                showSoftKeyboard();
                break;
            }
            case WifiManager.WIFI_STATE_ENABLING: {
                showSoftKeyboard();
                break;
            }
            case WifiManager.WIFI_STATE_ENABLED: {
                checkGpsAndScan();
                break;
            }
        }
    }

    /**
     * Keeps one non-5 GHz entry per non-empty SSID, the one with the highest level, in first-seen
     * order. Replacing a LinkedHashMap value keeps its original position. Example: "Home" at -70
     * then "Home" at -50 leaves the -50 entry in the first slot. The input list is cleared,
     * refilled and returned, not copied.
     */
    public final List<ScanResult> filterScanResults(List<ScanResult> scanResults) {
        Map<String, ScanResult> filteredResults = new LinkedHashMap<>(scanResults.size());
        for (final ScanResult scanResult : scanResults) {
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue;
            }
            if (filteredResults.containsKey(scanResult.SSID) && !ScreenUtils.isFiveGhz(scanResult.frequency)) {
                int level = scanResult.level;
                if (level > filteredResults.get(scanResult.SSID).level) {
                    filteredResults.put(scanResult.SSID, scanResult);
                }
            } else if (!ScreenUtils.isFiveGhz(scanResult.frequency)) {
                filteredResults.put(scanResult.SSID, scanResult);
            }
        }
        scanResults.clear();
        scanResults.addAll(filteredResults.values());
        return scanResults;
    }

    /**
     * Returns Unit so the method can serve as the dialog's Kotlin callback; the cursor is placed
     * after the chosen name.
     */
    public final Unit setAccountText(String text) {
        accountInput.setText(text);
        accountInput.setSelection(text.length());
        return Unit.INSTANCE;
    }

    private void readIntentExtras() {
        // Missing keys default to an empty string; with no extras at all both fields stay null,
        // which onRightViewClick guards against.
        if (getIntent() != null && getIntent().getExtras() != null) {
            flag = getIntent().getExtras().getString("FLAG_AROUT", "");
            smallImg = getIntent().getExtras().getString("smallImg", "");
        }
    }
}
