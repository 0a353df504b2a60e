/*
 * Main screen with three bottom tabs: live device view (index 0), messages (1) and media library
 * (2). Fragments are added on first selection, then hidden and shown, and tagged so they can be
 * found again after recreation. Intent extras supply the camera and permission values, which
 * choose the first tab and can block the message tab. EventBus subscribers, registered between
 * onStart and onStop, switch back to live view, refresh the unread badge and toggle the edit area.
 * Log capture starts on a worker thread in onStart and is uploaded in onStop. Every touch is
 * passed to registered listeners before normal dispatch.
 */
package com.bridarex.babypro2.activity;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.LogcatHelper;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.widget.MessageRedPointTextView;
import com.bridarex.device.fragment.MediaLibraryFragment;
import com.tutk.utils.LogUtils;

import app.config.AppConstants;
import app.config.ServerConfig;
import display.DisplayModeHelper;
import app.reminder.DeviceInUsingEvent;
import app.reminder.KeyValueSlot;
import app.reminder.LockFlag;
import app.reminder.UnreadBadge;
import app.camera.stream.StreamClient;
import baby.monitor.ObveRaFragment;
import app.galrara.ui.BabyPro2MessageFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby22/BabyPro2MainActivity")
public class BabyPro2MainActivity extends BaseActivity2 implements RadioGroup.OnCheckedChangeListener,
        ObveRaFragment.OnConnectionListener{

    /**
     * dispatchTouchEvent ignores the returned boolean, so a listener can observe touches but
     * cannot consume them.
     */
    public interface TouchEventListener {
        boolean dispatchTouch(MotionEvent event);
    }

    public Fragment deviceFragment;
    public Fragment messageFragment;
    public Fragment mediaFragment;

    public RadioGroup bottomRadioGroup;
    public MessageRedPointTextView redPointText;
    public FragmentManager fragmentManager;
    public LinearLayout bottomEditArea;
    /**
     * Index into bottomRadioGroup's children, used with getChildAt: 0 is device, 1 is messages, 2
     * is media. It decides the bar colour after rotation.
     */
    public int currentTab = 0;
    public int permissionStatus;
    public int babyVoicePermission;
    public String settings;
    /**
     * 1 blocks the message tab, both at start and on tab selection. Only parsePermission changes
     * it.
     */
    public int videoPermission = 0;
    public MyCamera camera;
    public ConstraintLayout bottomLayout;
    public FrameLayout fragmentContainer;
    public String babyAge;

    /**
     * Set by the device fragment through onConnectionStatusChanged. Values 1 and 2 make
     * uploadUserInfo skip the log upload.
     */
    public int pageType;

    /**
     * Listeners are notified in the order they were added. Duplicates are not checked, so adding
     * one twice notifies it twice.
     */
    public final ArrayList<TouchEventListener> touchListeners = new ArrayList<>();

    /**
     * bgColor is a colour resource id, resolved with getColor inside the insets listener.
     * ImmersionBar sets the bar and hides the navigation bar. The listener then paints the decor
     * view and pads it by the status-bar height so content starts below the bar. Each call
     * replaces the previous insets listener.
     */
    private void applyStatusBar(int bgColor) {
        ImmersionBar.with(this)
                .statusBarColor(bgColor)
                .statusBarDarkFont(true)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init();
        // API 30 and later read the status-bar inset through WindowInsets.Type; older versions use
        // the compat path in applyWindowInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final int finalBgColor = bgColor;
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());
                    view.setBackgroundColor(getColor(finalBgColor));
                    view.setPadding(0, systemBars.top, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyWindowInsets(bgColor, v, insets));
        }
        // The fragment container keeps the same background whatever colour the bar gets.
        fragmentContainer.setBackgroundColor(getColor(R.color.color_F7));
    }

    /**
     * Uploads the captured log file under a key built from the camera nickname, then posts a
     * record of that key with the user id and a timestamp. Both callbacks are empty, so failures
     * are not reported.
     */
    private void uploadLog(String userUid) {
        String logPath = LogcatHelper.getInstance().getLogPath();
        // The upload key needs the camera's nickname, so nothing is uploaded without a camera.
        if (camera != null && com.blankj.utilcode.util.FileUtils.isFileExists(logPath)) {
            // With logPath "/a/b/app.log" and nickname "N1", the key is "BabyCam/N1/log/app.log".
            // If the path had no "/", lastIndexOf gives -1 and the whole path is used as the name.
            String fileName =  "BabyCam" + File.separator +
                    camera.getDeviceNickname() +
                    File.separator + "log" + File.separator +
                    logPath.substring(logPath.lastIndexOf("/") + 1);
            OssUtils.uploadAndGetUrl(new File(logPath), fileName);

            String params = RequestParamBuilder.buildDeviceInfoParams(
                    camera.getDeviceNickname(), userUid, fileName, Long.toString(System.currentTimeMillis() / 1000));
            String logUrl = ServerConfig.getServerPath("user/api/log/create", 0);
            OkHttp3Utils.getInstance().postAsync(logUrl, UrlParamUtil.toDataMap(params), new JsonCallback<BaseBean>() {
                @Override
                public void onSuccess(BaseBean baseBean) {}
                @Override
                public void onError(Call call, IOException e) {}
            });
        }
    }

    /**
     * Null or empty settings give 0, and a non-zero video field gives 1. If Gson returns null, the
     * previous value is kept. A JSON syntax error propagates out of Gson to the caller.
     */
    private void parsePermission(String settings) {
        if (!TextUtils.isEmpty(settings)) {
            Gson gson = new Gson();
            SetPermissionBean videoPer = gson.fromJson(settings, SetPermissionBean.class);
            if (videoPer!=null) {
                if (videoPer.getVideo() != 0) {
                    videoPermission = 1;
                }else {
                    videoPermission = 0;
                }
            }
        }else {
            videoPermission = 0;
        }
    }

    /**
     * Without extras, camera stays null and currentTab stays 0. The camera is also registered with
     * the application together with a new StreamClient, for other screens to use.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            camera = bundle.getParcelable("camera");
            BabyPro2Application.setCamera(new StreamClient(), camera);
            permissionStatus = bundle.getInt("permissionStatus");
            babyVoicePermission = bundle.getInt("babyVoicePermission");
            settings = bundle.getString("settings");
            babyAge = bundle.getString("babyAge");
            String eventType = bundle.getString("eventType");
            boolean isFromMsgPush = bundle.getBoolean("isFromMsgPush", false);
            boolean isMessage = bundle.getBoolean("isMessage",false);
            // A permissionStatus of 0 skips parsing, so videoPermission stays 0 and the message
            // tab stays allowed.
            if (permissionStatus != 0) {
                parsePermission(settings);
            }
            // Temperature events open the live tab. Pushes and message entries open the message
            // tab unless video permission blocks them, in which case the activity closes.
            if (TextUtils.equals("HighTemp", eventType) || TextUtils.equals("LowTemp", eventType)) {
                currentTab = 0;
            } else if (isFromMsgPush || isMessage) {
                if (videoPermission == 1) {
                    ToastUtil.showBottom2(this, getResources().getString(R.string.share_accout_no_permission));
                    // finish() does not stop onCreate. initViews continues afterwards and checks
                    // tab 0, because currentTab was not changed.
                    finish();
                } else {
                    currentTab = 1;
                }
            } else {
                currentTab = 0;
            }
        }
    }

    /**
     * Every existing fragment is hidden first, so only the one shown by the caller stays visible.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (deviceFragment != null) transaction.hide(deviceFragment);
        if (messageFragment != null) transaction.hide(messageFragment);
        if (mediaFragment != null) transaction.hide(mediaFragment);
    }

    private void adjustBottomBarHeight() {
        RelativeLayout.LayoutParams bottomLp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        // The bar is 80dp tall in elderly mode and 55dp otherwise. The same params object is
        // applied to both views, so the edit area matches the bar's height.
        bottomLp.height = ScreenUtils.dpToPx(this, DisplayModeHelper.isElderlyMode() ? 80.0F : 55.0F);
        bottomLayout.setLayoutParams(bottomLp);
        bottomEditArea.setLayoutParams(bottomLp);
    }

    private void initViews(Bundle savedInstanceState) {
        fragmentManager = getSupportFragmentManager();
        redPointText = findViewById(R.id.tv_msg);
        bottomRadioGroup = findViewById(R.id.main_bottom_rg);
        bottomLayout = findViewById(R.id.bottomLayout);
        bottomEditArea = findViewById(R.id.bottom_edit_area);
        TextView deleteTextView = findViewById(R.id.delete_text);
        TextView downloadTextView = findViewById(R.id.download_text);
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container);
        // This must run before the tab is checked, because it sets currentTab and the permission
        // values the fragments are created with.
        readIntentExtras();
        // The listener is attached before setChecked, so checking the first tab goes through
        // onCheckedChanged and creates its fragment.
        bottomRadioGroup.setOnCheckedChangeListener(this);
        // After recreation the FragmentManager re-adds the fragments itself. They are looked up by
        // the tags used in onCheckedChanged, so the null checks there do not add second copies.
        if (savedInstanceState != null) {
            deviceFragment = fragmentManager.findFragmentByTag("BabyPro2DeviceFragment");
            messageFragment = fragmentManager.findFragmentByTag("BabyPro2MessageFragment");
            mediaFragment = fragmentManager.findFragmentByTag("MediaLibraryFragment");
        } else {
            ((RadioButton) bottomRadioGroup.getChildAt(currentTab)).setChecked(true);
        }
        // Both buttons go to this activity's onClick, which forwards them to the media fragment.
        deleteTextView.setOnClickListener(this);
        downloadTextView.setOnClickListener(this);
        adjustBottomBarHeight();
    }

    /**
     * Runs on a worker thread started in onStop. Capture is stopped before the user id and phone
     * are appended, so those lines close the file. Nothing is uploaded when pageType is 1 or 2 or
     * when no user id is stored.
     */
    private void uploadUserInfo() {
        if (pageType == 1 || pageType==2) {
            return;
        }
        LogcatHelper.getInstance().killLogcat();
        String userUid = SpUtils.getString(this, "USERUID");
        if (TextUtils.isEmpty(userUid)) {
            return;
        }
        LogcatHelper.getInstance().writeLine("USERUID:    " + userUid);
        String phone = SpUtils.getString(this, "PHONE");
        LogcatHelper.getInstance().writeLine("PHONE:    " + phone + "\n");
        LogUtils.setDebugMode(false);
        uploadLog(userUid);
    }

    /**
     * Compat version of the API-30 listener, using the top system-window inset as the padding.
     */
    private WindowInsetsCompat applyWindowInsets(int bgColor, View v, WindowInsetsCompat insets) {
        v.setBackgroundColor(getColor(bgColor));
        v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    @Override
    public int getLayoutId() {
        return R.layout.babypro2_activity_main;
    }

    /**
     * A sticky event is delivered on registration even if it was posted earlier. It is removed
     * after handling, whatever its key, so it is not replayed on the next onStart. Checking child
     * 0 goes through onCheckedChanged, which shows the live fragment.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void BasisEventBus(KeyValueSlot eventBean){
        if (eventBean != null && TextUtils.equals(eventBean.getKey(), "BackToLive")) {
            if (currentTab != 0) {
                currentTab = 0;
                ((RadioButton) bottomRadioGroup.getChildAt(0)).setChecked(true);
            }
        }
        EventBus.getDefault().removeStickyEvent(eventBean);
    }

    /**
     * The unread count is stored per device under the camera nickname. Only a count above zero
     * shows the dot. Without a camera the dot is always hidden.
     */
    public void refreshUnreadBadge() {
        if (camera != null){
            int count = com.blankj.utilcode.util.SPUtils.getInstance("device_unread_number").getInt(camera.getDeviceNickname());
            if (count > 0) {
                redPointText.setTextView(true,"");
                redPointText.setVisibility(View.VISIBLE);
            } else {
                redPointText.setVisibility(View.GONE);
            }
        }else{
            redPointText.setVisibility(View.GONE);
            redPointText.setTextView(true,"");
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DeviceInUsingMessagePushEvent(DeviceInUsingEvent messageBean){
        if (bottomRadioGroup==null) {
            throw null;
        }
    }

    /**
     * Callback from the device fragment. It stores the value read later by uploadUserInfo.
     */
    @Override
    public void onConnectionStatusChanged(int pageType) {
        this.pageType = pageType;
    }

    public void addTouchListener(TouchEventListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchEventListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * Every listener is called, then normal dispatch always runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (TouchEventListener l : touchListeners) {
            l.dispatchTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * onDestroy also calls this when the activity is destroyed without finishing, so the cleanup
     * runs on both paths. The cast holds because only ObveRaFragment is stored under the device
     * tag. NeedRefresh is posted for other subscribers.
     */
    @Override
    public void finish() {
        super.finish();
        if (deviceFragment != null) {
            ((ObveRaFragment) deviceFragment).releaseAll();
        }
        BabyPro2Application.onMainFinish();
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleData(UnreadBadge messageBean) {
        refreshUnreadBadge();
    }

    /**
     * Example of a blocked selection: with videoPermission 1 and currentTab 0, tapping messages
     * re-checks child 0. That nested call shows the live fragment, and the outer transaction,
     * which only hid fragments, is returned without commit.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        if (checkedId == R.id.main_rb_device) {
            currentTab = 0;
            if (deviceFragment == null) {
                deviceFragment = ObveRaFragment.newInstance(permissionStatus, babyVoicePermission, babyAge);
                transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment, "BabyPro2DeviceFragment");
            } else if (deviceFragment.isHidden()) {
                transaction.show(deviceFragment);
            }
            // The live tab uses a black bar and the other two tabs use white.
            applyStatusBar(R.color.basis_black);
        } else if (checkedId == R.id.main_rb_alert) {
            if (videoPermission == 1) {
                ((RadioButton) group.getChildAt(currentTab)).setChecked(true);
                ToastUtil.showBottom2(this, getResources().getString(R.string.share_accout_no_permission));
                return;
            } else {
                currentTab = 1;
                if (messageFragment == null) {
                    messageFragment =BabyPro2MessageFragment .newInstance(permissionStatus, babyVoicePermission, settings);
                    transaction.add(R.id.frame_layout_main_fragment_container, messageFragment, "BabyPro2MessageFragment");
                } else if (messageFragment.isHidden()){
                    transaction.show(messageFragment);
                }
                applyStatusBar(R.color.white);
            }
        } else if (checkedId == R.id.main_rb_media) {
            currentTab = 2;
            if (mediaFragment == null) {
                // Without a camera the media library gets an empty nickname.
                mediaFragment = MediaLibraryFragment.newInstance(false, camera != null ? camera.getDeviceNickname() : "", "BABY2");
                transaction.add(R.id.frame_layout_main_fragment_container, mediaFragment, "MediaLibraryFragment");
            } else if (mediaFragment.isHidden()) {
                transaction.show(mediaFragment);
            }
            applyStatusBar(R.color.white);
        }
        // The commit is applied asynchronously by the FragmentManager.
        transaction.commit();
    }

    /**
     * Both actions are ignored until the media tab has been opened once, because mediaFragment is
     * still null before that.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.delete_text) {
            if (mediaFragment != null) {
                ((MediaLibraryFragment) mediaFragment).showDeleteDialog();
            }
        } else if (id == R.id.download_text) {
            if (mediaFragment != null) {
                ((MediaLibraryFragment) mediaFragment).checkStoragePermission();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the bar again and reserves a 55dp bottom margin for it. The badge is
        // refreshed because the bar becomes visible. Landscape hides the bar and removes the
        // margin, so the fragment fills the screen.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.bottomMargin = ScreenUtils.dpToPx(mActivity, 55.0F);
            fragmentContainer.setLayoutParams(layoutParams);
            refreshUnreadBadge();
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            fragmentContainer.setLayoutParams(layoutParams);
            bottomLayout.setVisibility(View.GONE);
        }
        // Every rotation restores the bar color of the tab that is showing.
        applyStatusBar(currentTab == 0 ? R.color.basis_black : R.color.white);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
        refreshUnreadBadge();
    }

    @Override
    public void onDestroy() {
        if (!isFinishing()) finish();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application is notified on each resume, and this screen becomes its current
        // activity.
        BabyPro2Application.onMainResume();
        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events are handled only while the screen
        // is visible. Sticky events posted meanwhile arrive on the next registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Log capture is restarted on a new worker thread each time the screen starts.
        new Thread(this::prepareStorage).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Each stop starts a thread that ends capture and uploads the log. It reads camera and
        // pageType as they are at that moment.
        new Thread(this::uploadUserInfo).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEditEventBus(LockFlag locked) {
        // A locked flag shows the edit bar, and its sticky copy is removed so it is not replayed.
        // Null or unlocked hides the bar.
        if (locked != null && locked.isLocked()) {
            bottomEditArea.setVisibility(View.VISIBLE);
            EventBus.getDefault().removeStickyEvent(locked);
        } else {
            bottomEditArea.setVisibility(View.GONE);
        }
    }


    /**
     * Clears earlier logcat output and empties the log directory before starting a new capture.
     * The capture is passed the camera's IP address, so nothing is captured without a camera.
     */
    public final void prepareStorage() {
        LogcatHelper.getInstance().clearLogcat();
        String logDir = AppConstants.logDir;
        if (com.blankj.utilcode.util.FileUtils.isFileExists(logDir)){
            com.blankj.utilcode.util.FileUtils.deleteAllInDir(logDir);
        }
        if (camera != null){
            String parameters = camera.getIpAddress();
            LogcatHelper.getInstance().start(this, parameters, logDir);
        }
    }
}
