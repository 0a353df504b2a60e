package com.bridarex.baselib.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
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

import o9.RootViewProvider;

import fontscale.FontScaleHelper;

import app.dialog2.LoadingDialog;
import app.dialog2.RequestManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Base activity that builds its content from getLayoutId() and tracks orientation. Subclasses hook
 * into setup through onLayoutInit and onPostInit.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements RootViewProvider, View.OnClickListener {

    public BaseActivity2 currentActivity;
    /** The same activity as currentActivity, under the names subclasses read it by. */
    public BaseActivity2 mContext;
    public BaseActivity2 mActivity;
    public BaseActivity2 activity;
    public BaseActivity2 context;
    public BaseActivity2 seekToTarget;
    public boolean landscape;
    public LoadingDialog loadingDialog = null;

    /**
     * Return a layout resource id. Zero or a negative value skips setContentView and the root
     * click listener.
     */
    public int getLayoutId() {
        return getLayoutResId();
    }

    /** The layout, under the name some screens give it. */
    public int getLayoutResId() {
        return 0;
    }

    /** This activity, under the names the screens read it by. */
    public BaseActivity2 getActivity() {
        return this;
    }

    public BaseActivity2 getBaseActivity() {
        return this;
    }

    // ── Rotation ──────────────────────────────────────────────────────────────

    public static void setFullscreenUi(Activity act) {
        // With immersive sticky, the status and navigation bars stay hidden and appear only
        // briefly after a swipe.
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setNormalUi(Activity act) {
        // The layout flags stay set, so content keeps its edge-to-edge layout while the bars can
        // show again.
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Switches to fullscreen landscape and hides the status bar. */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setLandscape() {
        // FLAG_FULLSCREEN is both added directly and written through the attributes. setPortrait
        // clears it in the same two ways.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        BarUtils.setStatusBarVisibility(this, false);
        applyUiMode();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void setPortrait() {
        // Undoes setLandscape step by step: orientation, the fullscreen flag, no-limits layout,
        // then the BarUtils call with true.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        BarUtils.setStatusBarVisibility(this, true);
        applyUiMode();
    }

    // ── Init pipeline ─────────────────────────────────────────────────────────

    public ViewGroup getRootView() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    public final void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive(view)) {
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Runs once the content is set (so subclasses can look up their views), before initData.
     * onPostInit runs last.
     */
    public void initView() {
        onLayoutInit();
        initViews();
        initView_bk();
        onPostInit();
    }

    /** Finds the views, for screens that name it so. */
    public void initViews() {}

    /** initViews under the name some screens give it. */
    public void initView_bk() {}

    /**
     * False for a screen whose layout draws its own title bar under the status bar: its content
     * then starts at the top of the window.
     */
    public boolean hasTitleBar() {
        return true;
    }

    /** Fills the screen once its views are found (after initView). */
    public void initData() {}

    /** Screens showing what the device plays (the music box's mini player) observe it here, after initData. */
    public void observePlaying() {}

    /** False for a screen with text fields: its window then resizes for the keyboard. */
    public boolean isFullScreen() {
        return true;
    }

    /** The same choice as isFullScreen, under the name some screens give it. */
    public boolean isFeatureEnabled() {
        return isFullScreen();
    }

    public void onPostInit() {}

    /** Subclasses override either this or applyImmersionBar; setupContent calls this one. */
    public void initImmersionBar() {
        initImmersion();
    }

    /** The same hook as initImmersionBar, under the name some screens give it. */
    public void initImmersion() {
        applyImmersionBar();
    }

    /** Sets the screen's bars again (after its background changed), as initImmersionBar sets them. */
    public void setStatusBar() {
        initImmersionBar();
    }

    public void applyImmersionBar() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true, 0.2f)
                .init();
    }

    public final void setupContent() {
        initImmersionBar();
        if (!isFeatureEnabled()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (!hasTitleBar()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // getLayoutId() is called twice here, so it must return the same value each time.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
            bindRootClickListener();
        }
    }

    public final void bindRootClickListener() {
        getRootView().setOnClickListener(this::onRootClick);
    }

    public final void onRootClick(View v) {
        hideKeyboard();
    }

    public void onLayoutInit() {}

    /** Screens that set themselves as their views' click listener handle the clicks here. */
    @Override
    public void onClick(View v) {}

    /** setClickViews under the name that other screens call. */
    public void setClickListeners(int... viewIds) {
        setClickViews(viewIds);
    }

    /** setClickViews under the name that other screens call. */
    public void bindClickViews(int... viewIds) {
        setClickViews(viewIds);
    }

    /** setClickViews under the names that the Wi-Fi set-up screens call. */
    public void setOnClick(int... viewIds) {
        setClickViews(viewIds);
    }

    public void addClickListeners(int... viewIds) {
        setClickViews(viewIds);
    }

    /** Makes this screen the click listener of each view, so that onClick receives their taps. */
    public final void setClickViews(int... viewIds) {
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }

    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    public void cancelRequests() {
        RequestManager.INSTANCE.getInstance().cancelAll();
    }

    public void dismissLoading() {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
        // Cleared so that the next showLoading builds a new dialog.
        loadingDialog = null;
    }

    public void attachRequests() {
        RequestManager.INSTANCE.getInstance().attach(currentActivity);
    }

    public void showLoading() {
        showLoading("");
    }

    public void hideLoading() {
        dismissLoading();
    }

    /** showLoading and dismissLoading under the names that other screens call. */
    public void showLoadingDialog() {
        showLoading();
    }

    public void dismissLoadingDialog() {
        dismissLoading();
    }

    public void showLoading(String message) {
        // No dialog is shown on a finishing or destroyed activity, because adding a window there
        // can throw.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // A dialog that is already showing keeps its old message, and the new message is ignored.
        if (loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.setMessage(message).show();
    }
    public void startRequest(String tag) {
        RequestManager.INSTANCE.getInstance()
                .newRequest(tag)
                .attach(currentActivity);
    }

    public void onSessionReady() {}
    public void onSessionLost() {}

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Sub-classes may enable EventBus here. */
    public boolean needEventBus() {
        return false;
    }

    public boolean isImmersiveEnabled() {
        return true;
    }

    public final void applyUiMode() {
        if (isImmersiveEnabled()) {
            FontScaleHelper.INSTANCE.applyLargeFont(this);
        } else {
            FontScaleHelper.INSTANCE.resetFontScale(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait, including undefined, counts as landscape. This runs
        // only when the activity handles configuration changes itself.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
            setNormalUi(this);
        } else {
            landscape = true;
            setFullscreenUi(this);
        }
        applyUiMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The font scale is applied before super.onCreate, then again on resume and on every
        // configuration change.
        applyUiMode();
        super.onCreate(savedInstanceState);
        currentActivity = this;
        mContext = this;
        mActivity = this;
        activity = this;
        context = this;
        seekToTarget = this;
        AppManager.getInstance().addActivity(this);

        if (needEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // These calls overwrite BaseApplication's single listener slots. The newest activity or
        // fragment to register receives the callbacks.
        BaseApplication.getInstance().setLoginListener(this::onSessionReady);
        BaseApplication.getInstance().setLogoutListener(this::onSessionLost);
        BaseActivity.sessionListenerOwner = this;
        // initView runs after currentActivity, AppManager and the listeners are set, so subclass
        // init hooks can rely on them.
        setupContent();
        initView();
        initData();
        observePlaying();
        RequestManager.INSTANCE.getInstance().newRequest("").setTag("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (BaseActivity.sessionListenerOwner == this) {
            BaseApplication.getInstance().setLoginListener(null);
            BaseApplication.getInstance().setLogoutListener(null);
            BaseActivity.sessionListenerOwner = null;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        cancelRequests();

        // The loading dialog is dismissed here so that it never outlives its window.
        dismissLoading();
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
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent when an existing instance is reused.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyUiMode();
    }
}
