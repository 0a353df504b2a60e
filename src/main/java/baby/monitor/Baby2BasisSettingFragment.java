/*
 * Shows and edits the settings of one camera: it reads the device id, name and permission status
 * from the launch intent, and fills the page from the device info held by the application. Changes
 * go to the device as text commands over the session's IO control channel, and JSON replies
 * replace that shared info. onCreateView builds the page and onResume picks up the camera and
 * session and registers the reply listener; onPause and onHiddenChanged detach it again. Replies
 * may arrive off the main thread, so they are handed to a main-looper handler as message 99, which
 * redraws the SD card, firmware and AI rows. A firmware check asks the server for the newest file
 * and compares it with the device version on a background thread.
 */
package baby.monitor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import b4.GuideHelper;
import e4.GuideListener;
import f4.GuideComponent;
import g9.SmartGuideComponent;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.google.gson.Gson;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.activity.BabyPro2CameraInfoActivity;
import com.bridarex.babypro2.activity.BabyPro2DailyMomentActivity;
import com.bridarex.babypro2.activity.BabyPro2DeviceSetActivity;
import com.bridarex.babypro2.activity.BabyPro2FirmwareUpdateNewActivity;
import com.bridarex.babypro2.activity.BabyPro2MessageNotifyActivity;
import com.bridarex.babypro2.activity.BabyPro2PlayBackActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.FirmwareVersionBean;
import com.bridarex.baselib.dialog.CommonDialog;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.blankj.utilcode.util.NetworkUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.device.util.DeviceUnbindHelper;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.device_share.manager.DeviceShareLauncher;

import dd.AvCallback;
import dd.IotcSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.RequestBody;

import s9.UrlBuilder;
import u1.ARouter;
import app.dialog2.UnbindDialog;
import w9.ConfirmDialogListener;
import we.Unit;

/**
 * One fragment serves as the click listener for every row, and onClick dispatches on the view id.
 */
public class Baby2BasisSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Device version with anything from the first "/" on removed. It is written both on the main
     * thread and on the background thread in fetchLatestFirmwareVersion.
     */
    private volatile String currentVersion;//当前版本
    /**
     * Number taken from the server's firmware file name. It stays empty until a check succeeds,
     * and an empty value makes the integer comparison fail, so no update is reported.
     */
    private String latestVersion = "";//最新版本
    /**
     * Becomes true once a newer firmware has been found and CHECK_UPDATE sent. Message 99 then
     * stops asking the server again.
     */
    private volatile boolean updateAvailable;

    /**
     * Host activity passed in by the caller; it is used for dialogs, toasts, navigation and the
     * attachRequests/cancelRequests pair around network and device work.
     */
    private final BaseActivity activity;
    private View rootView;
    private TextView cameraNameText;
    private RelativeLayout playbackLayout;
    private RelativeLayout smileLayout;
    private TextView smileText;
    private RelativeLayout formatSdCardLayout;
    private TextView sdcardStatusText;
    private RelativeLayout cameraInfoLayout;
    private RelativeLayout cameraSettingLayout;
    private RelativeLayout networkTimingLayout;
    private RelativeLayout firmwareUpdateLayout;
    private RelativeLayout resetWifiLayout;
    private RelativeLayout resetCameraLayout;
    private RelativeLayout cameraShareLayout;
    private RelativeLayout instructionsLayout;
    private TextView unbindButton;
    private SwitchCompat aiSwitch;
    private RelativeLayout cameraNameLayout;
    private TextView firmwareTipsText;
    private RadioGroup recordDurationGroup;
    private RelativeLayout messageNotifyLayout;
    private RelativeLayout aiCheckLayout;
    /**
     * Set from outside through setSmartGuideView and read only by showGuideIfNeeded during
     * onCreateView. It must be set before the view is created to take part in the guide.
     */
    private View smartGuideView;
    private String deviceId = "";
    private String deviceName = "";
    /**
     * Read from the intent extra "permissionStatus" (default 0) and passed unchanged to the unbind
     * helper.
     */
    private int permissionStatus;
    /**
     * The camera and the session below are both null until the first onResume, which re-reads them
     * from the application each time. sendDeviceCommand relies on camera being set whenever the
     * session reports itself online.
     */
    private MyCamera camera;
    private IotcSession session;
    private final Intent launchIntent;
    /**
     * Created on the first unbind tap and reused for later taps; onDestroyView dismisses it.
     */
    private UnbindDialog actionRunner;
    /**
     * Scene returned by the rename screen. When it is set, it takes priority over the camera's own
     * scene the next time the rename screen is opened.
     */
    private String deviceScene;//设备场景

    /**
     * Only stores the intent and host; the extras are read later, in onCreateView.
     */
    public Baby2BasisSettingFragment(Intent intent, BaseActivity baseActivity) {
        this.launchIntent = intent;
        activity = baseActivity;
    }

    /**
     * Puts the trimmed name currently shown on the page into the result, so a rename done here
     * reaches the caller. It needs the view to exist, because cameraNameText is only bound in
     * onCreateView.
     */
    public Intent createResultIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("deviceName", cameraNameText.getText().toString().trim());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Only request code 1 with extras is handled. The scene is always overwritten, even with null,
     * and pushed to the camera, but the name is applied only when it is non-empty, so a blank
     * result keeps the old name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null && intent.getExtras() != null) {
            if (requestCode == 1) {
                String deviceName = intent.getExtras().getString("deviceName");
                deviceScene = intent.getExtras().getString("intent_device_scene");
                if (camera != null) {
                    camera.j1(deviceScene);
                }
                if (!TextUtils.isEmpty(deviceName)) {
                    this.deviceName = deviceName;
                    cameraNameText.setText(deviceName);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are bound first, and the intent is read before
        // setupClickListeners writes deviceName into the name text. The guide comes last because
        // it highlights rows that must already be bound.
        rootView = inflater.inflate(R.layout.babypro2_fragment_basis_setting, container, false);
        bindViews();
        readIntentArguments();
        setupClickListeners();
        setupListeners();
        showGuideIfNeeded();
        return rootView;
    }

    /**
     * 初始化view
     */
    private void bindViews() {
        cameraNameText = rootView.findViewById(R.id.tv_camera_name);
        firmwareTipsText = rootView.findViewById(R.id.update_firmware_tips);
        playbackLayout = rootView.findViewById(R.id.rl_playback);
        smileText = rootView.findViewById(R.id.tv_smile);
        smileLayout = rootView.findViewById(R.id.rl_smile);
        aiSwitch = rootView.findViewById(R.id.switch_button_ai);
        recordDurationGroup = rootView.findViewById(R.id.recordDurationRg);
        formatSdCardLayout = rootView.findViewById(R.id.rl_format_sd_card);
        sdcardStatusText = rootView.findViewById(R.id.tv_sdcard_status);
        resetCameraLayout = rootView.findViewById(R.id.rl_reset_camera);
        cameraInfoLayout = rootView.findViewById(R.id.rl_camera_info);
        cameraNameLayout = rootView.findViewById(R.id.rl_camera_name);
        cameraSettingLayout = rootView.findViewById(R.id.rl_camera_setting);
        networkTimingLayout = rootView.findViewById(R.id.rl_network_timing);
        firmwareUpdateLayout = rootView.findViewById(R.id.rl_firmware_update);
        resetWifiLayout = rootView.findViewById(R.id.rl_reset_wifi);
        cameraShareLayout = rootView.findViewById(R.id.rl_camera_share);
        instructionsLayout = rootView.findViewById(R.id.rl_instructions);
        unbindButton = rootView.findViewById(R.id.camera_unbind);
        messageNotifyLayout = rootView.findViewById(R.id.rl_message_notify);
        aiCheckLayout = rootView.findViewById(R.id.rl_ai_check);
    }

    /**
     * 是否显示引导提示
     */
    private void showGuideIfNeeded() {
        // Any non-empty stored flag skips the guide. The flag is written right after show() is
        // called, not on dismissal, so leaving the guide early still marks it as seen.
        if (!TextUtils.isEmpty(SpUtils.getString(activity, "babypro2_setting_guid"))) {
            return;
        }
        // Three pages in turn, highlighting playback, sharing and the external smart view. The
        // last one is offset by 45 and uses its own component placed below the highlight.
        GuideHelper.with(activity)
                .setLabel("BabyPro2SettingGuide")
                .alwaysShow(false)
                .addGuidePage(GuidePage.newInstance().addHighLight(playbackLayout, HighLight.Shape.RECTANGLE, 0, 0, new GuideComponent(R.layout.babypro2_view_guide_review, Gravity.TOP)))
                .addGuidePage(GuidePage.newInstance().addHighLight(cameraShareLayout, HighLight.Shape.RECTANGLE, 0, 0, new GuideComponent(R.layout.babypro2_view_guide_share, Gravity.TOP)))
                .addGuidePage(GuidePage.newInstance().addHighLight(smartGuideView, HighLight.Shape.RECTANGLE, 0, 45, new SmartGuideComponent(R.layout.babypro2_view_guide_smart, Gravity.BOTTOM)))
                .setOnGuideChangedListener(new GuideListener() {
                    @Override
                    public void onShown(Controller controller) {
                        // The status bar turns white while the guide is on screen; onDismissed
                        // leaves it as it is.
                        activity.getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                    }

                    @Override
                    public void onDismissed(Controller controller) {

                    }
                }).show();
        SpUtils.putString(activity, "babypro2_setting_guid", "done");
    }


    /**
     * 初始化监听器
     */
    private void setupListeners() {
        // The stored duration is checked before the listener is attached, so this first check()
        // does not send a SET_RECORD_TIMES command to the device.
        updateRecordDurationSelection();
        recordDurationGroup.setOnCheckedChangeListener(this::onRecordDurationChanged);
    }

    /**
     * Maps RECORDTIME "15", "30" or "60" to its radio button. Any other value, or missing basis
     * info, leaves the current selection as it is.
     */
    private void updateRecordDurationSelection() {
        if (BabyPro2Application.getBasisInfo() == null) {
            return;
        }
        String recordtime = BabyPro2Application.getBasisInfo().getRECORDTIME();
        if ("15".equals(recordtime)) {
            recordDurationGroup.check(R.id.duration15s);
        } else if ("30".equals(recordtime)) {
            recordDurationGroup.check(R.id.duration30s);
        } else if ("60".equals(recordtime)) {
            recordDurationGroup.check(R.id.duration60s);
        }
    }

    /**
     * 读取DeviceID,DeviceName,权限状态
     */
    private void readIntentArguments() {
        // With no intent or no extras the host activity is finished, and deviceId stays "".
        if (launchIntent == null) {
            ActivityNavigator.finishActivity(activity);
            return;
        }
        Bundle bundle = launchIntent.getExtras();
        if (bundle == null) {
            ActivityNavigator.finishActivity(activity);
            return;
        }
        deviceId = bundle.getString("deviceId", "");
        deviceName = bundle.getString("deviceName", "");
        permissionStatus = bundle.getInt("permissionStatus", 0);

        Baby2BasisInfoBean baby2BasisInfoBean = BabyPro2Application.getBasisInfo();
        if (baby2BasisInfoBean == null) {
            return;
        }
        // FIRMWARE "1" means an upgrade is running: the tip is shown and no version check starts.
        // Otherwise a VER such as "205/abc" becomes "205". On the first creation camera is still
        // null here, because it is assigned in onResume, so the fetch returns at once and the
        // check runs later from message 99.
        if ("1".equals(baby2BasisInfoBean.getFIRMWARE())) {//升级中
            firmwareTipsText.setVisibility(View.VISIBLE);
        } else {
            if (baby2BasisInfoBean.getVER() != null && baby2BasisInfoBean.getVER().contains("/")) {
                currentVersion = baby2BasisInfoBean.getVER().substring(0, baby2BasisInfoBean.getVER().indexOf("/"));
            } else {
                currentVersion = baby2BasisInfoBean.getVER();
            }
            firmwareTipsText.setVisibility(View.GONE);
            fetchLatestFirmwareVersion(); //检查新固件
        }

        // SD_STATE "1" (no card) disables formatting and "2" shows an error with formatting
        // allowed. Every other value, including null, counts as normal.
        if ("1".equals(baby2BasisInfoBean.getSD_STATE())) { //无卡
            sdcardStatusText.setText(getString(R.string.setting_no_sd_card));
            formatSdCardLayout.setEnabled(false);
        } else if ("2".equals(baby2BasisInfoBean.getSD_STATE())) {
            sdcardStatusText.setText(getString(R.string.sdcard_err));
            formatSdCardLayout.setEnabled(true);
        } else {
            sdcardStatusText.setText("正常");
            formatSdCardLayout.setEnabled(true);
        }
        refreshSettingsUi();
    }

    /**
     * 设置view的事件监听
     */
    private void setupClickListeners() {
        // A missing or empty name shows as an empty label.
        cameraNameText.setText(!TextUtils.isEmpty(deviceName) ? deviceName : "");
        cameraNameText.setSelected(true);
        cameraInfoLayout.setOnClickListener(this);
        cameraNameLayout.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        cameraSettingLayout.setOnClickListener(this);
        networkTimingLayout.setOnClickListener(this);
        firmwareUpdateLayout.setOnClickListener(this);
        resetWifiLayout.setOnClickListener(this);
        cameraShareLayout.setOnClickListener(this);
        instructionsLayout.setOnClickListener(this);
        unbindButton.setOnClickListener(this);
        smileLayout.setOnClickListener(this);
        formatSdCardLayout.setOnClickListener(this);
        aiSwitch.setOnClickListener(this);
        resetCameraLayout.setOnClickListener(this);
        messageNotifyLayout.setOnClickListener(this);
    }


    /**
     * 固件升级
     */
    private void openFirmwareUpdate() {
        // The update screen gets only the device id; the version check on this page does not pass
        // its result along.
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);//更新固件
        ActivityNavigator.startActivity(activity, BabyPro2FirmwareUpdateNewActivity.class, args);
    }

    /**
     * 设置
     */
    private void openDeviceSettings() {
        // Opens the shared device settings screen with the flag "BABY2" in its extras.
        Bundle args = new Bundle();
        args.putString("FLAG_AROUT", "BABY2");//BABY2
        ActivityNavigator.startActivity(activity, BabyPro2DeviceSetActivity.class, args);
    }


    /**
     * 设置录制时长
     */
    private void onRecordDurationChanged(RadioGroup group, int checkedId) {
        // Sends SET_RECORD_TIMES with 15, 30 or 60 seconds. The stored RECORDTIME is not changed
        // here; it changes when the device's JSON reply replaces the basis info.
        if (isDeviceOnline()) {
            if (checkedId == R.id.duration15s) {
                sendDeviceCommand("SET_RECORD_TIMES,15");
            } else if (checkedId == R.id.duration30s) {
                sendDeviceCommand("SET_RECORD_TIMES,30");
            } else if (checkedId == R.id.duration60s) {
                sendDeviceCommand("SET_RECORD_TIMES,60");
            }
        } else {
            // When the device is offline, the user's choice is undone by checking the stored value
            // again before the toast is shown.
            updateRecordDurationSelection();
            ToastUtil.showDefault(activity, activity.getResources().getString(R.string.device_not_online_tips));
        }
    }


    /**
     * 解绑
     */
    private Unit requestPermissionSettings() {
        // Returns Unit so that a method reference fits the callback UnbindDialog.show expects. The
        // actual unbinding is done in openPermissionSettings.
        openPermissionSettings();
        return Unit.INSTANCE;
    }

    /**
     * 重置设备
     */
    private void reportResetEvent(String deviceId) {
        // Shows the request state and posts the signed device id to the resetEvent endpoint. On
        // failure only the request state is cleared.
        activity.attachRequests();
        String url = UrlBuilder.buildUrl("event/app/baby/resetEvent", 0);
        String json = DeviceRequestParams.signDeviceId(deviceId);
        RequestBody requestBody = UrlParamUtil.toDataMap(json);
        OkHttp3Utils.getInstance().post(url, requestBody, new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean response) {
                activity.cancelRequests();
                // Navigates to the main screen 2 s after success. onPause clears every handler
                // callback, so if the page pauses before then, this navigation is dropped.
                handler.postDelayed(() -> gotoMain(), 2000);
            }

            @Override
            public void onError(Call call, IOException e) {
                activity.cancelRequests();
            }
        });
    }

    private void gotoMain() {
        ARouter.getInstance().build("/app/MainActivity").navigation();
    }

    /**
     * 解绑设备
     */
    private void openPermissionSettings() {
        // The unbind is handed to the shared helper with the permission status from the intent,
        // the constant 9 and the device id.
        DeviceUnbindHelper.INSTANCE.unbindDeviceFromActivity(activity,
                permissionStatus, 9, deviceId);
    }

    /**
     * Posts message 0 carrying the remaining count; a count of zero or less posts nothing. A true
     * flag sends it at once and a false one after 10 s. For example, (3, true) makes the handler
     * send FORMAT_SDCARD at 0 s, 10 s and 20 s, with counts 3, 2 and 1, and stop at 0.
     */
    private void scheduleFormatCountdown(int countdown, boolean useDelay) {
        if (countdown > 0) {
            Message message = new Message();
            message.what = 0;
            message.arg1 = countdown;
            if (useDelay) {
                handler.sendMessage(message);
            } else {
                handler.sendMessageDelayed(message, 10000);
            }
        }
    }

    /**
     * Commands are dropped silently while the device is offline, so callers that need feedback
     * check isDeviceOnline first.
     */
    private void sendDeviceCommand(String content) {
        if (!isDeviceOnline()) {
            return;
        }
        // The text goes through the encryption step, keyed by the camera's IP address, then
        // becomes bytes in the platform default charset and is sent on channel 0 with type 800.
        session.sendIOCtrl(0, 800, EncryptUtils.INSTANCE.encryptIfEnabled(content, camera.getIpAddress(), true).getBytes());
    }

    /**
     * Called with false before opening another screen, to block repeated taps. Message 100, posted
     * from onResume, turns the rows back on.
     */
    private void setLayoutsEnabled(boolean enabled) {
        cameraInfoLayout.setClickable(enabled);
        cameraInfoLayout.setFocusable(enabled);
        cameraInfoLayout.setEnabled(enabled);

        instructionsLayout.setClickable(enabled);
        instructionsLayout.setFocusable(enabled);
        instructionsLayout.setEnabled(enabled);

        cameraShareLayout.setClickable(enabled);
        cameraShareLayout.setFocusable(enabled);
        cameraShareLayout.setEnabled(enabled);

        firmwareUpdateLayout.setClickable(enabled);
        firmwareUpdateLayout.setFocusable(enabled);
        firmwareUpdateLayout.setEnabled(enabled);

        cameraSettingLayout.setClickable(enabled);
        cameraSettingLayout.setFocusable(enabled);
        cameraSettingLayout.setEnabled(enabled);

        cameraNameLayout.setClickable(enabled);
        cameraNameLayout.setFocusable(enabled);
        cameraNameLayout.setEnabled(enabled);

        aiCheckLayout.setClickable(enabled);
        aiCheckLayout.setFocusable(enabled);
        aiCheckLayout.setEnabled(enabled);
    }

    /**
     * Works only from the stored basis info and does nothing when that is null. Both views are
     * null-checked because onResume can call this before the view exists.
     */
    private void refreshSettingsUi() {
        Baby2BasisInfoBean baby2BasisInfoBean = BabyPro2Application.getBasisInfo();
        if (baby2BasisInfoBean == null) {
            return;
        }
        String snapShot = baby2BasisInfoBean.getSNAPSHOT();
        String aiBox = baby2BasisInfoBean.getAIBOX();
        if (smileText != null) {
            // A SNAPSHOT of anything but "0", including null, reads as set.
            String smileStatus = !"0".equals(snapShot) ? getResources().getString(R.string.baby_have_setting) : getResources().getString(R.string.baby_not_setting);
            smileText.setText(TextUtils.isEmpty(smileStatus) ? "" : smileStatus);
        }
        if (aiSwitch != null) {
            // AIBOX "1" turns the switch off; "0", null and any other value turn it on. This
            // matches onClick, where an unchecked switch sends DISABLE_AIBOX,1.
            if ("0".equals(aiBox)) {
                aiSwitch.setChecked(true);
            } else if ("1".equals(aiBox)) {
                aiSwitch.setChecked(false);
            } else {
                aiSwitch.setChecked(true);
            }
        }
    }

    /**
     * 显示确认对话框
     */
    private void showConfirmDialog(int type, String title) {
        // The type decides what confirming does. Only type 5 makes the dialog persistent, and
        // within this class only types 2, 4 and 6 are passed in, all from onClick.
        String negative = activity.getResources().getString(R.string.Cancel);
        String confirm = activity.getResources().getString(R.string.confirm);
        boolean isVertical = type == 5;
        CommonDialog.getOrCreate(activity).setTitle("")
                .setPersistent(isVertical)
                .setContentAndColor(title, activity.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(negative, activity.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, activity.getResources().getColor(R.color.color_remove, null))
                .setListener(new ConfirmDialogListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // Cancelling only dismisses the dialog. An unknown type dismisses it and
                        // does nothing else.
                        switch (type) {
                            case 1://解绑
                                openPermissionSettings();
                                break;
                            case 2://格式化Sdcard
                                // The three-step format countdown starts at once, and the reset
                                // event is reported in parallel; its success leads to the main
                                // screen after 2 s.
                                scheduleFormatCountdown(3, true);
                                reportResetEvent(deviceId);
                                break;
                            case 3://取消侦测
                                sendDeviceCommand("BLOCK_DETECT,0");
                                break;
                            case 4:
                                sendDeviceCommand("RESET_WIFI");
                                // The command is sent first, and the host closes and the main
                                // screen opens 1 s later. A pause within that second clears this
                                // callback.
                                handler.postDelayed(() -> {
                                    activity.finish();
                                    ARouter.getInstance().build("/app/MainActivity").navigation();
                                }, 1000);
                                break;
                            case 5:
                                sendDeviceCommand("FACE_SNAPSHOT,0");
                                break;
                            case 6:
                                sendDeviceCommand("REBOOT_DEVICE");
                                handler.postDelayed(() -> {
                                    activity.finish();
                                    ARouter.getInstance().build("/app/MainActivity").navigation();
                                }, 1000);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * 检测是否需要解绑
     */
    private void startUnbind() {
        // The callback runs the unbind through requestPermissionSettings.
        if (actionRunner == null) {
            actionRunner = new UnbindDialog(activity);
        }
        actionRunner.show(this::requestPermissionSettings);
    }

    /**
     * Registered on the session in onResume and when the fragment is shown again; it is removed in
     * onPause, when hidden, and before opening some screens.
     */
    private final AvCallback ioCtrlListener = new AvCallback() {
        @Override
        public void receiveSessionInfo(IotcSession session, int resultCode) {
            activity.cancelRequests();
            // Every session update clears the request state, but only result code 2 asks the
            // device to report with CHECK_ONLINE.
            if (2 == resultCode) {
                sendDeviceCommand("CHECK_ONLINE");
            }
        }

        @Override
        public void receiveIOCtrlData(IotcSession session, int av_chan_id, int result, byte[] data) {
            // Bytes are decoded as UTF-8, and the U+FFFD characters that invalid bytes turn into
            // are removed. Replies that are not JSON are ignored.
            String dataJson = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");

            if (JsonUtil.isJsonString(dataJson)) {
                Baby2BasisInfoBean baby2BasisInfoBean = new Gson().fromJson(dataJson, Baby2BasisInfoBean.class);
                // Each reply replaces the whole shared info, and fields missing from that JSON
                // take Gson's defaults. Message 99 then does the UI work on the main thread.
                BabyPro2Application.setBasisInfo(baby2BasisInfoBean);
                handler.sendEmptyMessage(99);
            }
        }
    };

    /**
     * True only with a session whose channel 0 and session are both connected.
     */
    private boolean isDeviceOnline() {
        if (session == null) {
            return false;
        }
        return session.isChannelConnected(0) && session.isConnected();
    }

    /**
     * Does nothing until camera is set. The request carries the camera's device type; onError is
     * empty, so a failed request sets nothing and tries nothing again.
     */
    private void fetchLatestFirmwareVersion() {
        if (camera == null) {
            return;
        }
        String url = UrlBuilder.buildUrl("ota/ota/app/getNewVersion", 0);
        String params = RequestParamBuilder.buildDeviceTypeParams(camera.A0());
        RequestBody requestBody = UrlParamUtil.toDataMap(params);

        OkHttp3Utils.getInstance().post(url, requestBody, new JsonCallback<FirmwareVersionBean>() {
            // Runs on its own thread: it polls every 100 ms until basis info exists, then compares
            // versions. This loop has no timeout.
            private void resolveVersion() {
                // 等待设备基础信息就绪
                while (BabyPro2Application.getBasisInfo() == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                String ver = BabyPro2Application.getBasisInfo().getVER();
                if (ver == null) {
                    return;
                }
                // "205/x" becomes "205"; a VER with no "/" is used whole.
                if (ver.contains("/")) {
                    currentVersion = ver.substring(0, ver.indexOf("/"));
                } else {
                    currentVersion = ver;
                }
                try {
                    // Both versions are compared as integers. For example, "207" against "205"
                    // sends CHECK_UPDATE,207 and sets updateAvailable. A non-numeric value, such
                    // as the empty initial latestVersion, raises NumberFormatException, which is
                    // caught, so nothing is sent.
                    if (Integer.parseInt(latestVersion) > Integer.parseInt(currentVersion)) {//有更新
                        sendDeviceCommand("CHECK_UPDATE," + latestVersion);
                        updateAvailable = true;
                    }
                } catch (NumberFormatException e) {
                }
            }

            @Override
            public void onSuccess(FirmwareVersionBean response) {
                if (response == null) {
                    ToastUtil.showCenter(activity, getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                if (response.getIs_success() == 1) {
                    // Takes the text between the first "." and ".zip". For example, "fw.207.zip"
                    // gives substring(3, 6) = "207". Without ".zip", the previous latestVersion is
                    // kept.
                    if (response.getData().contains(".zip")) {
                        latestVersion = response.getData().substring(response.getData().indexOf(".") + 1, response.getData().indexOf(".zip"));
                    }
                    new Thread(this::resolveVersion).start();
                }
            }

            @Override
            public void onError(Call call, IOException e) {

            }
        });
    }

    /**
     * The request state is cleared after the view is torn down, so a pending network call does not
     * leave it shown.
     */
    @Override
    public void onDestroyView() {
        if (actionRunner != null) {
            actionRunner.dismiss();
        }
        super.onDestroyView();
        activity.cancelRequests();
    }

    /**
     * Takes effect only if called before onCreateView runs showGuideIfNeeded.
     */
    public void setSmartGuideView(View view) {
        smartGuideView = view;
    }


    /**
     * Replies are handled only while the fragment is visible. Nothing is registered when the
     * session is still null.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (session != null) {
            if (hidden) {
                session.unregisterListener(ioCtrlListener);
            } else {
                session.registerListener(ioCtrlListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
            session.unregisterListener(ioCtrlListener);
        }
        // Clears every pending message and callback: the format countdown, message 100 and the
        // delayed navigations.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every message is consumed by returning true. Message 100 re-enables the rows and asks the
     * device to report, message 0 runs the format countdown, and message 99 redraws from fresh
     * basis info.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 100) {
                sendDeviceCommand("CHECK_ONLINE");
                setLayoutsEnabled(true);
            } else if (msg.what == 0) {//格式化卡
                // Each step sends one FORMAT_SDCARD and schedules the next with one less, 10 s
                // later, until the count reaches 0.
                int times = msg.arg1 - 1;
                sendDeviceCommand("FORMAT_SDCARD");
                scheduleFormatCountdown(times, false);
            } else if (msg.what == 99) { //刷新页面数据
                // The basis info read here was just stored by receiveIOCtrlData, which sends 99
                // only after setBasisInfo.
                activity.cancelRequests();
                Baby2BasisInfoBean baby2BasisInfoBean = BabyPro2Application.getBasisInfo();
                //sd卡状态
                String SdState = baby2BasisInfoBean.getSD_STATE();
                if ("1".equals(SdState)) {
                    sdcardStatusText.setText(getString(R.string.playback_no_sdcard));
                    formatSdCardLayout.setEnabled(false);
                } else if ("2".equals(SdState)) {
                    sdcardStatusText.setText(getString(R.string.sdcard_err));
                    formatSdCardLayout.setEnabled(true);
                } else {
                    sdcardStatusText.setText(getString(R.string.simcam_sd_normal));
                    formatSdCardLayout.setEnabled(true);
                }
                String ver = BabyPro2Application.getBasisInfo().getVER();
                if ("1".equals(BabyPro2Application.getBasisInfo().getFIRMWARE())) {//升级中
                    firmwareTipsText.setVisibility(View.VISIBLE);
                } else {
                    // An empty VER keeps the old currentVersion. Until an update has been found,
                    // each reply starts a new server check.
                    if (!TextUtils.isEmpty(BabyPro2Application.getBasisInfo().getVER())) {
                        if (ver.contains("/")) {
                            currentVersion = ver.substring(0, ver.indexOf("/"));
                        } else {
                            currentVersion = ver;
                        }
                        firmwareTipsText.setVisibility(View.GONE);
                        if (!updateAvailable) {
                            fetchLatestFirmwareVersion(); //检查新固件
                        }
                    }
                }
                // A reply to CHECK_UPDATE that reports an upgrade in progress shows the tip.
                if ("CHECK_UPDATE".equals(BabyPro2Application.getBasisInfo().getREQUEST_CMD())) {
                    if ("1".equals(BabyPro2Application.getBasisInfo().getFIRMWARE())) {//升级中
                        firmwareTipsText.setVisibility(View.VISIBLE);
                    }
                }
                refreshSettingsUi();
            }
            return true;
        }
    };

    /**
     * Must stay below messageCallback: field initializers run top to bottom, and naming it earlier
     * would not compile. The main looper keeps all message handling on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), messageCallback);

    /**
     * 界面中部分布局的点击事件
     */
    @Override
    public void onClick(View v) {
        // Rows that open another screen disable the page first, and some also detach the reply
        // listener until onResume attaches it again. Actions on the device itself check the
        // phone's network, then the device's connection, then ask for confirmation.
        int viewId = v.getId();
        if (viewId == R.id.rl_camera_info) {//设备信息
            setLayoutsEnabled(false);
            if (session != null) {
                session.unregisterListener(ioCtrlListener);
            }
            ActivityNavigator.startActivity(activity, BabyPro2CameraInfoActivity.class, null);
        } else if (viewId == R.id.rl_playback) {//录像回放
            // Playback is refused only when SD_STATE is "1"; missing basis info lets it open.
            if (BabyPro2Application.getBasisInfo() != null && "1".equals(BabyPro2Application.getBasisInfo().getSD_STATE())) {//无卡
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.playback_no_sdcard));
            } else {
                setLayoutsEnabled(false);
                if (session != null) {
                    session.unregisterListener(ioCtrlListener);
                }
                ActivityNavigator.startActivity(activity, BabyPro2PlayBackActivity.class, null);

            }
        } else if (viewId == R.id.rl_camera_name) {//设备命名
            setLayoutsEnabled(false);
            String currentDeviceName = cameraNameText.getText().toString().trim();
            // The scene sent to rename comes, in order of preference, from the last rename result,
            // then the camera, then the default string.
            String deviceSceneValue = (camera != null && !TextUtils.isEmpty(camera.K0()))
                    ? camera.K0()
                    : getString(R.string.scene_default);
            Router.navigateToRenameDevice(
                    activity,
                    9,
                    StringUtils.getString(R.string.baby_setting_name_settings),
                    deviceId,
                    currentDeviceName,
                    TextUtils.isEmpty(deviceScene) ? deviceSceneValue : deviceScene,
                    1
            );
        } else if (viewId == R.id.rl_camera_setting) {//设备设置
            setLayoutsEnabled(false);
            openDeviceSettings();
        } else if (viewId == R.id.rl_firmware_update) {//固件升级
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.no_net));
                return;
            }
            setLayoutsEnabled(false);
            openFirmwareUpdate();
        } else if (viewId == R.id.rl_smile) {
            setLayoutsEnabled(false);
            if (session != null) {
                session.unregisterListener(ioCtrlListener);
            }
            ActivityNavigator.startActivity(activity, BabyPro2DailyMomentActivity.class, null);
        } else if (viewId == R.id.rl_format_sd_card) {//Sdcard格式化
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(2, activity.getResources().getString(R.string.format_sd_card_prompt));
            } else {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (viewId == R.id.rl_reset_wifi) {//重置WIFI
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(4, activity.getResources().getString(R.string.setting_reset_wifi_prompt));
            } else {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (viewId == R.id.rl_reset_camera) {//重启
            if (!NetworkUtils.isConnected()) {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(6, activity.getResources().getString(R.string.camera_restart));
            } else {
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (viewId == R.id.switch_button_ai) {//AI侦测
            if (isDeviceOnline()) {
                // The switch has already toggled when the click arrives, so isChecked is the new
                // state. Checked sends DISABLE_AIBOX,0 and unchecked sends DISABLE_AIBOX,1.
                if (!aiSwitch.isChecked()) {
                    sendDeviceCommand("DISABLE_AIBOX,1");
                } else {
                    sendDeviceCommand("DISABLE_AIBOX,0");
                }
            } else {
                // While offline, the toggle is undone so the switch keeps showing the last known
                // state.
                aiSwitch.setChecked(!aiSwitch.isChecked());
                ToastUtil.showDefault(activity, activity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (viewId == R.id.rl_camera_share) {//设备分享
            setLayoutsEnabled(false);
            DeviceShareLauncher.INSTANCE.openManageActivity(
                    activity,
                    9,
                    deviceId,
                    deviceName
            );
        } else if (viewId == R.id.rl_instructions) {//使用说明
            setLayoutsEnabled(false);
            X5WebLauncher.openInstructions(activity);
        } else if (viewId == R.id.rl_message_notify) {
            setLayoutsEnabled(false);
            if (session != null) {
                session.unregisterListener(ioCtrlListener);
            }
            ActivityNavigator.startActivity(activity, BabyPro2MessageNotifyActivity.class, null);
        } else if (viewId == R.id.camera_unbind) {//解绑
            startUnbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are taken afresh on each resume, so a session the application replaced while this
        // page was paused is picked up.
        camera = BabyPro2Application.getCamera();
        session = BabyPro2Application.getSession();
        if (session != null) {
            session.registerListener(ioCtrlListener);
        }
        // The 100 ms delay posts message 100, which re-enables the rows disabled before leaving
        // and sends CHECK_ONLINE so the device reports its current state.
        handler.sendEmptyMessageDelayed(100, 100);
        refreshSettingsUi();
    }
}
