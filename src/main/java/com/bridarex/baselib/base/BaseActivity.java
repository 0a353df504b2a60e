/*
 * Base screen for activities that set their own content. On create it applies the font scale,
 * makes the status bar transparent, registers with AppManager, takes BaseApplication's login and
 * logout slots and styles the bars through ImmersionBar. On destroy it releases the slots only if
 * it still holds them, cancels requests, closes its dialogs and leaves AppManager. A tap on the
 * content frame, or a finish, hides the keyboard first. Glide images are released under memory
 * pressure, and each resume checks a stored flag that can send the user to the main screen.
 */
package com.bridarex.baselib.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.BarUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.R;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.util.AppManager;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SpUtils;

import event.DeviceRenameEvent;

import fontscale.FontScaleHelper;

import app.dialog2.LoadingDialog;
import app.dialog2.RequestManager;

import org.greenrobot.eventbus.EventBus;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

	public String tag = "BaseActivity";
	public BaseActivity currentActivity;
	/** The same activity as currentActivity, under the names subclasses read it by. */
	public BaseActivity mActivity;
	public BaseActivity activity;
	public BaseActivity context;
	public BaseActivity mContext;
	public LoadingDialog loadingDialog = null;
	public boolean resumed = false;
	public boolean destroyed = false;
	// Whoever set BaseApplication's session listeners last; BaseActivity2 and BaseDialogFragment set it too.
	static Object sessionListenerOwner;

	/**
	 * Does nothing when no view has focus or the input method is not active for it, so calling it
	 * with no keyboard open has no effect.
	 */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isActive(view)) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public void finish() {
		// The keyboard is hidden before super.finish, while the focused view still has its window
		// token.
		hideKeyboard();
		super.finish();
	}

	private void bindRootClickListener() {
		// The listener sits on the content frame, so only taps that no child view consumes reach
		// onRootClick.
		getRootView().setOnClickListener(this::onRootClick);
	}

	@Override
	public void onClick(View v) {

	}

	private void onRootClick(View v) {
		hideKeyboard();
	}

	/**
	 * isImmersiveEnabled returns true here, so the large font is applied unless a subclass
	 * overrides it to return false; onCreate, onResume and setLandscape all call this.
	 */
	private void applyUiMode() {
		if (isImmersiveEnabled()) {
			FontScaleHelper.INSTANCE.applyLargeFont(this);
		} else {
			FontScaleHelper.INSTANCE.resetFontScale(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the font setting is in place ahead of anything created
		// after it.
		applyUiMode();
		super.onCreate(savedInstanceState);
		setTransparentStatusBar();
		currentActivity = this;
		mActivity = this;
		activity = this;
		context = this;
		mContext = this;
		// With ADJUST_NOTHING the window neither resizes nor pans when the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		AppManager.getInstance().addActivity(this);

		// BaseApplication holds only one login listener and one logout listener. The most recently
		// created activity receives the callbacks, and onDestroy clears both slots only if this
		// activity set them last.
		BaseApplication.getInstance().setLoginListener(this::onSessionReady);
		BaseApplication.getInstance().setLogoutListener(this::onSessionLost);
		sessionListenerOwner = this;
		bindRootClickListener();
		RequestManager.INSTANCE.getInstance().newRequest("").setTag("");

		// Runs after setTransparentStatusBar, so the white bars with dark icons set here are what
		// the screen ends up showing.
		ImmersionBar.with(this)
				.statusBarColor(R.color.white)
				.statusBarDarkFont(true)
				.navigationBarColor(R.color.white)
				.navigationBarDarkIcon(true)
				.autoDarkModeEnable(true, 0.2f)
				.init();
	}

	public void cancelRequests() {
		RequestManager.INSTANCE.getInstance().cancelAll();
	}

	public void attachRequests() {
		RequestManager.INSTANCE.getInstance().attach(currentActivity);
	}

	/** The loading dialog, as BaseActivity2 shows it. */
	public void showLoading() {
		// A dialog cannot be shown on the window of a finishing or destroyed activity, so the call
		// is dropped then.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		// One dialog is reused, and the isShowing check keeps repeated calls from showing it
		// twice.
		if (!loadingDialog.isShowing()) {
			loadingDialog.setMessage("").show();
		}
	}

	public void hideLoading() {
		dismissLoading();
	}

	/** Closes the loading dialog (hideLoading calls it; a subclass may give hideLoading its own loading view). */
	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Cleared so the next showLoading builds a new dialog.
			loadingDialog = null;
		}
	}

	public void onSessionReady() {}
	
	public void onSessionLost() {}

	public final void setTransparentStatusBar() {
		// LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content draw under the status bar, which
		// the next call makes transparent.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
	}

	public ViewGroup getRootView() {
		return (ViewGroup) findViewById(android.R.id.content);
	}

	public boolean isImmersiveEnabled() {
		return true;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public void setLandscape() {
		// 设置屏幕为横向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 设置全屏
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		BarUtils.setStatusBarVisibility(this, false);
		applyUiMode();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;

		if (sessionListenerOwner == this) {
			BaseApplication.getInstance().setLoginListener(null);
			BaseApplication.getInstance().setLogoutListener(null);
			sessionListenerOwner = null;
		}

		cancelRequests();

		hideLoading();
		CommonDialog.getOrCreate(currentActivity).dismissDialog();
		AppManager.getInstance().removeActivity(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		GlideImageLoader.releaseImageOnLowMemory(this);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		GlideImageLoader.releaseImageOnTrimMemory(this, level);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {

		// 子账号被解绑时返回主页
		if (!TextUtils.isEmpty(SpUtils.getString(currentActivity, "unBindSubAccount"))) {
			// Posted sticky so a subscriber that registers after this call still receives it; the
			// flag is removed only after navigating, so each stored flag causes one redirect.
			EventBus.getDefault().postSticky(new DeviceRenameEvent(""));
			Router.navigateToMain();
			SpUtils.remove(currentActivity, "unBindSubAccount");
		}

		resumed = true;
		super.onResume();
		applyUiMode();
	}
}
