/*
 * Collects a Wi-Fi name and password and passes them on with the FLAG_AROUT and smallImg values
 * this screen received. onCreate sets context, reads the flag and then builds the views,
 * prefilling the name from ScreenUtils.getWifiSsid24Ghz. The list icon runs scanWifi(false). A
 * non-empty scan is reduced by dedupeScanResults and shown in a picker that writes the chosen name
 * back into accountEdit. An empty scan goes through handleWifiState and checkLocationForScan,
 * which either scans again with z=true or asks the user to turn on location, and ends in manual
 * entry through showSoftInput.
 */
package com.bridarex.babypro.activity;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.dialog.DialogHelper;
import com.bridarex.device.x5web.X5WebLauncher;

import kotlin.Unit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

/**
 * Screen for entering the Wi-Fi name and password. It hands them to Router.navigateToWifiDevice unless the
 * FLAG_AROUT extra is "SELSARIA".
 */
@Route(path = "/baby_pro/BabyProConfigWifiActivity")
public class BabyProConfigWifiActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, View.OnClickListener, TitleLayout.OnRightViewClickListener {

    /**
     * Stays null when the intent carries no extras, because readFlagFromIntent only assigns it
     * inside its check; with extras but no FLAG_AROUT key it becomes "".
     */
    public String flagAround;
    /**
     * Must be set before initViews runs, since initViews passes it to
     * ScreenUtils.getWifiSsid24Ghz; it is also used for toasts and the picker dialog.
     */
    public Context context;
    public EditText accountEdit;
    public EditText pwdEdit;

    private void readFlagFromIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            flagAround = bundle.getString("FLAG_AROUT", "");
        }
    }

    private void initViews() {
        TitleLayout tlWifi = findViewById(R.id.tl_wifi);
        accountEdit = findViewById(R.id.et_wifi_account);
        pwdEdit = findViewById(R.id.et_wifi_pwd);
        TextView tvNextStep = findViewById(R.id.tv_next_step);
        ImageView wifiListIv = findViewById(R.id.wifi_list_iv);

        tlWifi.setOnLeftViewClickListener(this);
        tlWifi.setOnRightViewClickListener(this);
        accountEdit.setOnClickListener(this);
        wifiListIv.setOnClickListener(this);
        tvNextStep.setOnClickListener(this);
        // The next-step button starts dimmed and unclickable; only the password watcher below
        // turns it on.
        tvNextStep.setAlpha(0.5f);
        tvNextStep.setClickable(false);

        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the button as soon as the password is non-empty; nothing here dims it
                // again if the text is later cleared.
                if (s.length() > 0) {
                    tvNextStep.setClickable(true);
                    tvNextStep.setAlpha(1f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String wifiName = ScreenUtils.getWifiSsid24Ghz(context);
        // An empty result leaves the field blank with a hint asking for a 2.4 GHz network;
        // otherwise the detected name is filled in.
        if ("".equals(wifiName)) {
            accountEdit.setHint(getResources().getText(R.string.doorbell_config_24Gwifi));
        } else {
            accountEdit.setText(wifiName);
        }
        // Puts the cursor after the text, which is position 0 when the name was empty.
        accountEdit.setSelection(wifiName.length());
    }

    public final void onGpsConfirm(DialogInterface it, int i) {
        openLocationSettings();
    }

    private void openLocationSettings() {
        // The catch covers devices where no screen handles the location-settings intent; a toast
        // explains it instead.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showBottom2(this, getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
        }
    }

    /**
     * Declining to open location settings falls back to typing the name by hand.
     */
    private void onGpsCancel(DialogInterface it, int i) {
        showSoftInput();
    }

    private void checkLocationForScan() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off, so the user gets the dialog.
        boolean gpsEnabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled) {
            // Passing true makes a still-empty scan go straight to manual entry, which ends the
            // chain scanWifi(false) -> handleWifiState -> checkLocationForScan -> scanWifi(true).
            scanWifi(true);
            return;
        }

        new AlertDialog.Builder(this).setPositiveButton(R.string.Ok, (di, i) -> onGpsConfirm(di, i)).setNegativeButton(R.string.Cancel, (di, i) -> onGpsCancel(di, i)).setTitle(R.string.doorbell_prompt).setMessage(R.string.doorbell_wifi_activity_open_gps_description).show();
    }

    /**
     * z is true only when called from the location check, and it decides what an empty scan result
     * leads to.
     */
    private void scanWifi(boolean z) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            wifiManager.startScan();
            // Results are read right after startScan without waiting for it to finish, so they are
            // whatever the system already holds.
            List<ScanResult> wifiList = wifiManager.getScanResults();

            if (wifiList.size() == 0) {
                if (z) {
                    showSoftInput();
                } else {
                    handleWifiState(wifiManager.getWifiState());
                }
            } else {
                // The list is filtered in place and the same object is returned.
                List<ScanResult> needRemoveList = dedupeScanResults(wifiList);
                showWifiListDialog(needRemoveList);
            }
        }
    }

    // Keeps one entry per SSID, the strongest one, and skips the frequencies ScreenUtils.isFiveGhz matches
    private List<ScanResult> dedupeScanResults(List<ScanResult> wifiList) {
        // LinkedHashMap keeps SSIDs in the order they were first seen.
        LinkedHashMap<String, ScanResult> map = new LinkedHashMap<>(wifiList.size());
        for (ScanResult result : wifiList) {
            if (TextUtils.isEmpty(result.SSID)) continue;
            // Example: "Home" at level -70 and then "Home" at -60, both on frequencies isFiveGhz
            // rejects, leave one entry at -60. An entry isFiveGhz accepts is never added or
            // compared.
            if (map.containsKey(result.SSID) && !ScreenUtils.isFiveGhz(result.frequency)) {
                ScanResult prev = map.get(result.SSID);
                Objects.requireNonNull(prev);
                if (result.level > prev.level) {
                    map.put(result.SSID, result);
                }
            } else if (!ScreenUtils.isFiveGhz(result.frequency)) {
                map.put(result.SSID, result);
            }
        }
        // The caller's scan list is overwritten with the deduplicated values.
        wifiList.clear();
        wifiList.addAll(map.values());
        return wifiList;
    }

    // No scan results: with Wi-Fi enabled the location check is retried, otherwise the name is typed by hand
    private void handleWifiState(int wifiState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                showSoftInput();
                break;
            // When Wi-Fi is enabled, the location check runs again, and a second empty scan there
            // ends in manual entry.
            case WifiManager.WIFI_STATE_ENABLED:
                checkLocationForScan();
        }
    }

    /**
     * Clears the name, focuses the field and forces the soft keyboard open so the user can type an
     * SSID.
     */
    private void showSoftInput() {
        accountEdit.setText("");
        accountEdit.setFocusableInTouchMode(true);
        accountEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the focused field visible when showSoftInput opens the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro_activity_wifi);
        // context is assigned before initViews because that method uses it.
        context = this;
        readFlagFromIntent();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through onBackPressed so the result is set on every back exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK with an empty intent, whether the user left with the back key or the
        // title-bar left button.
        setResult(RESULT_OK, new Intent());
        ActivityNavigator.finishActivity(this);
        super.onBackPressed();
    }

    @Override
    public void onLeftViewClick(View view) {
        onBackPressed();
    }

    @Override
    public void onRightViewClick(View view) {
        X5WebLauncher.openGuidePage(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_next_step) {
            // Both checks trim the text, so input made only of spaces is rejected.
            if (TextUtils.isEmpty(accountEdit.getText().toString().trim())) {
                ToastUtil.showBottom2(context, getString(R.string.doorbell_WiFiAccountEmpty));
                return;
            }

            if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                ToastUtil.showBottom2(context, getString(R.string.doorbell_passWordEmpty));
                return;
            }

            // The password is passed untrimmed, so leading and trailing spaces are kept. The name
            // at the navigate call is also untrimmed.
            String pwd = pwdEdit.getText().toString();
            pwdEdit.setText(pwd);
            // Read from the intent on each tap and may be null when the extra is absent.
            String smallImg = getIntent().getStringExtra("smallImg");
            // A null flagAround also reaches startConfig. Only "SELSARIA" stops here after
            // validation.
            if (!"SELSARIA".equals(flagAround)) {
                Router.navigateToWifiDevice(accountEdit.getText().toString(), pwd, flagAround, smallImg);
            }
        } else if (id == R.id.wifi_list_iv) {
            scanWifi(false);
        }
    }

    /**
     * The picker receives the deduplicated list and the current trimmed name. Its callback sets
     * the chosen name and moves the cursor to the end.
     */
    private void showWifiListDialog(List<ScanResult> scanResultList) {
        DialogHelper.getInstance().createWifiListDialog(context, scanResultList, accountEdit.getText().toString().trim(), new Function1<String, Unit>() {
            @Override
            public Unit invoke(String wifiName) {
                getAccountEdit(BabyProConfigWifiActivity.this).setText(wifiName);
                getAccountEdit(BabyProConfigWifiActivity.this).setSelection(wifiName.length());
                return Unit.INSTANCE;
            }
        }).show();
    }

    /**
     * Static accessor that the anonymous Function1 uses to reach accountEdit.
     */
    public static EditText getAccountEdit(BabyProConfigWifiActivity babyProConfigWifiActivity) {
        return babyProConfigWifiActivity.accountEdit;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, the cursor moves to the end of any existing password.
        if (pwdEdit != null && !TextUtils.isEmpty(pwdEdit.getText().toString())) {
            pwdEdit.setSelection(pwdEdit.getText().length());
        }
    }

}
