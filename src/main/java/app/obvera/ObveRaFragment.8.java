package app.obvera;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.DalleNex.IOTC.MyCamera;
import com.google.gson.Gson;
import com.bridarex.babypro.R;
import com.bridarex.babypro.bean.BabyTutkInfoBean;
import com.bridarex.baselib.base.BaseFragment2;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.database.DeviceInfoDao;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ImageUtil;
import com.bridarex.baselib.util.MonitorListener;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.bridarex.device.util.BackgroundImageHelper;
import com.tutk.IOTC.camera.InterfaceCtrl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stats.CameraStatsUtils;

import org.greenrobot.eventbus.ThreadMode;

import event.LiveVideoEvent;
import event.VideoDataEvent;
import event.TutkConnectEvent;
import event.ResolutionEvent;
import event.StopRecordEvent;
import event.RefreshEvent;
import event.CameraObjectEvent;
import event.IoCtrlEvent;
import event.BabyRefreshEvent;
import event.DeviceRenameEvent;
import event.LullabyMusicEvent;

import app.dialog2.FirmwareUpdateDialog;
import app.dialog2.AppUpdateDialog;
import app.dialog2.FenceSettingDialogFragment;

import confirm.ConfirmDialog;

/**
 * Shows one camera's live view and mirrors device state parsed from JSON messages. All handlers
 * run on the main thread, so fields are not guarded.
 */
public class ObveRaFragment extends BaseFragment2 implements View.OnClickListener, AppUpdateDialog.UpdateListener, ConfirmDialog.ScreenStateListener, FenceSettingDialogFragment.FenceDialogListener, FirmwareUpdateDialog.UpdateResultCallback, MyCamera.CameraCallback {

    /**
     * Static, so it is shared across every instance of this fragment. It is wrapped as
     * synchronized because it is shared.
     */
    public static List<BabyTutkInfoBean> babyInfoList = Collections.synchronizedList(new ArrayList<>());

    public boolean isHidden;

    public MyCamera camera;
    public boolean cameraBound;
    public boolean liveVideoAttached;
    public boolean connectedOnce;
    public String cameraUid;
    public BabyTutkInfoBean tutkInfo;
    public String curPlayId, curAlbum;
    public String bindingCode = "";
    /**
     * Starts true and is cleared by any incoming message or by status 3.
     */
    public boolean connected = true;
    public boolean isCameraReady = true;
    public boolean isConnecting;
    public int receiveCode;
    public boolean isBabySleeping;

    public TextView nameView, fullTitleView, noPictureText, currentMusicView;
    public ImageView controlIcon, sdCardIconView, bottomLayout2, firmwareTipsIconView;
    public RelativeLayout fmButtonLayout;
    public View permissionMask;
    public ConstraintLayout liveLayout;
    public LinearLayout contentLayout;
    public VideoMonitorDrag videoMonitor;
    public MusicPlayerViewOld musicPlayer;
    public ButtonM liveButton;
    public View rootView;

    public String babyFace, musicState, currentMusicName, babySpeak, babyBlock, fence, disFence,
            setFence, cameraSetting, deviceBrand, danger, dangerDisabled, dangerActivity,
            appease, cryAppease, musicAppeasing, utimeStart, utimeEnd, volume, ildState, aiBox,
            sleepTracking, disableNotify, cameraModel, wifiSignal, wifiSsid, breathingLed, resolution,
            sdCardStatus, lightStatus, recordTime, beta, notifyTime, cryDetectSense, rtspAddr,
            ipAddr, babyVersion, currentFm;

    /**
     * Indexed 0 to 2 by onSwitchResolution. Reordering the entries changes which label each width
     * shows.
     */
    public final int[] resolutionOptions = {
            R.string.baby_monitor_resolution_2k,
            R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360,
    };

    public String temperature, humidity, frameHeight, flipCenter, frameVersion, audio, luminance,
            contrast, saturation, checkOnlinePayload;
    /**
     * Stays "0" until a message carries both temperature and unit.
     */
    public String tempUnit = "0";

    public ConnectStatusListener connectStatusListener;

    public boolean isRecording = false;
    public boolean isPlaying = false;

    //声音列表
    public ArrayList<String> musicList = new ArrayList<>();
    public MonitorListener cameraListener;
    public String firmware, firmwareUrl;
    /**
     * lullabyListLoaded flips once and never resets here. firmwareDismissed suppresses the update
     * check.
     */
    public boolean lullabyListLoaded, firmwareDismissed;

    /**
     * A value of 0 enables firmware tips and picks the SD-card layout variant.
     */
    public int permissionStatus;
    public boolean encodeH265;

    public final BackgroundImageHelper deviceStateHolder = new BackgroundImageHelper();

    public final Handler uiHandler;

    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;

    /**
     * Receives the raw connection code, which includes negative values.
     */
    public interface ConnectStatusListener {
        void onStatusChanged(int status);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape enters full screen. Every other orientation, including undefined, leaves
        // it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else {
            backFromFullVideo();
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReceiveBabyFragmentStopRecord(StopRecordEvent event) {
        if (event.stop) {
            stopRecordTimers();
            isRecording = false;
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSwitchResolution(ResolutionEvent event) {
        // Widths other than these three leave the button label unchanged.
        switch (event.resolution) {
            case 640:
                liveButton.setText(resolutionOptions[0]);
                break;
            case 1280:
                liveButton.setText(resolutionOptions[1]);
                break;
            case 1920:
                liveButton.setText(resolutionOptions[2]);
                break;
            default:
                break;
        }
        yf.c_2.c().s(event);
    }

    /**
     * Text and icon are always shown or hidden together.
     */
    public final void setNoPictureVisible(boolean visible) {
        if (visible) {
            noPictureText.setVisibility(View.VISIBLE);
            controlIcon.setVisibility(View.VISIBLE);
        } else {
            noPictureText.setVisibility(View.GONE);
            controlIcon.setVisibility(View.GONE);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void receiveIOCtrlMessage(IoCtrlEvent event) {
        // The stream is stopped on every delivery, including a null event, before anything is
        // parsed.
        stopStream();
        if (event == null) {
            return;
        }
        bindingCode = event.getMessage();

        Gson gson = new Gson();
        if (!TextUtils.isEmpty(bindingCode)) {
            // While a connection attempt is still in progress, the camera is told to suspend
            // before the new state is applied.
            if (!isCameraReady && isConnecting) {
                CameraStatsUtils.sendCommand(camera, "suspend");
            }

            // Any non-empty message marks the fragment as not connected.
            connected = false;

            // Malformed JSON makes Gson throw before any field is applied. A JSON null literal
            // yields null and skips all the handling below.
            tutkInfo = gson.fromJson(bindingCode, BabyTutkInfoBean.class);
            // From here on, camera is non-null, which the DEVID comparison further down depends
            // on.
            if (tutkInfo != null && camera != null) {
                // The online check is answered only while the fragment is visible. The raw payload
                // is kept for later use.
                if ("CHECK_ONLINE".equals(tutkInfo.getREQUEST_CMD()) && !isHidden) {
                    checkOnlinePayload = bindingCode;
                    CameraStatsUtils.sendCommand(camera, "start");
                }

                // Only "1" counts as sleeping, and any other present value clears the state. The
                // raw value is also rebroadcast unchanged.
                if (tutkInfo.getYSGN() != null) {
                    if ("1".equals(tutkInfo.getYSGN())) {
                        showSleepingState();
                    } else {
                        isBabySleeping = false;
                        if (musicPlayer != null) {
                            musicPlayer.setIsSleeping(false);
                        }
                    }
                    yf.c_2.c().o(new RefreshEvent("isSleeping", tutkInfo.getYSGN()));
                }

                if (tutkInfo.getSNAPSHOT() != null) {
                    babyFace = tutkInfo.getSNAPSHOT();
                }

                if (tutkInfo.getSPEAKER() != null) {
                    babySpeak = tutkInfo.getSPEAKER();
                    if ("1".equals(babySpeak)) {
                        if (isPlaying) {
                            isPlaying = false;
                            if (hostContext != null) {
                                ToastUtil.showTop(hostContext, hostContext.getResources().getString(R.string.baby_voice_music_tips));
                            }
                        }
                    }
                }
                if (tutkInfo.getBLOCK() != null) {
                    babyBlock = tutkInfo.getBLOCK();
                }
                if (tutkInfo.getFENCE() != null) {
                    fence = tutkInfo.getFENCE();
                    // Only an exact "0" triggers the handler message. Other values are just
                    // stored.
                    if (fence.equals("0")) {
                        uiHandler.sendEmptyMessage(5);
                    }
                }
                if (tutkInfo.getDANGER() != null) {
                    danger = tutkInfo.getDANGER();
                }
                if (tutkInfo.getAPPEASE() != null) {
                    appease = tutkInfo.getAPPEASE();
                }
                if (tutkInfo.getBREATHING_LED() != null) {
                    breathingLed = tutkInfo.getBREATHING_LED();
                }
                if (tutkInfo.getBaby_MUSIC_APPEASING() != null) {
                    musicAppeasing = tutkInfo.getBaby_MUSIC_APPEASING();
                }
                if (tutkInfo.getCUR_MUSIC() != null) {
                    currentMusicName = tutkInfo.getCUR_MUSIC();
                }
                if (tutkInfo.getCRY_DETECT_SENSE() != null) {
                    cryDetectSense = tutkInfo.getCRY_DETECT_SENSE();
                }
                //分辨率
                if (tutkInfo.getRES() != null) {
                    resolution = tutkInfo.getRES();
                    applyResolution(resolution);
                }
                if (tutkInfo.getFH() != null) {
                    frameHeight = tutkInfo.getFH();
                }
                if (tutkInfo.getFC() != null) {
                    flipCenter = tutkInfo.getFC();
                }
                if (tutkInfo.getFV() != null) {
                    frameVersion = tutkInfo.getFV();
                }
                if (tutkInfo.getAUDIO() != null) {
                    audio = tutkInfo.getAUDIO();
                }
                //画面亮度
                if (tutkInfo.getLUMI() != null) {
                    luminance = tutkInfo.getLUMI();
                }
                //画面对比
                if (tutkInfo.getCONT() != null) {
                    contrast = tutkInfo.getCONT();
                }
                //画面饱和
                if (tutkInfo.getSATU() != null) {
                    saturation = tutkInfo.getSATU();
                }
                // Temperature and unit are only taken as a pair, so tempUnit keeps its default "0"
                // until both fields arrive together.
                if (tutkInfo.getTEMPERATURE() != null && tutkInfo.getTEMPERATURE_UNIT() != null) {
                    temperature = tutkInfo.getTEMPERATURE();
                    tempUnit = tutkInfo.getTEMPERATURE_UNIT();
                }
                if (tutkInfo.getHUMIDITY() != null) {
                    humidity = tutkInfo.getHUMIDITY();
                }

                if (tutkInfo.getSTART_TIME() != null) {
                    utimeStart = tutkInfo.getSTART_TIME();
                }
                if (tutkInfo.getEND_TIME() != null) {
                    utimeEnd = tutkInfo.getEND_TIME();
                }

                if (tutkInfo.getDANGER_DISPLAY() != null) {
                    dangerDisabled = tutkInfo.getDANGER_DISPLAY();
                }
                if (tutkInfo.getFENCE_DISPLAY() != null) {
                    disFence = tutkInfo.getFENCE_DISPLAY();
                }
                if (tutkInfo.getFENCE_ACTIVITY() != null) {
                    setFence = tutkInfo.getFENCE_ACTIVITY();
                }
                if (tutkInfo.getFENCEDET_TIME() != null) {
                    cameraSetting = tutkInfo.getFENCEDET_TIME();
                }
                if (tutkInfo.getFENCEDET_SENSE() != null) {
                    deviceBrand = tutkInfo.getFENCEDET_SENSE();
                }
                if (tutkInfo.getDANGER_ACTIVITY() != null) {
                    dangerActivity = tutkInfo.getDANGER_ACTIVITY();
                }
                if (tutkInfo.getSLEEP_TRACKING() != null) {
                    sleepTracking = tutkInfo.getSLEEP_TRACKING();
                }
                if (tutkInfo.getAIBOX() != null) {
                    aiBox = tutkInfo.getAIBOX();
                }
                if (tutkInfo.getDISABLE_NOTIFY() != null) {
                    disableNotify = tutkInfo.getDISABLE_NOTIFY();
                }
                if (tutkInfo.getCAMERA_MODEL() != null) {
                    cameraModel = tutkInfo.getCAMERA_MODEL();
                }
                if (tutkInfo.getILD() != null) {
                    ildState = tutkInfo.getILD();
                }
                //版本信息
                if (tutkInfo.getVER() != null) {
                    babyVersion = tutkInfo.getVER();
                    // The firmware URL is everything after the first slash of VER, so
                    // "2.1.0/ota/pkg" gives "ota/pkg". A VER without a slash leaves the previous
                    // URL in place.
                    if (babyVersion.contains("/")) {
                        firmwareUrl = babyVersion.substring(babyVersion.indexOf("/") + 1);
                    }
                    // The dialog appears only while no value is stored under this device id and
                    // the version is non-empty.
                    if (TextUtils.isEmpty(SpUtils.getString(hostContext, tutkInfo.getDEVID())) && !TextUtils.isEmpty(babyVersion)) {
                        showSelectDialog(babyVersion, tutkInfo.getDEVID());
                    }
                }
                //beta
                if (tutkInfo.getBETA() != null) {
                    beta = tutkInfo.getBETA();
                }
                //是否有固件需要更新
                if (tutkInfo.getFIRMWARE() != null) {
                    firmware = tutkInfo.getFIRMWARE();
                    // Tips require permissionStatus 0. Otherwise the icon is hidden and an update
                    // check runs unless it was dismissed.
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        firmwareTipsIconView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareUrl)) {
                            checkOtaContent(firmwareUrl);
                        }
                    } else {
                        firmwareTipsIconView.setVisibility(View.GONE);
                        if (!firmwareDismissed) {
                            checkFirmwareUpdate();
                        }
                    }
                }
                if ("CHECK_UPDATE".equals(tutkInfo.getREQUEST_CMD())) {
                    // This reassigns firmware even when FIRMWARE is absent, which leaves it null
                    // for this request.
                    firmware = tutkInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        firmwareTipsIconView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareUrl)) {
                            checkOtaContent(firmwareUrl);
                        }
                    }
                }
                if ("SET_SLEEP_MODE".equals(tutkInfo.getREQUEST_CMD())) {
                    if (tutkInfo.getYSGN() != null) {
                        if ("1".equals(tutkInfo.getYSGN())) {
                            showSleepingState();
                        } else {
                            startLiveView();
                        }
                    }
                }
                // Every parsed message is appended, including repeats. The list is static and
                // shared by all instances.
                babyInfoList.add(tutkInfo);
                if (tutkInfo.getMusicState() != null) {
                    musicState = tutkInfo.getMusicState();
                    if ("1".equals(musicState)) {
                        if (!TextUtils.isEmpty(tutkInfo.getDEVID())) {
                            // If the message names a device, playing state is only updated when it
                            // matches this camera. Messages without DEVID always update it.
                            if (camera.getDeviceUid().equals(tutkInfo.getDEVID())) {
                                updatePlayingStatus();
                            }
                        } else {
                            updatePlayingStatus();
                        }
                    } else {
                        musicPlayer.setPlaying(false);
                        fmButtonLayout.setVisibility(View.GONE);
                        deviceStateHolder.stop();
                        currentFm = "";
                        if (currentMusicView != null) {
                            setViewWidth(currentMusicView, R.dimen.dp_120);
                            currentMusicView.setText(getString(R.string.baby_FM_tips));
                        }
                    }
                }

                if ("SET_LULLABY_PLAY".equals(tutkInfo.getREQUEST_CMD()) || "GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                    if (musicList != null) {
                        if (!musicList.isEmpty()) {
                            musicList.clear();
                        }
                    }

                    // Empty slots are skipped, so indices shift. With Music0="a", Music1="" and
                    // Music2="c", the list is ["a","c"] and "c" sits at index 1.
                    if (!TextUtils.isEmpty(tutkInfo.getMusic0())) {
                        musicList.add(tutkInfo.getMusic0());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic1())) {
                        musicList.add(tutkInfo.getMusic1());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic2())) {
                        musicList.add(tutkInfo.getMusic2());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic3())) {
                        musicList.add(tutkInfo.getMusic3());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic4())) {
                        musicList.add(tutkInfo.getMusic4());
                    }
                    if (!TextUtils.isEmpty(tutkInfo.getMusic5())) {
                        musicList.add(tutkInfo.getMusic5());
                    }
                    if (tutkInfo.getCUR_MUSIC() != null) {
                        currentMusicName = tutkInfo.getCUR_MUSIC();
                    }
                    if (tutkInfo.getCUR_ALBUM() != null) {
                        curAlbum = tutkInfo.getCUR_ALBUM();
                    }
                    if (tutkInfo.getCUR_PLAYID() != null) {
                        curPlayId = tutkInfo.getCUR_PLAYID();
                    }
                    // The loop does not stop at the first match, so a name listed twice selects
                    // its last index. Matching only runs once the player already has a current
                    // track.
                    if (!TextUtils.isEmpty(musicPlayer.getCurMusic()) && currentMusicName != null) {
                        for (int j = 0; j < musicList.size(); j++) {
                            if (currentMusicName.equals(musicList.get(j))) {
                                musicPlayer.setCurMusic(j);
                            }
                        }
                    }
                    // The player is set up once per fragment instance. Later lists only refresh
                    // musicList and the selection.
                    if (!lullabyListLoaded) {
                        lullabyListLoaded = true;
                        setupMusicPlayer();
                    }
                }

                if (tutkInfo.getVolume() != null) {
                    volume = tutkInfo.getVolume();
                    if (musicPlayer != null) {
                        // Volume must be a decimal integer string, because parseInt throws
                        // NumberFormatException on anything else.
                        musicPlayer.setCurVolume(Integer.parseInt(volume));
                    }
                }
                if (tutkInfo.getCRY_APPEASE() != null) {
                    cryAppease = tutkInfo.getCRY_APPEASE();
                }
                if (tutkInfo.getRECORDTIME() != null) {
                    recordTime = tutkInfo.getRECORDTIME();
                }
                if (tutkInfo.getIP_ADDR() != null) {
                    ipAddr = tutkInfo.getIP_ADDR();
                }
                if (tutkInfo.getRTSP_ADDR() != null) {
                    rtspAddr = tutkInfo.getRTSP_ADDR();
                }

                if (tutkInfo.getSET_ENCODE_H265() != null) {
                    // Only the exact value "1" enables H.265. Any other present value disables it.
                    encodeH265 = tutkInfo.getSET_ENCODE_H265().equals("1");
                }

                if (tutkInfo.getWIFI_SIGNAL() != null) {
                    wifiSignal = tutkInfo.getWIFI_SIGNAL();
                }
                if (tutkInfo.getWIFI_SSID() != null) {
                    wifiSsid = tutkInfo.getWIFI_SSID();
                }
                if (tutkInfo.getSD_STATE() != null) {
                    sdCardStatus = tutkInfo.getSD_STATE();
                    yf.c_2.c().o(new RefreshEvent("sd_state", sdCardStatus));
                    // SD states "1" and "2" show the card icon. The mask or name margin is then
                    // resized depending on permissionStatus, and these casts assume RelativeLayout
                    // parents.
                    if ("1".equals(sdCardStatus) || "2".equals(sdCardStatus)) {
                        sdCardIconView.setVisibility(View.VISIBLE);
                        permissionMask.setVisibility(View.VISIBLE);
                        if (permissionStatus != 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            permissionMask.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            nameView.setLayoutParams(layoutParams);
                        }
                    } else {
                        sdCardIconView.setVisibility(View.GONE);
                        if (permissionStatus != 0) {
                            permissionMask.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) permissionMask.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
                            permissionMask.setLayoutParams(layoutParams);
                        } else {
                            permissionMask.setVisibility(View.GONE);
                        }
                    }
                }
                if (tutkInfo.getMAC_ADDR() != null) {
                    lightStatus = tutkInfo.getMAC_ADDR();
                }
                if ("TUTK_DBGINFO".equals(tutkInfo.getREQUEST_CMD())) {
                    String frameSendResult = tutkInfo.getFrameSendResult();
                    String bufUsageRate = tutkInfo.getBufUsageRate();
                    // The debug toast appears only when both values are non-empty, formatted as
                    // buffer then result. For example, "40" and "ok" show "[40,ok]".
                    if (!TextUtils.isEmpty(frameSendResult) && !TextUtils.isEmpty(bufUsageRate)) {
                        if (hostContext != null) {
                            ToastUtil.showLongCenter(hostContext, "[" + bufUsageRate + "," + frameSendResult + "]");
                        }
                    }
                }
                // Unlike the other fields, an empty notify time is ignored here rather than
                // stored.
                if (!TextUtils.isEmpty(tutkInfo.getNOTIFY_TIME())) {
                    notifyTime = tutkInfo.getNOTIFY_TIME();
                }

                // Name and state may come from earlier messages. The event is only posted in reply
                // to a lullaby list request.
                if (currentMusicName != null && musicState != null) {
                    if ("GET_LULLABY_LIST".equals(tutkInfo.getREQUEST_CMD())) {
                        yf.c_2.c().o(new LullabyMusicEvent(musicState, currentMusicName));
                    }
                }

                if (tutkInfo.getFM_MODE() != null) {
                    deviceStateHolder.setFmMode(tutkInfo.getFM_MODE());
                }
                if (tutkInfo.getEND_PLAYTIME() != null) {
                    deviceStateHolder.setEndPlayTime(tutkInfo.getEND_PLAYTIME());
                }
            }
        }

        yf.c_2.c().s(event);
    }

    //视频播放
    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(LiveVideoEvent heart) {
        // Attaching happens once. Later live events only clear the sticky copy.
        if (heart.isLive() && !liveVideoAttached) {
            //连接成功，开始传输数据
            videoMonitor.TK_attachCamera(camera, 0);
            liveVideoAttached = true;
            setControlsState(false, false);
        }
        yf.c_2.c().s(heart);
    }

    //传值
    @yf.l_2(threadMode = ThreadMode.MAIN, sticky = true)
    public void receivePushMsgCameraObject(CameraObjectEvent event) {
        if (event.getType().equals("camera")) {
            camera = (MyCamera) event.getObject();
            if (camera != null) {
                cameraUid = camera.getCameraUid();
                camera.setCameraCallback(this);
                // Background images and a device refresh happen only before the first connection.
                // Images load when contentLayout exists, or else when rootView does.
                if (!connectedOnce) {
                    if (hostContext != null) {
                        if (contentLayout == null) {
                            if (rootView != null) {
                                ImageUtil.loadImage(hostContext, liveLayout);
                                ImageUtil.loadImage(hostContext, bottomLayout2);
                            }
                        } else {
                            ImageUtil.loadImage(hostContext, liveLayout);
                            ImageUtil.loadImage(hostContext, bottomLayout2);
                        }
                    }
                    refreshDeviceStatus(true);
                }
                // Listeners are registered again on every delivery of this event.
                cameraBound = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        yf.c_2.c().s(event);
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(TutkConnectEvent event) {

        // The code is stored first so persistence, the listener and the UI all see the same value.
        receiveCode = event.getStatus();
        // A null camera, a missing record or a database error all land in the catch. The listener
        // and UI handling below still run.
        try {
            if (hostContext != null) {
                DeviceInfoEntity deviceInfoEntity = DeviceInfoDao.getDeviceInfo(hostContext, camera.getDeviceUid());
                deviceInfoEntity.deviceId = camera.getDeviceUid();
                deviceInfoEntity.connectionStatue = receiveCode;
                DeviceInfoDao.saveDeviceInfo(hostContext, deviceInfoEntity);
            }
        } catch (Exception e) {
            new StringBuilder()
                    .append("获取设备ID出现了异常[")
                    .append(e.getMessage())
                    .append("]");
        }
        if (connectStatusListener != null) {
            connectStatusListener.onStatusChanged(receiveCode);
        }
        //摄像头断开或连接失败
        if (3 == receiveCode) {
            connected = false;
            stopStream();
            showOffline();
        } else if (8 == receiveCode
                || 11 == receiveCode
                || 6 == receiveCode
                || receiveCode < 0) {
            Message msg = new Message();
            msg.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("message", "连接超时，正在尝试重连");
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void receiveVideo(VideoDataEvent event) {
        // A received frame raises a live event, which attaches the camera on its first arrival.
        if (event.isReceived()) {
            yf.c_2.c().o(new LiveVideoEvent(true));
        }
        // Video data is only consumed once the camera is attached to the view.
        if (liveVideoAttached) {
            yf.c_2.c().s(event);
        }
    }

    @yf.l_2(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent heart) {
        if (heart.refresh) {
            // Reloading needs both a camera and its device uid.
            if (camera != null && camera.getDeviceUid() != null) {
                loadMarvellous();
            }
        }
    }

    @yf.l_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(DeviceRenameEvent event) {
        if (camera != null) {
            camera.setName(event.getName());
            if (hostContext != null) {
                nameView.setText(camera != null ? camera.getName() : hostContext.getString(R.string.baby_monitor_pro));
                fullTitleView.setText(camera != null ? camera.getName() : hostContext.getString(R.string.baby_monitor));
            }
            // A TextView marquee only scrolls while the view is single-line and selected.
            nameView.setSingleLine(true);
            nameView.setSelected(true);
        }
    }
}
