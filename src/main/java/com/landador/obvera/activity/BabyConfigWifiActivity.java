/*
 * Collects the Wi-Fi name and password a device should join and passes them on to the next step of
 * network setup. The entry flag read from the launching intent steers the screen: BABYPRO hides
 * the 2.4 GHz tips, BABYCAM, SCREEN, WEIGHT and HEIGHT drop 5 GHz networks, and SELSARIA keeps the
 * next step from navigating. Tapping the list icon runs location permission, then a scan, then
 * either a deduplicated network picker or a fallback chain through the Wi-Fi state and a GPS
 * check. The name field, filled at start or from the picker, is the state these paths share.
 */
package com.landador.obvera.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.dialog.DialogHelper;
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import app.permission.PermissionHelper;

import java.util.LinkedHashMap;
import java.util.List;

@Route(path = "/baby/BabyConfigWifiActivity")
public class BabyConfigWifiActivity extends BaseActivity
	implements TitleLayout.OnLeftViewClickListener, View.OnClickListener, TitleLayout.OnRightViewClickListener {
	
	/**
	 * Network name field, prefilled with the current 2.4 GHz SSID, replaced by picker choices and
	 * cleared by resetAccountInput.
	 */
	public EditText accountEdit;
	public EditText pwdEdit;
	public Context context;
	/**
	 * Value of the FLAG_AROUT extra: empty when the extra is absent but extras exist, null when
	 * the intent has no extras, and every flag comparison below matches nothing for null.
	 */
	public String entryFlag;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans the window so the focused field stays above the keyboard instead of resizing the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().getDecorView().setSystemUiVisibility(
				//将状态栏字体，状态栏icon，底部软键盘字体及icon设置为lightMode(字体颜色为黑色) 表示View为黑色
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7,null));
				setContentView(R.layout.baby_activity_wifi);
				context = this;
				//获取上个页面所传的flag参数
				readEntryFlag();
				// Runs after readEntryFlag because it reads entryFlag to choose which tips to hide
				// and whether to show the 2.4 GHz hint.
				initViews();
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_OK with an empty intent, so the caller learns the screen ended but gets
		// no data.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		ActivityNavigator.finishActivity(this);
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the hardware back key through onBackPressed and consumes it, so the same
		// result-and-finish path runs either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	// 获取上个页面所传的flag参数
	private void readEntryFlag(){
		if (getIntent()!= null && getIntent().getExtras()!= null){
			entryFlag = getIntent().getExtras().getString("FLAG_AROUT","");}
	}

	private void initViews() {

		TitleLayout tlWifi = findViewById(R.id.tl_wifi);
		accountEdit = findViewById(R.id.et_wifi_account);
		pwdEdit = findViewById(R.id.et_wifi_pwd);
		final TextView nextStepTv = findViewById(R.id.tv_next_step);
		ImageView wifiListIv = findViewById(R.id.wifi_list_iv);
		TextView wifiPromptTv = findViewById(R.id.tv_wifi_prompt);
		TextView wifiConfigTipsTv = findViewById(R.id.wifi_config_tips_tv);
		ImageView wifiConfigTipsIv = findViewById(R.id.wifi_config_tips_Iv);
		LinearLayout wifiSignalFrequency24G = findViewById(R.id.wifiSignalFrequency);

		// BABYPRO hides the 2.4 GHz tip text, its icon and the frequency notice; every other flag
		// keeps them.
		if("BABYPRO".equals(entryFlag)){
			wifiConfigTipsTv.setVisibility(View.GONE);
			wifiConfigTipsIv.setVisibility(View.GONE);
			wifiSignalFrequency24G.setVisibility(View.GONE);
		}

		tlWifi.setOnLeftViewClickListener(this);
		tlWifi.setOnRightViewClickListener(this);
		accountEdit.setOnClickListener(this);
		wifiListIv.setOnClickListener(this);
		nextStepTv.setOnClickListener(this);
		// Next step starts dimmed and unclickable; the password watcher below enables it once the
		// field holds at least one character.
		nextStepTv.setAlpha(0.5f);
		nextStepTv.setClickable(false);

		pwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// This watcher only ever enables the button, so onClick still checks both fields
				// for emptiness.
				if (charSequence.length() > 0) {
					nextStepTv.setClickable(true);
					nextStepTv.setAlpha(1.0f);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		//获取wifi帐号，并设置帐号及光标在最后
		String wifiCode = ScreenUtils.getWifiSsid24Ghz(context);
		// An empty SSID shows the 2.4 GHz hint only for BABYCAM; other flags just set the empty
		// string.
		if ("".equals(wifiCode) && "BABYCAM".equals(entryFlag)) {
			accountEdit.setHint(getResources().getText(R.string.doorbell_config_24Gwifi));
		} else{
			accountEdit.setText(wifiCode);}
		int length = wifiCode.length();
		// Puts the cursor at the end of the prefilled name, e.g. position 6 for a six-character
		// SSID, or 0 when it is empty.
		accountEdit.setSelection(length);

	}

	@Override
	public void onLeftViewClick(View leftView) {
		//返回
		onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		//点击下一步
		if (id == R.id.tv_next_step) {
			// Both checks trim, so a name or password made only of spaces is rejected, but the
			// values sent on are the untrimmed text.
			if (TextUtils.isEmpty(accountEdit.getText().toString().trim())) {
				ToastUtil.showBottom2(context, getString(R.string.doorbell_WiFiAccountEmpty));
				return;
			}
			if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
				ToastUtil.showBottom2(context, getString(R.string.doorbell_passWordEmpty));
				return;
			}

			//输入Wi-Fi 名称和密码，配网。
			final String password = pwdEdit.getText().toString();
			pwdEdit.setText(password);
			// Device image path passed through from the extra the previous screen set; null when
			// that extra is absent.
			String wifiPhotoPath = getIntent().getStringExtra("smallImg");
			// With SELSARIA this button validates the input but starts no connection.
			if(!"SELSARIA".equals(entryFlag)){
				Router.navigateToWifiDevice(accountEdit.getText().toString(),password,entryFlag,wifiPhotoPath);}

		} else if (id == R.id.wifi_list_iv) {
			//点击wifi列表
			PermissionHelper.requestLocation(this,
					granted -> onLocationPermissionResult(granted));

		}
	}

	@Override
	public void onRightViewClick(View rightView) {
		X5WebLauncher.openHelpPage(context);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen resumes, moves the password cursor to its end when the field is not
		// empty.
		if (pwdEdit != null && !TextUtils.isEmpty(pwdEdit.getText().toString())) {
			pwdEdit.setSelection(pwdEdit.getText().length());
		}

	}

	/**
	 * Used when no network list can be shown: clears the name, focuses it and toggles the soft
	 * keyboard so the name can be typed by hand.
	 */
	private void resetAccountInput() {
		accountEdit.setText("");
		accountEdit.setFocusableInTouchMode(true);
		accountEdit.requestFocus();
		InputMethodManager imm =
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	private void ensureGpsEnabled() {
		LocationManager locationManager =
				(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, rescans with resetAccountOnEmptyResult true, so an empty result ends in
		// resetAccountInput instead of reaching this check again; otherwise asks the user to turn
		// location on.
		if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			scanWifi(true);
			return;
		}
		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.Ok, (dialog, which) -> onGpsDialogOk(dialog, which))
				.setNegativeButton(R.string.Cancel, (dialog, which) -> onGpsDialogCancel(dialog, which))
				.setTitle(R.string.doorbell_prompt)
				.setMessage(R.string.doorbell_wifi_activity_open_gps_description)
				.show();
	}

	private void onGpsDialogOk(DialogInterface dialog, int which) {
		openLocationSettings();
	}

	private void onGpsDialogCancel(DialogInterface dialog, int which) {
		resetAccountInput();
	}

	private void openLocationSettings() {
		try {
			// A device without this settings screen throws here, which is caught and shown as a
			// toast.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (Exception e) {
			ToastUtil.showBottom2(this,
					getString(R.string.doorbell_wifi_activity_can_not_open_gps_description));
		}
	}

	private void onLocationPermissionResult(boolean granted) {
		// A denied permission ends the flow silently, with no scan and no message.
		if (!granted) {
			return;
		}
		scanWifi(false);
	}

	/**
	 * A true flag means GPS was already confirmed on, which cuts the scanWifi, handleWifiState,
	 * ensureGpsEnabled cycle after one pass.
	 */
	private void scanWifi(boolean resetAccountOnEmptyResult) {
		WifiManager wifiManager = (WifiManager)getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return;
		}
		// getScanResults returns the latest results the system holds, which need not come from the
		// scan just requested.
		wifiManager.startScan();
		List<ScanResult> scanResults = wifiManager.getScanResults();
		// For the four 2.4 GHz-only flags, 5 GHz entries are removed in place; i-- rechecks the
		// index the next entry shifted into, e.g. removing index 2 of 5 moves the old index 3 to
		// 2.
		for (int i = 0; i < scanResults.size(); i++){
			if (ScreenUtils.isFiveGhz(scanResults.get(i).frequency)
					&& ("BABYCAM".equals(entryFlag) || "SCREEN".equals(entryFlag) || "WEIGHT".equals(entryFlag) || "HEIGHT".equals(entryFlag))){
				scanResults.remove(i);
				i--;
			}
		}
				if (scanResults.size() == 0){
			// GPS 已确认开启时不再重复检查，避免无限递归
			if (resetAccountOnEmptyResult) {
				resetAccountInput();
			} else {
		    handleWifiState(wifiManager.getWifiState());
			}
		} else{
			List<ScanResult> filteredResults = filterScanResults(scanResults);
			showWifiPicker(filteredResults);
			}

	}

	/**
	 * Explains an empty scan: Wi-Fi not fully on falls back to manual entry, while Wi-Fi on points
	 * to location being off, so the GPS check runs; other values do nothing.
	 */
	private void handleWifiState(int wifiNetworkState) {
		switch (wifiNetworkState) {
			case WifiManager.WIFI_STATE_DISABLED:
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_ENABLING:
			case WifiManager.WIFI_STATE_UNKNOWN:
				resetAccountInput();
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				ensureGpsEnabled();
				break;
			default:
				break;
		}
	}

	/**
	 * Deduplicates by SSID and keeps the strongest signal, in first-seen order, since
	 * LinkedHashMap keeps a key's place when its value is replaced. Example: A at -70 dBm, then B,
	 * then A at -50 dBm gives A (-50), B. Entries with an empty SSID are skipped.
	 */
	private List<ScanResult> filterScanResults(List<ScanResult> scanResults) {
		LinkedHashMap<String, ScanResult> recordMap = new LinkedHashMap<>(scanResults.size());
		for (ScanResult scanResult : scanResults) {
			if (TextUtils.isEmpty(scanResult.SSID)) {continue;}
			if ("BABYCAM".equals(entryFlag) || "SCREEN".equals(entryFlag) || "WEIGHT".equals(entryFlag) || "HEIGHT".equals(entryFlag)) {
				//如果是重复的wifi且不是5g便替换level,如果不是5g,则不存入5g的wifi名称
				if (recordMap.containsKey(scanResult.SSID) && !ScreenUtils.isFiveGhz(scanResult.frequency)) {
					if (scanResult.level > recordMap.get(scanResult.SSID).level) {
						recordMap.put(scanResult.SSID, scanResult);
					}
					continue;
				}
				// 5 GHz entries are never stored for these flags; scanWifi has already removed
				// them, so this repeats that filter.
				if (!ScreenUtils.isFiveGhz(scanResult.frequency)){
					recordMap.put(scanResult.SSID,scanResult);}
			} else {
				if (recordMap.containsKey(scanResult.SSID)) {
					if (scanResult.level > recordMap.get(scanResult.SSID).level) {
						recordMap.put(scanResult.SSID, scanResult);
					}
				} else {
					recordMap.put(scanResult.SSID, scanResult);
				}
			}
		}
		// Reuses and returns the caller's list, now holding one entry per SSID.
		scanResults.clear();
		scanResults.addAll(recordMap.values());
		return scanResults;
	}

	/**
	 * The dialog gets the current trimmed name, and its callback writes the chosen SSID back with
	 * the cursor at the end.
	 */
	private void showWifiPicker(List<ScanResult> filteredResults) {
		DialogHelper.getInstance().createWifiListDialog(context,
				filteredResults,
				accountEdit.getText().toString().trim(),
				new Function1<String, Unit>() {
					@Override
					public Unit invoke(String wifiName) {
						accountEdit.setText(wifiName);
						accountEdit.setSelection(wifiName.length());
						return Unit.INSTANCE;
					}
				}).show();
	}

}
