/*
 * Hosts three tabs (camera, messages, media library) chosen by a bottom radio group. Each tab's
 * fragment is created when first selected and is afterwards shown or hidden rather than replaced.
 * Intent extras pick the starting tab and feed the fragments. The status bar colour and top
 * padding follow the selected tab and the orientation. An unread-message badge is read from
 * SharedPreferences keyed by the camera nickname and is refreshed on UnreadBadge events. From
 * onStart to onStop a logcat capture runs. On stop it is annotated with the user and uploaded on a
 * background thread to object storage, and then a log record is posted to the server.
 */
package com.landador.obvera.activity;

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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.LogcatHelper;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.widget.MessageRedPointTextView;
import com.bridarex.device.fragment.MediaLibraryFragment;
import com.landador.obvera.R;
import com.tutk.utils.LogUtils;

import app.baby.BabyCameraFragment;
import app.baby.BabyMessageFragment;
import app.config.AppConstants;
import app.config.ServerConfig;
import app.reminder.DarkFlag;
import app.reminder.KeyValueSlot;
import app.reminder.UnreadBadge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/baby/BabyMainActivity")
public class BabyMainActivity extends BaseActivity2 implements RadioGroup.OnCheckedChangeListener, BabyCameraFragment.StatusCallback {
    public Fragment deviceFragment;
    public Fragment messageFragment;
    public Fragment mediaFragment;
    public FragmentManager fragmentManager;
    public FrameLayout fragmentContainer;

    public LinearLayout bottomEditArea;
    public ConstraintLayout bottomLayout;
    public MessageRedPointTextView messageRedPoint;

    /**
     * Used both as the radio group's child index for the initial check and to choose the status
     * bar colour: 0 gives black, anything else white.
     */
    public int selectedTab = 0;
    public boolean isPlay;
    public int permissionStatus;
    public int babyVoicePermission;
    public int unreadCount = 0;
    public MyCamera camera;
    /**
     * Set by the camera fragment through StatusCallback. Values 1 and 2 make onStop leave the
     * logcat capture running.
     */
    public int pageIndex = 0;

    @Override
    public int getLayoutId() {
        return R.layout.baby_activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read first because initViews checks the tab picked by selectedTab.
        // The badge update comes last because it needs messageRedPoint.
        initIntentExtras();
        initViews(savedInstanceState);
        updateUnreadBadge();
    }

    @Override
    public boolean needEventBus() {
        return true;
    }

    private void initViews(Bundle savedInstanceState) {

        fragmentManager = getSupportFragmentManager();
        messageRedPoint =findViewById(R.id.tv_msg);

        RadioGroup tabGroup = findViewById(R.id.main_bottom_rg);
        bottomLayout=findViewById(R.id.bottomLayout);
        bottomEditArea = findViewById(R.id.bottom_edit_area);
        TextView deleteTextView = findViewById(R.id.delete_text);
        TextView downloadTextView = findViewById(R.id.download_text);
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container);

        // The listener is set before the default tab is checked, so checking it fires
        // onCheckedChanged and adds the first fragment.
        tabGroup.setOnCheckedChangeListener(this);

        // After recreation the fragment manager restores the fragments, so they are looked up by
        // the same tags used in onCheckedChanged instead of being added again.
        if (savedInstanceState != null) {
            deviceFragment = fragmentManager.findFragmentByTag("GalraRaFragment");
            messageFragment = fragmentManager.findFragmentByTag("BabyMessageFragment");
            mediaFragment = fragmentManager.findFragmentByTag("MediaLibraryFragment");
        } else {
            // Assumes the radio buttons are the group's direct children in tab order.
            RadioButton defaultTab = (RadioButton) tabGroup.getChildAt(selectedTab);
            defaultTab.setChecked(true);
        }
        deleteTextView.setOnClickListener(this);
        downloadTextView.setOnClickListener(this);
    }

    private void initIntentExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            camera = extras.getParcelable("camera");
            isPlay = extras.getBoolean("isPlay");
            permissionStatus = extras.getInt("permissionStatus");
            babyVoicePermission = extras.getInt("babyVoicePermission");
            boolean isFromMsgPush = extras.getBoolean("isFromMsgPush", false);
            boolean isMessage = extras.getBoolean("isMessage", false);

            // Opening from a push or message jumps to the messages tab, index 1.
            if (isFromMsgPush || isMessage) {
                selectedTab = 1;
            } else {
                selectedTab = 0;
            }
            babyAge = extras.getString("babyAge");
        }
    }

    public String babyAge;

    @Override
    public void onCheckedChanged(RadioGroup temp, int position) {
        // Every existing fragment is hidden and then the chosen one is shown or added, so each
        // fragment keeps its state across tab switches. A fragment that exists but is not added
        // stays hidden.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);

        if (position == R.id.main_rb_device) {
            if (deviceFragment == null) {
                deviceFragment = BabyCameraFragment.newInstance(isPlay, permissionStatus, babyVoicePermission, babyAge);
                transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment, "GalraRaFragment");
            } else if (deviceFragment.isAdded()) {
                transaction.show(deviceFragment);
            }
            setStatusBarColor(R.color.basis_black);
            selectedTab = 0;
        } else if (position == R.id.main_rb_alert) {
            if (messageFragment == null) {
                messageFragment = BabyMessageFragment.newInstance(permissionStatus, babyVoicePermission);
                transaction.add(R.id.frame_layout_main_fragment_container, messageFragment, "BabyMessageFragment");
            } else if (messageFragment.isAdded()) {
                transaction.show(messageFragment);
            }
            setStatusBarColor(R.color.white);
            selectedTab = 1;
        } else if (position == R.id.main_rb_media) {
            if (mediaFragment == null) {
                // Without a camera the media library gets an empty nickname.
                mediaFragment = MediaLibraryFragment.newInstance(false, camera != null ? camera.getDeviceNickname() : "", "BABYCAM");
                transaction.add(R.id.frame_layout_main_fragment_container, mediaFragment, "MediaLibraryFragment");
            } else if (mediaFragment.isAdded()) {
                transaction.show(mediaFragment);
            }
            setStatusBarColor(R.color.white);
            selectedTab = 2;
        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (deviceFragment != null) transaction.hide(deviceFragment);
        if (messageFragment != null) transaction.hide(messageFragment);
        if (mediaFragment != null) transaction.hide(mediaFragment);
    }

    @Override
    public void onStatusChanged(int status) {
        pageIndex = status;
    }

    public interface TouchListener {
        void onTouch(MotionEvent motionEvent);

    }

    /**
     * Each listener gets every touch event before normal dispatch and cannot consume it. The list
     * is iterated with for-each, so listeners must not add or remove entries from inside onTouch.
     */
    public final ArrayList<TouchListener> touchListeners = new ArrayList<>();

    public void addTouchListener(TouchListener listener) {

        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        for (TouchListener touchListener : touchListeners) {
            touchListener.onTouch(e);
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * These are the bottom edit-area buttons. They only act once the media fragment has been
     * created, since the casts rely on the MediaLibraryFragment created in onCheckedChanged or
     * restored by tag.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.delete_text) {

            if (mediaFragment != null) {
                ((MediaLibraryFragment) mediaFragment).showDeleteDialog();
            }
        } else if (v.getId() == R.id.download_text) {

            if (mediaFragment != null) {
                ((MediaLibraryFragment) mediaFragment).checkStoragePermission();
            }
        }
    }

    /**
     * Besides the ImmersionBar colour, dark font and hidden navigation bar, this installs a
     * decor-view insets listener. The listener paints the decor view with the same colour and pads
     * its top by the status bar height, so content starts below the status bar. Each call replaces
     * the previous listener. API 30 and up uses the platform insets; older versions use the compat
     * inset top.
     */
    private void setStatusBarColor(int colorId) {
        ImmersionBar.with(this).statusBarColor(colorId).statusBarDarkFont(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets statusBarsInsets = insets.getInsets(WindowInsets.Type.statusBars());

                    v.setBackgroundColor(getColor(colorId));
                    v.setPadding(0, statusBarsInsets.top, 0, 0);

                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> applyStatusBarPadding(colorId, v, windowInsets));
        }

        // The fragment container keeps its own background over the decor colour set above.
        fragmentContainer.setBackgroundColor(getColor(R.color.color_F7));
    }

    private WindowInsetsCompat applyStatusBarPadding(int colorId, View v, WindowInsetsCompat insets) {
        v.setBackgroundColor(getColor(colorId));
        v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleData(UnreadBadge unreadBadge) {
        updateUnreadBadge();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void updateUnreadBadge() {

        // Without a camera the previous count is kept, which starts at 0. A nickname with no
        // stored entry reads as SPUtils' default of -1, which hides the badge.
        if (camera != null)
            unreadCount = SPUtils.getInstance("device_unread_number").getInt(camera.getDeviceNickname());
        if (unreadCount > 0) {
            messageRedPoint.setTextView(true,"");
            messageRedPoint.setVisibility(View.VISIBLE);
        } else
            messageRedPoint.setVisibility(View.GONE);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In portrait the bottom bar is shown and the container keeps a 55dp bottom margin so it
        // does not sit under the bar. In landscape the container fills the height.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fragmentContainer.getLayoutParams();
            params.bottomMargin = ScreenUtils.dpToPx(mActivity, 55.0F);
            fragmentContainer.setLayoutParams(params);
            updateUnreadBadge();
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fragmentContainer.getLayoutParams();
            params.bottomMargin = 0;
            fragmentContainer.setLayoutParams(params);
            bottomLayout.setVisibility(View.GONE);
        }

        // The colour is chosen again for the current tab, because the insets listener and the
        // ImmersionBar settings are rebuilt on each call.
        setStatusBarColor(selectedTab == 0 ? R.color.basis_black : R.color.white);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEditEventBus(DarkFlag darkFlag){
        // Only a true flag shows the edit area, and then any sticky copy of the event is removed
        // so it is not delivered again. A null or false flag hides the area.
        if (darkFlag!=null && darkFlag.getDark()){
            bottomEditArea.setVisibility(View.VISIBLE);
            EventBus.getDefault().removeStickyEvent(darkFlag);
        }else
            bottomEditArea.setVisibility(View.GONE);


    }


    @Override
    public void onStart() {
        super.onStart();
        LogUtils.setDebugMode(true);
        // The logcat buffer and the log directory are cleared first, so the capture started below
        // holds only this session's output. The capture runs only when a camera is present, and it
        // is tagged with the camera's IP.
        LogcatHelper.getInstance().clearLogcat();
        String logPath = AppConstants.logDir;
        if (FileUtils.isFileExists(logPath)) {
            FileUtils.deleteAllInDir(logPath);
        }
        if (camera != null) {
            String deviceIp = camera.getIpAddress();
            LogcatHelper.getInstance().start(this, deviceIp, logPath);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // On camera fragment states 1 and 2 the capture keeps running and nothing is uploaded.
        if (pageIndex==1||pageIndex==2)
            return;
        LogcatHelper.getInstance().killLogcat();
        String userUid = SpUtils.getString(this, "USERUID");
        // With no stored user id the capture is stopped but nothing is written or uploaded.
        if (TextUtils.isEmpty(userUid))
            return;

        LogcatHelper.getInstance().writeLine("USERUID:    " + userUid);
        String phone = SpUtils.getString(BabyMainActivity.this, "PHONE");
        LogcatHelper.getInstance().writeLine("PHONE:    " + phone + "\n");
        LogUtils.setDebugMode(false);
        // The upload does file and network work, so it runs on a new thread.
        new Thread(() -> uploadLogAsync(userUid)).start();
    }

    /**
     * Releases the camera fragment and posts a "NeedRefresh" event. The cast assumes the fragment
     * under that tag is a BabyCameraFragment.
     */
    @Override
    public void finish() {
        super.finish();
        if (deviceFragment != null) {
            ((BabyCameraFragment) deviceFragment).release();
        }
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
    }

    @Override
    public void onDestroy() {
        // If the activity is destroyed without finish having been called, finish is called here so
        // the release and the refresh event still happen.
        if (!isFinishing()) finish();
        super.onDestroy();
    }

    /**
     * Runs on the caller's thread; onStop calls it from a background thread.
     */
    public final void uploadLogAsync(String userUid) {
        uploadLog(userUid);
    }

    private void uploadLog(String userUid) {
        String logPath = LogcatHelper.getInstance().getLogPath();
        // The remote path needs the camera's nickname, so nothing is uploaded without a camera.
        if (camera != null && FileUtils.isFileExists(logPath)) {
            // For example, "/a/b/x.log" with nickname "Crib" gives "BabyCam/Crib/log/x.log".
            String ossPath = "BabyCam" + File.separator + camera.getDeviceNickname() + File.separator + "log" + File.separator + logPath.substring(logPath.lastIndexOf("/") + 1);
            // The file is uploaded under the path built above. The returned value is not used.
            OssUtils.uploadAndGetUrl(new File(logPath), ossPath);

            // Converts to whole seconds by integer division, for example 12345 ms becomes "12".
            String time = Long.toString(System.currentTimeMillis() / 1000);
            String body = RequestParamBuilder.buildDeviceInfoParams(camera.getDeviceNickname(), userUid, ossPath, time);
            final String url = ServerConfig.getServerPath("user/api/log/create", 0);
            // Posts the log record with the nickname, user id, storage path and time. Both
            // callbacks are empty, so the outcome is ignored.
            OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(body), new JsonCallback<BaseBean>() {
                @Override
                public void onError(Call call, IOException e) {

                }

                @Override
                public void onSuccess(BaseBean baseBeanData) {

                }
            });
        }
    }
}
