/*
 * Main container for the baby camera, switching between live view, message and media library
 * fragments from a bottom RadioGroup. Intent extras read during initViews supply the camera, the
 * permission values and the first tab. A share flag parsed from the settings JSON blocks the
 * message tab. Fragments are added once and afterwards only hidden or shown, and the status bar
 * color follows the selected tab. While started, the activity is registered on the EventBus and
 * captures a logcat file. onStop stops the capture and, unless the live fragment's reported page
 * is 1 or 2, may upload the log on a background thread and register its remote path with the
 * server.
 */
package com.bridarex.babypro.activity;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.bridarex.babypro.R;
import com.bridarex.babypro.base.BabyApplication;
import com.bridarex.babypro.database.playback.PlaybackDBHelper;
import com.bridarex.babypro.database.playback.RDTHelper;
import com.bridarex.baselib.base.BaseActivity2;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.SetPermissionBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.LogcatHelper;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.widget.MessageRedPointTextView;
import com.bridarex.device.fragment.MediaLibraryFragment;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.AppConstants;
import app.config.ServerConfig;

import display.DisplayModeHelper;

import app.reminder.KeyValueSlot;
import app.reminder.SyncFlag;
import app.reminder.UnreadBadge;

import app.monitor.BabyMessageFragment;
import app.monitor.ObveRaFragment;

@Route(path = "/baby_pro/BabyProMainActivity")
public class BabyProMainActivity extends BaseActivity2 implements
        RadioGroup.OnCheckedChangeListener, ObveRaFragment.ProgressListener {

    public FragmentManager fragmentManager;
    public Fragment deviceFragment;
    public Fragment messageFragment;
    public Fragment mediaFragment;

    public MessageRedPointTextView msgRedPoint;
    public RadioGroup bottomRadioGroup;

    public MyCamera camera;

    /**
     * A non-zero value means the settings JSON is parsed for share permission.
     */
    public int permissionStatus;
    public int babyVoicePermission;
    /**
     * 1 when the settings video value is non-zero. In that state the message tab and message
     * launches are refused.
     */
    public int sharePermission = 0;
    /**
     * Index of the checked RadioButton child: 0 live, 1 messages, 2 media. It also chooses the
     * status bar color after rotation.
     */
    public int selectedTab = 0;
    public String userUid;
    public String settings;
    public ConstraintLayout bottomLayout;
    /**
     * Set to true in finish and reset in onResume.
     */
    public boolean finishing;
    public FrameLayout fragmentContainer;
    public LinearLayout bottomEditArea;
    /**
     * Last value the live fragment reported through onResolutionSelected. Values 1 and 2 make
     * onStop skip stopping the log and uploading it.
     */
    public int currentPage;
    public boolean isPlay;
    public String babyAge;

    @Override
    public int getLayoutId() {
        return R.layout.babypro_activity_main;
    }

    /**
     * Applies the color through ImmersionBar and also paints the decor view with it. The top is
     * padded by the status bar inset, so content starts below the bar. The argument is a color
     * resource id, resolved with getColor inside the listener.
     */
    private void updateStatusBar(int color) {
        ImmersionBar.with(this)
                .statusBarColor(color)
                .statusBarDarkFont(true)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .init();

        // API 30 and later read status bar insets by type. Older versions use the compat
        // listener's system window top inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();
            window.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    Insets systemBars = insets.getInsets(WindowInsets.Type.statusBars());
                    view.setBackgroundColor(getColor(color));
                    view.setPadding(0, systemBars.top, 0, 0);
                    return insets;
                }
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
                view.setBackgroundColor(getColor(color));
                view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                return insets;
            });
        }
        // The container keeps its own light background, so only the status bar strip shows the tab
        // color.
        fragmentContainer.setBackgroundColor(getColor(R.color.color_F7));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
        // The badge needs the camera, which initViews has already read from the extras.
        updateUnreadBadge();
        userUid = SpUtils.getString(this, "USERUID");
    }

    /**
     * Without extras every value keeps its default and the live tab opens.
     */
    public final void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            camera = extras.getParcelable("camera");
            isPlay = extras.getBoolean("isPlay");
            permissionStatus = extras.getInt("permissionStatus");
            babyVoicePermission = extras.getInt("babyVoicePermission");
            settings = extras.getString("settings");
            babyAge = extras.getString("babyAge");
            boolean isFromMsgPush = extras.getBoolean("isFromMsgPush", false);
            boolean isAIWarnMessage = extras.getBoolean("isMessage", false);
            // A push or AI warning launch targets the message tab. The branch below makes that
            // choice again once share permission is known.
            selectedTab = isFromMsgPush || isAIWarnMessage ? 1 : 0;
            // parsePermission runs only for a non-zero permissionStatus; otherwise sharePermission
            // stays 0.
            if (permissionStatus != 0) {
                parsePermission(settings);
            }
            // 判断有没有分享权限，没有分享权限不允许进入消息界面
            if (isFromMsgPush || isAIWarnMessage) {
                // A message launch whose share permission is 1 shows a toast and closes the screen
                // instead of opening tab 1.
                if (sharePermission == 1) {
                    ToastUtil.showDefault(this, getResources().getString(R.string.share_accout_no_permission));
                    finish();
                } else {
                    selectedTab = 1;
                }
            } else {
                selectedTab = 0;
            }
        }
    }

    /**
     * Extras are read before any tab is checked, because the checked-change listener builds
     * fragments from them.
     */
    public final void initViews(Bundle savedInstanceState) {
        fragmentManager = getSupportFragmentManager();
        msgRedPoint = findViewById(R.id.tv_msg);
        bottomRadioGroup = findViewById(R.id.main_bottom_rg);
        bottomLayout = findViewById(R.id.bottomLayout);
        bottomEditArea = findViewById(R.id.bottom_edit_area);
        TextView delete = findViewById(R.id.delete_text);
        TextView download = findViewById(R.id.download_text);
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container);

        readIntentExtras();

        bottomRadioGroup.setOnCheckedChangeListener(this);
        // After a restore the fragment manager has already re-attached the fragments, so they are
        // found by the tags used in onCheckedChanged instead of being created again. No tab is
        // checked in code in that case.
        if (savedInstanceState != null) {
            deviceFragment = fragmentManager.findFragmentByTag("BabyProDeviceFragment");
            messageFragment = fragmentManager.findFragmentByTag("BabyProMessageProFragment");
            mediaFragment = fragmentManager.findFragmentByTag("MediaLibraryFragment");
        } else {
            ((RadioButton) bottomRadioGroup.getChildAt(selectedTab)).setChecked(true);
        }
        // Both edit-bar buttons go through onClick, which forwards them to the media fragment.
        delete.setOnClickListener(this);
        download.setOnClickListener(this);
        adjustBottomHeight();
    }

    /**
     * Gson maps the settings JSON to SetPermissionBean, and any non-zero video value gives 1. For
     * example, video 2 gives 1 and video 0 gives 0. An empty string resets the flag to 0.
     */
    private void parsePermission(String setting) {
        if (!TextUtils.isEmpty(setting)) {
            Gson gson = new Gson();
            SetPermissionBean permissionBean = gson.fromJson(setting, SetPermissionBean.class);
            if (permissionBean != null) {
                sharePermission = permissionBean.getVideo() != 0 ? 1 : 0;
            }
        } else {
            sharePermission = 0;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // All fragments are hidden first, then the chosen one is added under its tag on first use
        // or shown again. Each tab therefore keeps its state between switches.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        hideFragments(transaction);

        if (checkedId == R.id.main_rb_device) {
            if (deviceFragment == null) {
                deviceFragment = ObveRaFragment.newInstance(isPlay, permissionStatus, babyVoicePermission, settings, babyAge);
                transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment, "BabyProDeviceFragment");
            } else if (deviceFragment.isHidden()) {
                transaction.show(deviceFragment);
            }
            updateStatusBar(R.color.basis_black);
            selectedTab = 0;
        } else if (checkedId == R.id.main_rb_alert) {
            // Returning before commit discards the queued hide steps, so the previously shown
            // fragment stays on screen.
            if (sharePermission == 1) {
                ToastUtil.showDefault(this, getResources().getString(R.string.share_accout_no_permission));
                return;
            } else {
                if (messageFragment == null) {
                    messageFragment = BabyMessageFragment.newInstance(permissionStatus, babyVoicePermission, settings);
                    transaction.add(R.id.frame_layout_main_fragment_container, messageFragment, "BabyProMessageProFragment");
                } else if (messageFragment.isHidden()) {
                    transaction.show(messageFragment);
                }
            }
            updateStatusBar(R.color.white);
            selectedTab = 1;
        } else if (checkedId == R.id.main_rb_media) {
            if (mediaFragment == null) {
                // The media library gets the camera's nickname, or an empty string when there is
                // no camera, plus the BABYPRO tag.
                mediaFragment = MediaLibraryFragment.newInstance(false, camera != null ? camera.getDeviceNickname() : "", "BABYPRO");
                transaction.add(R.id.frame_layout_main_fragment_container, mediaFragment, "MediaLibraryFragment");
            } else if (mediaFragment.isHidden()) {
                transaction.show(mediaFragment);
            }
            updateStatusBar(R.color.white);
            selectedTab = 2;
        }

        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (deviceFragment != null) {
            transaction.hide(deviceFragment);
        }
        if (messageFragment != null) {
            transaction.hide(messageFragment);
        }
        if (mediaFragment != null) {
            transaction.hide(mediaFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleData(UnreadBadge data) {
        System.out.println(data);
        updateUnreadBadge();
    }

    /**
     * Reads the unread count stored under the camera's nickname in the device_unread_number
     * preferences. A count above 0 shows the red dot. Zero, a missing entry or no camera hides it.
     */
    public void updateUnreadBadge() {
        if (camera != null) {
            String deviceNickname = camera.getDeviceNickname();
            int unreadCount = SPUtils.getInstance("device_unread_number").getInt(deviceNickname);
            if (unreadCount > 0) {
                msgRedPoint.setTextView(true, "");
                msgRedPoint.setVisibility(View.VISIBLE);
            } else {
                msgRedPoint.setVisibility(View.GONE);
            }
        } else {
            msgRedPoint.setVisibility(View.GONE);
            msgRedPoint.setTextView(true, "");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setEditEventBus(SyncFlag videoEditEvent) {
        if (videoEditEvent != null && videoEditEvent.sync) {
            bottomEditArea.setVisibility(View.VISIBLE);
            EventBus.getDefault().removeStickyEvent(videoEditEvent);
        } else {
            bottomEditArea.setVisibility(View.GONE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void BasisEventBus(KeyValueSlot keyValueSlot) {
        if (keyValueSlot != null && TextUtils.equals(keyValueSlot.getKey(), "BackToLive")) {
            if (selectedTab != 0) {
                selectedTab = 0;
                RadioButton bottomBtn = (RadioButton) bottomRadioGroup.getChildAt(0);
                bottomBtn.setChecked(true);
            }
        }
        EventBus.getDefault().removeStickyEvent(keyValueSlot);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Delete and download act on the media fragment only once it has been created.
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
     * 调整底部布局的高度
     */
    private void adjustBottomHeight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        // The bar is 80dp high in elderly display mode and 55dp otherwise. The edit area is given
        // the same params object, so it matches the tab bar's size.
        layoutParams.height = ScreenUtils.dpToPx(this, DisplayModeHelper.isElderlyMode() ? 80.0F : 55.0F);
        bottomLayout.setLayoutParams(layoutParams);
        bottomEditArea.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop, so bus events arrive only while
        // the screen is started. Sticky events posted meanwhile arrive on the next start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Any earlier capture is cleared and old log files are deleted before a new capture starts
        // for this camera's IP address.
        LogcatHelper.getInstance().clearLogcat();
        String path = AppConstants.logDir;
        if (FileUtils.isFileExists(path)) {
            FileUtils.deleteAllInDir(path);
        }
        if (camera != null) {
            LogcatHelper.getInstance().start(this, camera.getIpAddress(), path);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // When the live fragment reports page 1 or 2, capture keeps running and nothing is
        // uploaded.
        if (currentPage == 1 || currentPage == 2) {
            return;
        }
        LogcatHelper.getInstance().killLogcat();
        if (!TextUtils.isEmpty(userUid)) {
            // The stored user id and phone value are appended to the log before it is uploaded.
            LogcatHelper.getInstance().writeLine("USERUID:    " + userUid);
            String phone = SpUtils.getString(this, "PHONE");
            LogcatHelper.getInstance().writeLine("PHONE:    " + phone + "\n");
            LogUtils.setDebugMode(false);
            // The upload runs off the main thread, and uploadLog reads the camera and the file on
            // that thread.
            new Thread(this::uploadLogAsync).start();
        }
    }

    public final void uploadLogAsync() {
        uploadLog(userUid);
    }

    public final void uploadLog(String userUid) {
        String path = LogcatHelper.getInstance().getLogPath();
        // The remote path needs the camera's nickname, so nothing is uploaded without a camera.
        if (camera != null && FileUtils.isFileExists(path)) {
            String dirDate = "BabyCam" + File.separator + camera.getDeviceNickname()
                    + File.separator + "log" + File.separator + path.substring(path.lastIndexOf("/") + 1);
            OssUtils.uploadAndGetUrl(new File(path), dirDate);

            // The same remote path is then registered with the log service, together with the
            // camera nickname, the user id and a Unix time in seconds. Both reply callbacks do
            // nothing.
            String logPath = RequestParamBuilder.buildDeviceInfoParams(camera.getDeviceNickname(), userUid, dirDate, Long.toString(System.currentTimeMillis() / 1000L));
            OkHttp3Utils.getInstance().postAsync(ServerConfig.getServerPath("user/api/log/create", 0),
                    UrlParamUtil.toDataMap(logPath), new JsonCallback<BaseBean>() {
                        @Override
                        public void onSuccess(BaseBean o) {
                        }

                        @Override
                        public void onError(Call call, IOException e) {
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the tab bar and reserves a bottom margin of its height. Landscape hides the
        // bar and gives the container the full height.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.bottomMargin = ScreenUtils.dpToPx(mActivity, DisplayModeHelper.isElderlyMode() ? 80.0F : 55.0F);
            fragmentContainer.setLayoutParams(layoutParams);
            updateUnreadBadge();
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            fragmentContainer.setLayoutParams(layoutParams);
            bottomLayout.setVisibility(View.GONE);
        }
        // The status bar color is re-applied for the current tab: black for live, white otherwise.
        updateStatusBar(selectedTab == 0 ? R.color.basis_black : R.color.white);
    }

    @Override
    public void onDestroy() {
        // onDestroy calls finish() unless the screen is already finishing, so the cleanup in the
        // override below runs once on every destroy.
        if (!isFinishing()) finish();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        finishing = false;
    }

    /**
     * Releases the live view, closes all activities tracked by the application, and posts a
     * NeedRefresh event to other subscribers.
     */
    @Override
    public void finish() {
        super.finish();
        if (deviceFragment != null) {
            ((ObveRaFragment) deviceFragment).releaseLiveView();
        }
        BabyApplication.getInstance().finishAllActivities();
        finishing = true;
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
    }

    @Override
    public void onResolutionSelected(int position) {
        currentPage = position;
    }

    /**
     * On failure, a reconnect is scheduled 2000 ms later on a Handler for the calling thread's
     * looper. Received data is saved to the playback database under the user id and camera
     * nickname.
     */
    public final RDTHelper.RDTListener rdtListener = new RDTHelper.RDTListener() {
        @Override
        public void connect(int code) {
            new StringBuilder().append("RDTHelper connect...").append(code);
        }

        @Override
        public void failed(int code) {
            new StringBuilder().append("RDTHelper failed...").append(code);
            new Handler().postDelayed(() -> RDTHelper.getInstance().connect(), 2000L);
        }

        @Override
        public void receive(byte[] data) {
            PlaybackDBHelper.saveFile(data, userUid, camera.getDeviceNickname());
        }
    };

    /**
     * Lets fragments observe every touch that reaches this activity.
     */
    public interface TouchListener {
        boolean dispatchTouch(MotionEvent event);
    }

    public final ArrayList<TouchListener> touchListeners = new ArrayList<>();

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (TouchListener listener : touchListeners) {
            listener.dispatchTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

}
