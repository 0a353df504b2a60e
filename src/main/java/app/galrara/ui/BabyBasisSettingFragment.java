/*
 * Settings screen for one baby camera. It reads the device id, name and permission status from the
 * host intent. It shows SD card, firmware, snapshot and AI state from the basis info held in
 * BabyPro2Application, and it sends text commands to the camera through a StreamClient channel.
 * Replies reach cameraListener, are merged into the shared basis info, and are then turned into
 * view updates by message 99 on a main-looper handler. onResume picks up the camera and session,
 * registers the listener and posts message 100, which sends CHECK_ONLINE and re-enables the
 * controls. onPause unregisters the listener and drops every pending handler message.
 */
package app.galrara.ui;

import android.app.Dialog;
import android.content.Context;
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

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.DalleNex.IOTC.MyCamera;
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
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.DeviceRequestParams;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.JsonUtil;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.blankj.utilcode.util.StringUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.TrafficSpeedMonitor;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.device.util.DeviceUnbindUtils;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.device_share.manager.DeviceShareLauncher;

import app.config.ServerConfig;

import kotlin.Unit;

import com.app.hubert.guide.model.RelativeGuide;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import listener.DialogActionListener;

import okhttp3.Call;

import app.dialog2.UnbindDialog;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;

public class BabyBasisSettingFragment extends Fragment implements View.OnClickListener {
    public Intent argsIntent;
    public BaseActivity baseActivity;
    public View smartGuideView;
    public String deviceId = "";
    public String deviceName = "";
    public MyCamera camera;
    public StreamClient cameraSession;
    /**
     * Written both by the worker thread in fetchLatestFirmware and by the handler on the main
     * looper. It holds the part of VER before the first "/", so a VER of "120/b" gives "120".
     */
    public volatile String firmwareVersion;
    public String deviceScene;
    /**
     * Set to true by the worker thread once CHECK_UPDATE has been sent. Message 99 reads it so
     * that it stops asking the server again.
     */
    public volatile boolean hasNewFirmware;
    /**
     * Holds the text between the first "." and ".zip" of the server reply. It stays "" when the
     * reply has no ".zip", and then the integer comparison fails and is skipped.
     */
    public String latestFirmwareVersion = "";
    /**
     * Read from the extras with a default of 0 and passed on unchanged to the unbind call.
     */
    public int permissionStatus;
    /**
     * Created on first use in showUnbindDialog and dismissed in onDestroy.
     */
    public UnbindDialog loadingHelper;
    public TextView cameraNameText;
    public TextView sdcardStatusText;
    public TextView firmwareTipsText;
    public RelativeLayout playbackLayout;
    public RelativeLayout smileLayout;
    public TextView smileText;
    public SwitchCompat aiSwitch;
    public RadioGroup recordDurationGroup;
    public RelativeLayout cameraInfoLayout;
    public RelativeLayout formatSdcardLayout;
    public RelativeLayout resetCameraLayout;
    public RelativeLayout cameraNameLayout;
    public RelativeLayout cameraSettingLayout;
    public RelativeLayout networkTimingLayout;
    public RelativeLayout firmwareUpdateLayout;
    public RelativeLayout resetWifiLayout;
    public RelativeLayout cameraShareLayout;
    public RelativeLayout instructionsLayout;
    public RelativeLayout aiCheckLayout;
    public TextView unbindText;
    public RelativeLayout messageNotifyLayout;
    public View rootView;
    /**
     * Registered in onCreateView. The rename screen's result comes back through it to
     * onDeviceRenamed.
     */
    public androidx.activity.result.ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Added to the session in onResume and when the fragment is shown again. It is removed in
     * onPause, when hidden, and just before leaving for the detail screens, so replies stop
     * updating this screen while it is not visible.
     */
    public final CameraDataCallback cameraListener = new CameraDataCallback() {

        @Override
        public void receiveIOCtrlData(StreamClient c, int avChannel, int avIOCtrlMsgType, byte[] data) {
            //去除非utf-8的乱码
            String params = new String(data, StandardCharsets.UTF_8).trim().replace("\uFFFD", "");
            // Payloads that fail the JSON check are dropped without any view update.
            if (JsonUtil.isJsonString(params)) {
                Baby2BasisInfoBean basisInfoBean = new Gson().fromJson(params, Baby2BasisInfoBean.class);
                // Merged into the application-wide bean so that every reader sees the same state.
                // The view work is then posted as message 99, so it runs on the main looper
                // whichever thread delivers this callback.
                BabyPro2Application.mergeBasisInfo(basisInfoBean);
                handler.sendEmptyMessage(99);
            }
        }

        @Override
        public void receiveSessionInfo(StreamClient c, int resultCode) {
            // Every session status report dismisses the loading indicator, but only result code 2
            // triggers a CHECK_ONLINE request.
            baseActivity.dismissLoading();
            if (resultCode == 2) {
                sendCommand("CHECK_ONLINE");
            }
        }
    };

    /**
     * True only when a session exists, channel 0 is connected and the session reports itself
     * valid. sendCommand and every online-only action test this.
     */
    private boolean isDeviceOnline() {
        return cameraSession != null && cameraSession.isChannelConnected(0) && cameraSession.isSessionValid();
    }

    /**
     * Used when the host builds the fragment itself and hands over its intent and itself directly.
     */
    public BabyBasisSettingFragment(Intent intent, BaseActivity activity) {
        this.argsIntent = intent;
        this.baseActivity = activity;
    }

    /** The constructor the system uses to restore the fragment; onAttach takes both from the host. */
    public BabyBasisSettingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the no-argument constructor leaves baseActivity null. In that case the host context
        // must be a BaseActivity, or the cast throws ClassCastException.
        if (baseActivity == null) {
            baseActivity = (BaseActivity) context;
            argsIntent = baseActivity.getIntent();
        }
    }

    /**
     * Asks the server for the newest firmware for this device type, then compares it against the
     * camera's own version. It returns early until onResume has set camera.
     */
    private void fetchLatestFirmware() {

        if (camera == null) {
            return;
        }
        String url = ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0);
        // The device type parameters are built from camera.getOnlineStatus(), so the request
        // depends on the camera object from the application.
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(camera.getOnlineStatus())), new JsonCallback<FirmwareVersionBean>() {
            @Override
            public void onSuccess(FirmwareVersionBean t) {
                if (t == null) {
                    ToastUtil.showCenter(baseActivity, getResources().getString(R.string.failed_to_get_data));
                } else {
                    if (t.getIs_success() == 1) {
                        // For a reply such as "fw.123.zip", the first "." is at index 2 and ".zip"
                        // at index 6, so substring(3, 6) gives "123".
                        if (t.getData().contains(".zip")) {
                            latestFirmwareVersion = t.getData().substring(t.getData().indexOf(".") + 1, t.getData().indexOf(".zip"));
                        }
                        // Runs on a separate thread because it polls. It checks every 100 ms until
                        // the device has reported basis info, and an interrupt only leads to the
                        // next poll.
                        new Thread(() -> {
                            // wait until the device has reported its basis info
                            while (BabyPro2Application.getBasisInfo() == null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // keep waiting
                                }
                            }
                            String version = BabyPro2Application.getBasisInfo().getVER();
                            // With no VER reported, nothing is compared and the thread ends.
                            if (version == null) {
                                return;
                            }
                            if (version.contains("/")) {
                                String split = "/";
                                firmwareVersion = version.substring(0, version.indexOf(split));
                            } else {
                                firmwareVersion = version;
                            }
                            //去比对一下，版本是否需要更新
                            try {
                                // Both values must parse as whole numbers. With latest "123" and
                                // current "120", 123 > 120, so "CHECK_UPDATE,123" is sent and the
                                // flag is set. Any non-numeric value, including an empty latest
                                // version, throws NumberFormatException, which skips the check.
                                if (Integer.parseInt(latestFirmwareVersion) > Integer.parseInt(firmwareVersion)) {
                                    sendCommand("CHECK_UPDATE," + latestFirmwareVersion);
                                    hasNewFirmware = true;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }).start();
                    }
                }
            }

            // A network failure leaves the view unchanged and shows no message.
            @Override
            public void onError(Call call, IOException e) {

            }
        });
    }

    /**
     * Must run after bindViews, because it writes to firmwareTipsText, sdcardStatusText and
     * formatSdcardLayout. If the intent or its extras are missing, the host activity is finished
     * instead.
     */
    private void initFromIntent() {
        if (argsIntent == null) {
            ActivityNavigator.finish(baseActivity);
            return;
        }

        Bundle args = argsIntent.getExtras();
        if (args == null) {
            ActivityNavigator.finish(baseActivity);
            return;
        }

        deviceId = args.getString("deviceId", "");
        deviceName = args.getString("deviceName", "");
        permissionStatus = args.getInt("permissionStatus", 0);

        Baby2BasisInfoBean basisInfoBean = BabyPro2Application.getBasisInfo();
        // Before the first device report there is no basis info, so the views stay as inflated
        // until message 99 fills them.
        if (basisInfoBean == null) return;
        // FIRMWARE "1" only shows the update tip and skips both the local version parse and the
        // server check. Any other value parses VER and starts fetchLatestFirmware.
        if ("1".equals(basisInfoBean.getFIRMWARE())) {
            firmwareTipsText.setVisibility(View.VISIBLE);
        } else {
            if (basisInfoBean.getVER() != null && basisInfoBean.getVER().contains("/")) {
                String split = "/";
                firmwareVersion = basisInfoBean.getVER().substring(0, basisInfoBean.getVER().indexOf(split));
            } else {
                firmwareVersion = basisInfoBean.getVER();
            }
            firmwareTipsText.setVisibility(View.GONE);
            fetchLatestFirmware();
        }
        // SD_STATE "1" disables the format row, "2" shows the error text with formatting allowed,
        // and every other value, null included, counts as normal.
        if ("1".equals(basisInfoBean.getSD_STATE())) {
            sdcardStatusText.setText(this.getResources().getString(R.string.setting_no_sd_card));
            formatSdcardLayout.setEnabled(false);
        } else if ("2".equals(basisInfoBean.getSD_STATE())) {
            sdcardStatusText.setText(this.getResources().getString(R.string.sdcard_err));
            formatSdcardLayout.setEnabled(true);
        } else {
            sdcardStatusText.setText(this.getResources().getString(R.string.simcam_sd_normal));
            formatSdcardLayout.setEnabled(true);
        }

        updateSettingsViews();
    }

    /**
     * Looks the views up in rootView, so it needs onCreateView to have inflated the layout first.
     */
    private void bindViews() {

        cameraNameText = rootView.findViewById(R.id.tv_camera_name);
        firmwareTipsText = rootView.findViewById(R.id.update_firmware_tips);
        playbackLayout = rootView.findViewById(R.id.rl_playback);
        smileText = rootView.findViewById(R.id.tv_smile);
        smileLayout = rootView.findViewById(R.id.rl_smile);
        aiSwitch = rootView.findViewById(R.id.switch_button_ai);
        recordDurationGroup = rootView.findViewById(R.id.recordDurationRg);
        formatSdcardLayout = rootView.findViewById(R.id.rl_format_sd_card);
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
        unbindText = rootView.findViewById(R.id.camera_unbind);
        messageNotifyLayout = rootView.findViewById(R.id.rl_message_notify);
        aiCheckLayout = rootView.findViewById(R.id.rl_ai_check);
    }

    /**
     * Returns at once if the preference key already holds any text. The third page highlights
     * smartGuideView, which is whatever setSmartGuideView set before onCreateView ran.
     */
    private void showGuideOnce() {
        String setting = SpUtils.getString(baseActivity, "babypro2_setting_guid");
        if (!TextUtils.isEmpty(setting)) return;

        com.app.hubert.guide.NewbieGuide.with(baseActivity)
                .setLabel("BabyPro2SettingGuide")
                .alwaysShow(false)
                .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance().addHighLight(playbackLayout, HighLight.Shape.RECTANGLE, 0, 0, new RelativeGuide(R.layout.babypro2_view_guide_review, Gravity.TOP)))
                .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance().addHighLight(cameraShareLayout, HighLight.Shape.RECTANGLE, 0, 0, new RelativeGuide(R.layout.babypro2_view_guide_share, Gravity.TOP)))
                .addGuidePage(com.app.hubert.guide.model.GuidePage.newInstance().addHighLight(smartGuideView, HighLight.Shape.RECTANGLE, 0, 45, new RelativeGuide(R.layout.babypro2_view_guide_smart, Gravity.BOTTOM)))
                .setOnGuideChangedListener(new com.app.hubert.guide.listener.OnGuideChangedListener() {
                    @Override
                    public void onShowed(com.app.hubert.guide.core.Controller controller) {
                        // Sets the status bar to white while a guide page shows. onRemoved does
                        // not set it back.
                        baseActivity.getWindow().setStatusBarColor(getResources().getColor(R.color.white, null));
                    }

                    @Override
                    public void onRemoved(com.app.hubert.guide.core.Controller controller) {

                    }
                })
                .show();

        // Saved right after show(), not when the guide closes. The guide therefore counts as seen
        // even if it is left part way.
        SpUtils.putString(baseActivity, "babypro2_setting_guid", "done");
    }

    private void setupRecordDurationGroup() {
        // The stored duration is checked before the listener is attached. The programmatic check
        // then does not send SET_RECORD_TIMES back to the camera.
        selectRecordDuration();
        recordDurationGroup.setOnCheckedChangeListener((group, checkId) -> onRecordDurationChanged(group, checkId));
    }

    /**
     * RECORDTIME "15", "30" or "60" selects the matching button. Any other value leaves the group
     * as it is.
     */
    private void selectRecordDuration() {
        if (BabyPro2Application.getBasisInfo() == null) return;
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
     * Also fills the name label, using an empty string when deviceName is empty.
     */
    private void setupClickListeners() {

        if (TextUtils.isEmpty(deviceName)) {
            cameraNameText.setText("");
        } else {
            cameraNameText.setText(deviceName);
        }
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
        unbindText.setOnClickListener(this);
        smileLayout.setOnClickListener(this);
        formatSdcardLayout.setOnClickListener(this);
        aiSwitch.setOnClickListener(this);
        resetCameraLayout.setOnClickListener(this);
        messageNotifyLayout.setOnClickListener(this);
    }

    private void openFirmwareUpdate() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        // The update screen receives only the device id.
        ActivityNavigator.start(baseActivity, BabyPro2FirmwareUpdateNewActivity.class, bundle);
    }

    private void openDeviceSettings() {
        Bundle bundle = new Bundle();
        bundle.putString("FLAG_AROUT", "BABY2");
        ActivityNavigator.start(baseActivity, BabyPro2DeviceSetActivity.class, bundle);
    }

    /**
     * When online, the chosen button becomes "SET_RECORD_TIMES,<seconds>". When offline, the group
     * is reset from the stored RECORDTIME, which undoes the user's choice, and a toast explains
     * why.
     */
    private void onRecordDurationChanged(RadioGroup group, int checkId) {
        if (isDeviceOnline()) {
            if (checkId == R.id.duration15s) {
                sendCommand("SET_RECORD_TIMES,15");
            } else if (checkId == R.id.duration30s) {
                sendCommand("SET_RECORD_TIMES,30");
            } else if (checkId == R.id.duration60s) {
                sendCommand("SET_RECORD_TIMES,60");
            }
        } else {
            selectRecordDuration();
            ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.device_not_online_tips));
        }
    }

    /**
     * Returns Unit so that it fits the Kotlin function type UnbindDialog.show expects.
     */
    private Unit onUnbindConfirmed() {
        unbindDevice();
        return Unit.INSTANCE;
    }

    /**
     * Shows loading and posts the signed device parameters to the event reset endpoint. On success
     * it opens the main screen 2000 ms later, but onPause clears the handler, so a pause inside
     * that window drops the navigation.
     */
    private void resetDeviceEvent(String deviceId) {
        baseActivity.showLoading();
        String url = ServerConfig.getServerPath("event/app/baby/resetEvent", 0);
        String params = DeviceRequestParams.signDevice(deviceId);
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean t) {
                baseActivity.dismissLoading();
                handler.postDelayed(BabyBasisSettingFragment::navigateToMain, 2000);
            }

            @Override
            public void onError(Call call, IOException e) {
                // On error, loading is dismissed and nothing else happens.
                baseActivity.dismissLoading();
            }
        });
    }

    /**
     * Static, so the delayed method reference holds no reference to the fragment.
     */
    private static void navigateToMain() {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/MainActivity")
                .navigation();
    }

    private void unbindDevice() {
        // Passes the same constant 9 that the rename and share calls pass, along with the stored
        // permission status and device id.
        DeviceUnbindUtils.INSTANCE.unbindDeviceFromBase(baseActivity, permissionStatus, 9, deviceId);
    }

    /**
     * Handles three message codes: 99 for a basis info update, 0 for one format step, and 100 for
     * the online check after resume. It returns true for every message.
     */
    public final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    baseActivity.dismissLoading();
                    // Message 99 is sent only right after mergeBasisInfo, so basis info is read
                    // here without a null check.
                    String sdState = BabyPro2Application.getBasisInfo().getSD_STATE();
                    if ("1".equals(sdState)) {
                        //无SD卡
                        sdcardStatusText.setText(getString(R.string.playback_no_sdcard));
                        formatSdcardLayout.setEnabled(false);
                    } else if ("2".equals(sdState)) {
                        //SD卡异常
                        sdcardStatusText.setText(getString(R.string.sdcard_err));
                        formatSdcardLayout.setEnabled(true);
                    } else {
                        //正常
                        sdcardStatusText.setText(getString(R.string.simcam_sd_normal));
                        formatSdcardLayout.setEnabled(true);
                    }
                    String version = BabyPro2Application.getBasisInfo().getVER();
                    if ("1".equals(BabyPro2Application.getBasisInfo().getFIRMWARE())) {
                        firmwareTipsText.setVisibility(View.VISIBLE);
                    } else {
                        if (!TextUtils.isEmpty(BabyPro2Application.getBasisInfo().getVER())) {
                            if (version.contains("/")) {
                                String split = "/";
                                firmwareVersion = version.substring(0, version.indexOf(split));
                            } else {
                                firmwareVersion = version;
                            }
                            firmwareTipsText.setVisibility(View.GONE);

                            // Until an update has been found, each basis info report starts
                            // another server check.
                            if (!hasNewFirmware) {
                                fetchLatestFirmware();
                            }
                        }
                    }
                    // A reply to the CHECK_UPDATE request, when it carries FIRMWARE "1", makes the
                    // tip visible.
                    if ("CHECK_UPDATE".equals(BabyPro2Application.getBasisInfo().getREQUEST_CMD())) {
                        if ("1".equals(BabyPro2Application.getBasisInfo().getFIRMWARE())) {
                            firmwareTipsText.setVisibility(View.VISIBLE);
                        }
                    }

                    updateSettingsViews();
                    break;
                case 0:
                    // one step of the SD card format countdown
                    int count = msg.arg1 - 1;
                    sendCommand("FORMAT_SDCARD");
                    scheduleFormatCountdown(count, false);
                    break;
                // Posted by onResume. It re-enables the rows that the navigation clicks disabled.
                case 100:
                    sendCommand("CHECK_ONLINE");
                    setControlsEnabled(true);
                    break;
            }
            return true;
        }
    };

    /**
     * Declared after handlerCallback because field initializers run in text order. Placed earlier,
     * the handler would get a null callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * A count of zero or less stops the countdown. Only the first step can skip the 10000 ms
     * delay.
     */
    private void scheduleFormatCountdown(int count, boolean immediate) {
        if (count <= 0) return;
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = count;
        if (immediate) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, 10000);
        }
    }

    /**
     * Silently does nothing while the device is offline. The command text is passed through
     * EncryptUtils with the camera IP and sent on channel 0 with message type 800.
     */
    private void sendCommand(String command) {
        if (!isDeviceOnline()) return;
        byte[] encrypted = EncryptUtils.INSTANCE.encryptIfEnabled(command, camera.getIpAddress(), true).getBytes();
        cameraSession.sendIOCtrlToChannel(0, 800, encrypted);
    }

    /**
     * Affects only the camera info, instructions, share, firmware, setting, name and AI check
     * rows. The playback, smile, format, Wi-Fi, reset, notify, unbind and switch views keep their
     * state.
     */
    private void setControlsEnabled(boolean enabled) {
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
     * Returns early until basis info exists. SNAPSHOT "0" shows the not-set text, and any other
     * value, null included, shows the set text.
     */
    private void updateSettingsViews() {
        if (BabyPro2Application.getBasisInfo() == null) return;
        String snapshot = BabyPro2Application.getBasisInfo().getSNAPSHOT();
        String aibox = BabyPro2Application.getBasisInfo().getAIBOX();
        if (smileText != null) {
            String text = !"0".equals(snapshot) ?
                    getResources().getString(R.string.baby_have_setting) :
                    getResources().getString(R.string.baby_not_setting);
            if (TextUtils.isEmpty(text)) {
                text = "";
            }
            smileText.setText(text);
        }
        if (aiSwitch != null) {
            // The switch ends up unchecked only when AIBOX is "1". This matches onClick sending
            // "DISABLE_AIBOX,1" when the switch is off.
            if ("0".equals(aibox)) {
                aiSwitch.setChecked(true);
            } else {
                aiSwitch.setChecked(!"1".equals(aibox));
            }
        }
    }

    private void showConfirmDialog(final int action, String message) {
        String keepOnText = baseActivity.getResources().getString(R.string.Cancel);
        String confirmText = baseActivity.getResources().getString(R.string.confirm);

        // setPersistent gets true only for action 5.
        boolean isPersistent = (action == 5);

        CommonDialog.getOrCreate(baseActivity)
                .setTitle("")
                .setPersistent(isPersistent)
                .setContentAndColor(message, baseActivity.getResources().getColor(R.color.basis_black, null))
                .setCancelTextAndColor(keepOnText, baseActivity.getResources().getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirmText, baseActivity.getResources().getColor(R.color.color_remove, null))
                .setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        // Action codes: 1 unbinds, 2 formats the SD card, 3 sends BLOCK_DETECT
                        // off, 4 resets Wi-Fi, 5 sends FACE_SNAPSHOT off and 6 reboots.
                        switch (action) {
                            case 1:
                                unbindDevice();
                                break;
                            case 2:
                                // The first FORMAT_SDCARD goes out immediately. The server event
                                // reset runs alongside it, and on success it opens the main screen
                                // 2000 ms later, which ends the screen before the third step is
                                // due.
                                scheduleFormatCountdown(3, true);
                                resetDeviceEvent(deviceId);
                                break;
                            case 3:
                                sendCommand("BLOCK_DETECT,0");
                                break;
                            case 4:  //重置WI-FI
                                sendCommand("RESET_WIFI");
                                // The host finishes and the main screen opens 1000 ms after the
                                // command. onPause clears this if it runs first.
                                handler.postDelayed(this::finishToMain, 1000);
                                break;
                            case 5:
                                sendCommand("FACE_SNAPSHOT,0");
                                break;
                            case 6: //重启设备
                                sendCommand("REBOOT_DEVICE");
                                handler.postDelayed(this::finishToMainNow, 1000);
                                break;
                        }
                    }

                    private void finishToMainNow() {
                        baseActivity.finish();
                        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/MainActivity")
                                .navigation();
                    }

                    private void finishToMain() {
                        baseActivity.finish();
                        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/MainActivity")
                                .navigation();
                    }
                })
                .show();
    }

    private void showUnbindDialog() {
        // The dialog is made once and reused for later taps.
        if (loadingHelper == null) {
            loadingHelper = new UnbindDialog(baseActivity);
        }

        loadingHelper.show(this::onUnbindConfirmed);
    }

    /**
     * The name comes from the label, so it reflects any rename applied by onDeviceRenamed.
     */
    public Intent buildDeviceIntent() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("deviceName", cameraNameText.getText().toString().trim());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Without result data or extras, nothing changes. Otherwise deviceScene is always overwritten,
     * becoming null when the key is absent, and the camera access code follows it.
     */
    public final void onDeviceRenamed(ActivityResult result) {
        Intent data = result.getData();
        if (data == null) return;
        Bundle resultExtras = data.getExtras();
        if (resultExtras == null) return;

        String newName = resultExtras.getString("deviceName");
        this.deviceScene = resultExtras.getString("intent_device_scene");

        if (camera != null) {
            camera.setAccessCode(deviceScene);
        }

        // The name is replaced only when the result carries a non-empty one.
        if (!TextUtils.isEmpty(newName)) {
            deviceName = newName;
            cameraNameText.setText(newName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. The launcher is registered while the fragment is still being
        // created, views are bound before initFromIntent and the listeners use them, and the guide
        // runs last, once its target views exist.
        rootView = inflater.inflate(R.layout.babypro2_fragment_basis_setting, container, false);
        resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onDeviceRenamed);
        bindViews();
        initFromIntent();
        setupClickListeners();
        setupRecordDurationGroup();
        showGuideOnce();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing the unbind dialog here keeps it from staying attached after the fragment is
        // gone.
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
        super.onDestroy();
        // The host's loading indicator is also cleared, in case a request or session callback left
        // it showing.
        baseActivity.dismissLoading();
    }

    /**
     * Covers show and hide through fragment transactions, which do not call onPause or onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (cameraSession != null) {
            if (hidden) {
                cameraSession.removeStatusListener(cameraListener);
            } else {
                cameraSession.addStatusListener(cameraListener);
            }
        }
    }

    /**
     * Must be called before onCreateView for the third guide page to get its target.
     */
    public void setSmartGuideView(View view) {
        this.smartGuideView = view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraSession != null) {
            cameraSession.removeStatusListener(cameraListener);
        }
        // Passing null removes every pending message and callback. That stops the format
        // countdown, the delayed navigation and a pending message 100.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Rows that open another screen first disable the controls, and message 100 after the next
     * onResume enables them again. Device actions check the phone's network first, then whether
     * the device is online, and only then show a confirmation.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_camera_name) {
            setControlsEnabled(false);
            String name = cameraNameText.getText().toString().trim();
            String scene;
            if (camera == null || TextUtils.isEmpty(camera.getAccessCode())) {
                scene = getString(R.string.scene_default);
            } else {
                scene = camera.getAccessCode();
            }

            // The scene sent to the rename screen is the one from an earlier rename if present,
            // else the camera access code, else the default string.
            Router.navigateToRenameDevice(baseActivity, 9,
                    StringUtils.getString(R.string.baby_setting_name_settings),
                    deviceId, name, !TextUtils.isEmpty(deviceScene) ? deviceScene : scene, resultLauncher);
        } else if (id == R.id.rl_camera_setting) {
            setControlsEnabled(false);
            openDeviceSettings();
        } else if (id == R.id.rl_firmware_update) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.no_net));
                return;
            }
            setControlsEnabled(false);
            openFirmwareUpdate();
        } else if (id == R.id.rl_format_sd_card) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(2, baseActivity.getResources().getString(R.string.format_sd_card_prompt));
            } else {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_reset_wifi) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(4, baseActivity.getResources().getString(R.string.setting_reset_wifi_prompt));
            } else {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_camera_share) {
            setControlsEnabled(false);
            DeviceShareLauncher.INSTANCE.openManageActivity(baseActivity, 9, deviceId, deviceName);
        } else if (id == R.id.rl_instructions) {
            setControlsEnabled(false);
            X5WebLauncher.openUrl(baseActivity, null);
        } else if (id == R.id.camera_unbind) {
            showUnbindDialog();
        } else if (id == R.id.rl_smile) {
            setControlsEnabled(false);
            if (cameraSession != null) {
                cameraSession.removeStatusListener(cameraListener);
            }
            ActivityNavigator.start(baseActivity, BabyPro2DailyMomentActivity.class, null);
        } else if (id == R.id.rl_camera_info) {
            setControlsEnabled(false);
            if (cameraSession != null) {
                cameraSession.removeStatusListener(cameraListener);
            }
            ActivityNavigator.start(baseActivity, BabyPro2CameraInfoActivity.class, null);
        } else if (id == R.id.switch_button_ai) {
            // SwitchCompat has already toggled when onClick runs, so isChecked is the new state.
            // Offline, the switch is flipped back to undo the tap.
            if (isDeviceOnline()) {
                if (!aiSwitch.isChecked()) {
                    sendCommand("DISABLE_AIBOX,1");
                } else {
                    sendCommand("DISABLE_AIBOX,0");
                }
            } else {
                aiSwitch.setChecked(!aiSwitch.isChecked());
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_playback) {
            // With no basis info yet, the state is null and playback opens as for a normal card.
            String sdState = BabyPro2Application.getBasisInfo() == null ? null : BabyPro2Application.getBasisInfo().getSD_STATE();
            if (TextUtils.equals(sdState, "1")) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.playback_no_sdcard));
            } else if (TextUtils.equals(sdState, "2")) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.sd_exception));
            } else {
                setControlsEnabled(false);
                if (cameraSession != null) {
                    cameraSession.removeStatusListener(cameraListener);
                }
                ActivityNavigator.start(baseActivity, BabyPro2PlayBackActivity.class, null);
            }
        } else if (id == R.id.rl_reset_camera) {
            if (!TrafficSpeedMonitor.isNetworkConnected()) {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.no_net));
                return;
            }
            if (isDeviceOnline()) {
                showConfirmDialog(6, baseActivity.getResources().getString(R.string.camera_restart));
            } else {
                ToastUtil.showBottom2(baseActivity, baseActivity.getResources().getString(R.string.device_not_online_tips));
            }
        } else if (id == R.id.rl_message_notify) {
            setControlsEnabled(false);
            if (cameraSession != null) {
                cameraSession.removeStatusListener(cameraListener);
            }
            ActivityNavigator.start(baseActivity, BabyPro2MessageNotifyActivity.class, null);
        }
    }

    /**
     * The camera and session are fetched from the application on every resume, so a replaced
     * session is picked up. Message 100 follows 100 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get shared resources from application
        camera = BabyPro2Application.getCamera();
        cameraSession = BabyPro2Application.getDeviceLink();
        if (cameraSession != null) {
            cameraSession.addStatusListener(cameraListener);
        }
        handler.sendEmptyMessageDelayed(100, 100);
        updateSettingsViews();
    }
}
