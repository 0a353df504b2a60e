package app.monitor;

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
import com.bridarex.baselib.base.BaseDialogFragment;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.baselib.util.AspectRatioUtils;
import com.bridarex.baselib.util.DeviceUtil;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.bridarex.device.util.AudioPlayer;
import com.bridarex.device.widget.MusicPlayerViewOld;
import com.tutk.IOTC.camera.InterfaceCtrl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.reminder.CountHolder;
import app.reminder.KeyValueEntry;
import app.reminder.KeyValueSlot;
import app.reminder.LabelHolder;
import app.reminder.LabelPair;
import app.reminder.ActiveFlag;
import app.reminder.BabyRefreshEvent;
import app.reminder.SilentFlag;
import app.reminder.StreamTypeEvent;
import app.reminder.TextHolder;
import app.reminder.VisibleFlag;

import app.dialog.DeviceController;
import app.dialog.FenceDialogFragment;
import app.dialog.NoticeDialog;

import command.CameraCommands;

import presenter.PlaybackPresenter;

/**
 * Shows a camera's live view and caches the settings the device reports. All state arrives through
 * EventBus on the main thread, and several subscriptions are sticky.
 */
public class ObveRaFragment extends BaseDialogFragment implements View.OnClickListener, NoticeDialog.ControlListener, PlaybackPresenter.PlaybackPresenterListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, MyCamera.FrameListener {
    public LinearLayout controlsLayout;
    public ConstraintLayout bottomLayout2;
    public View landscapeBackView;
    public RelativeLayout fmButtonLayout;
    public MusicPlayerViewOld musicPlayer;
    public final AudioPlayer audioPlayer = new AudioPlayer();
    public MyCamera camera;
    public BabyTutkInfoBean babyInfo;
    public TextView mTvQuestion;
    public TextView titleText;
    public TextView subtitleView;
    public TextView closeView;
    public ImageView mIvMenuSnapshot;
    public ImageView mIvMenuSettings;
    public ImageView mBackButton2;
    public ImageView mIvPlay;
    public View rootView;
    public ButtonM mBtnCancel;
    public ConstraintLayout mTopLayout;
    public VideoMonitorDrag videoView;
    public ProgressListener connectionListener;
    public String recordTime;
    public String aiBox;
    public String wifiSignal;
    public String fenceDetectTime;
    public String wifiSsid;
    public String fenceDetectSense;
    public String sdState;
    public String sleepTracking;
    public String volume;
    public String betaFlag;
    public String mSwitchFenceDisplay;
    public String curMusic;
    public String cryAppease;
    public String musicAutoPlay;
    public String firmware;
    public String version;
    public String rtspAddress;
    public String ipAddress;
    public String connectRequest;
    public String babyFace;
    public String babyBlock;
    public String cameraUid;
    public String firmwareVersion;
    public String currentAlbum;
    public String babySpeak;
    public String notifyTime;
    public String babyDanger;
    public String babyFence;
    public String babyEase;
    public String babyResolution;
    public String channelKey;
    public String deviceStatus2;
    public String firmwareCode;
    public String audio;
    public String lumi;
    public String cont;
    public String mSwitchCry;
    public String satu;
    public String appeaseMusic;
    public String temperature;
    public String breathingLed;
    public String curAlbum;
    public String humidity;
    public String macAddress;
    public String curPlayId;
    public boolean cameraStarted;
    public boolean lullabyRequested;
    public boolean autoPlayOnResume;
    public boolean isMuted;
    public boolean isReconnecting;
    public boolean isSleeping;
    public boolean firmwareChecked;
    public boolean isH265;
    public boolean isPendingStart;
    public boolean isRecordingVideo;
    public boolean floatWindowAllowed;
    public int connectionState;
    public int permissionStatus;
    public ArrayList<String> musicList = new ArrayList<>();
    /**
     * Entries are picked by index in onSwitchResolution, so reordering them changes the labels
     * shown.
     */
    public final int[] resolutionResIds = {
            R.string.baby_monitor_resolution_2k,
            R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360,
    };
    /**
     * Stays "0" until a reply carries both a temperature and a unit.
     */
    public String temperatureUnit = "0";
    public boolean actionsEnabled = true;
    /**
     * Holds the raw JSON text of the last command reply.
     */
    public String hostAddress = "";
    /**
     * Starts true and is cleared by the first non-empty reply or by connection state 3.
     */
    public boolean idleState = true;
    public final Handler handler;
    public final InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener;


    public interface ProgressListener {

        /**
         * receiveTutkConnectMessage passes the connection state code here.
         */
        void onResolutionSelected(int percentage);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes fullscreen, and every other orientation leaves it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * This event is sticky and never removed here, so a stop posted earlier is applied again on
     * every registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReceiveBabyFragmentStopRecord(SilentFlag closeRecord) {
        if (closeRecord.silent) {
            stopSleepTimers();
            isRecordingVideo = false;
        }
    }

    /**
     * 1280 shows index 1, 1920 shows index 2 and 640 shows index 0. Any other width leaves the
     * label as it was.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSwitchResolution(StreamTypeEvent event) {
        int res = event.resolution;
        switch (res) {
            case 1280:
                mBtnCancel.setText(resolutionResIds[1]);
                break;
            case 1920:
                mBtnCancel.setText(resolutionResIds[2]);
                break;
            case 640:
                mBtnCancel.setText(resolutionResIds[0]);
                break;
        }
        // Removed so the same switch is not replayed when the fragment registers again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * 切换两个菜单控件的可见性
     *
     * @param isShow 是否显示
     */
    public final void setControlsVisible(boolean isShow) {
        if (isShow) {
            mTvQuestion.setVisibility(View.VISIBLE);

            mIvMenuSnapshot.setVisibility(View.VISIBLE);
        } else {

            mTvQuestion.setVisibility(View.GONE);
            mIvMenuSnapshot.setVisibility(View.GONE);
        }
    }

    public String cameraModel, utimeStart, utimeEnd, dangerDisplay, disableNotify, isILD, fenceActivity, dangerActivity;

    //存放实时数据信息的列表
    public static List<BabyTutkInfoBean> tutkInfoList = Collections.synchronizedList(new ArrayList<BabyTutkInfoBean>());

    /**
     * Applies one JSON reply from the device. Each field overwrites its cached value only when
     * present, so a partial reply keeps the values from earlier replies.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveIOCtrlMessage(LabelHolder event) {
        //设备cmd命令
        cancelDialog();
        if (event == null) {
            return;
        }
        hostAddress = event.getLabel();
        //解析获取的数据
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(hostAddress)) {
            // With actions disabled and a start pending, "suspend" goes out before the reply is
            // applied.
            if (!actionsEnabled && isPendingStart) {
                CameraCommands.send(camera, "suspend");
            }
            idleState = false;
            babyInfo = gson.fromJson(hostAddress, BabyTutkInfoBean.class);
            // Without a camera the reply is not applied, though it is still removed from the
            // sticky cache below.
            if (babyInfo != null && camera != null) {
                if (("CHECK_ONLINE").equals(babyInfo.getREQUEST_CMD())) {
                    // "start" is sent only while the camera is not started. connectRequest keeps
                    // the raw reply that asked for it.
                    if (!cameraStarted) {
                        connectRequest = hostAddress;
                        CameraCommands.send(camera, "start");
                    }
                }
                // "1" shows the sleeping state and any other value clears it. The raw value is
                // broadcast as "isSleeping" either way.
                if (babyInfo.getYSGN() != null) {
                    if ("1".equals(babyInfo.getYSGN())) {
                        showSleepingState();
                    } else {
                        isSleeping = false;
                        if (musicPlayer != null) {
                            musicPlayer.setIsSleeping(false);
                        }
                    }
                    EventBus.getDefault().post(new KeyValueSlot("isSleeping", babyInfo.getYSGN()));
                }
                if (babyInfo.getSNAPSHOT() != null) {
                    babyFace = babyInfo.getSNAPSHOT();
                }
                if (babyInfo.getSPEAKER() != null) {
                    babySpeak = babyInfo.getSPEAKER();
                    // The flag is cleared first, so the voice tip shows at most once each time
                    // floatWindowAllowed is set.
                    if ("1".equals(babySpeak) && floatWindowAllowed) {
                        //提示只弹出一次
                        floatWindowAllowed = false;

                        if (activity != null) {
                            ToastUtil.showTop(activity, activity.getResources().getString(R.string.baby_voice_music_tips));
                        }
                    }
                }

                if (babyInfo.getBLOCK() != null) {
                    babyBlock = babyInfo.getBLOCK();
                }

                if (babyInfo.getFENCE() != null) {
                    babyFence = babyInfo.getFENCE();
                    if (babyFence.equals("0")) {
                        handler.sendEmptyMessage(5);
                    }
                }

                if (babyInfo.getDANGER() != null) {
                    babyDanger = babyInfo.getDANGER();
                }

                if (babyInfo.getAPPEASE() != null) {
                    babyEase = babyInfo.getAPPEASE();
                }

                if (babyInfo.getBREATHING_LED() != null) {
                    breathingLed = babyInfo.getBREATHING_LED();
                }

                if (babyInfo.getBaby_MUSIC_APPEASING() != null) {
                    appeaseMusic = babyInfo.getBaby_MUSIC_APPEASING();
                }

                if (babyInfo.getCUR_MUSIC() != null) {
                    curMusic = babyInfo.getCUR_MUSIC();
                }

                if (babyInfo.getCRY_DETECT_SENSE() != null) {
                    mSwitchCry = babyInfo.getCRY_DETECT_SENSE();
                }

                //宝宝模式中的推流清晰度
                if (babyInfo.getRES() != null) {
                    babyResolution = babyInfo.getRES();
                    applyQuality(babyResolution);
                }

                if (babyInfo.getFH() != null) {
                    channelKey = babyInfo.getFH();
                }

                if (babyInfo.getFC() != null) {
                    deviceStatus2 = babyInfo.getFC();
                }

                if (babyInfo.getFV() != null) {
                    firmwareCode = babyInfo.getFV();
                }

                if (babyInfo.getAUDIO() != null) {
                    audio = babyInfo.getAUDIO();
                }

                if (babyInfo.getLUMI() != null) {
                    lumi = babyInfo.getLUMI();
                }

                if (babyInfo.getCONT() != null) {
                    cont = babyInfo.getCONT();
                }

                if (babyInfo.getSATU() != null) {
                    satu = babyInfo.getSATU();
                }

                // Temperature and unit change only together, so a value is never shown with a unit
                // from another reply.
                if (babyInfo.getTEMPERATURE() != null && babyInfo.getTEMPERATURE_UNIT() != null) {
                    temperature = babyInfo.getTEMPERATURE();
                    temperatureUnit = babyInfo.getTEMPERATURE_UNIT();
                }

                if (babyInfo.getHUMIDITY() != null) {
                    humidity = babyInfo.getHUMIDITY();
                }

                if (babyInfo.getSTART_TIME() != null) {
                    utimeStart = babyInfo.getSTART_TIME();
                }

                if (babyInfo.getEND_TIME() != null) {
                    utimeEnd = babyInfo.getEND_TIME();
                }

                if (babyInfo.getDANGER_DISPLAY() != null) {
                    dangerDisplay = babyInfo.getDANGER_DISPLAY();
                }

                if (babyInfo.getFENCE_DISPLAY() != null) {
                    mSwitchFenceDisplay = babyInfo.getFENCE_DISPLAY();
                }

                if (babyInfo.getFENCE_ACTIVITY() != null) {
                    fenceActivity = babyInfo.getFENCE_ACTIVITY();
                }

                if (babyInfo.getFENCEDET_TIME() != null) {
                    fenceDetectTime = babyInfo.getFENCEDET_TIME();
                }

                if (babyInfo.getFENCEDET_SENSE() != null) {
                    fenceDetectSense = babyInfo.getFENCEDET_SENSE();
                }

                if (babyInfo.getDANGER_ACTIVITY() != null) {
                    dangerActivity = babyInfo.getDANGER_ACTIVITY();
                }

                if (babyInfo.getSLEEP_TRACKING() != null) {
                    sleepTracking = babyInfo.getSLEEP_TRACKING();
                }

                if (babyInfo.getAIBOX() != null) {
                    aiBox = babyInfo.getAIBOX();
                }

                if (babyInfo.getDISABLE_NOTIFY() != null) {
                    disableNotify = babyInfo.getDISABLE_NOTIFY();
                }

                if (babyInfo.getCAMERA_MODEL() != null) {
                    cameraModel = babyInfo.getCAMERA_MODEL();
                }

                if (babyInfo.getILD() != null) {
                    isILD = babyInfo.getILD();
                }

                //版本号
                if (babyInfo.getVER() != null) {
                    version = babyInfo.getVER();
                    // The version is the text after the first slash: "abc/1.2.3" gives "1.2.3".
                    // Without a slash, firmwareVersion keeps its previous value, which may be
                    // null.
                    if (version.contains("/")) {
                        firmwareVersion = version.substring(version.indexOf("/") + 1);
                    }

                    // The permission dialog appears only while nothing is saved under this device
                    // id.
                    if (TextUtils.isEmpty(DeviceUtil.getSavedValue(activity, babyInfo.getDEVID()))) {
                        if (!TextUtils.isEmpty(version)) {
                            showPermissionDialog(version, babyInfo.getDEVID());
                        }
                    }
                }

                if (babyInfo.getBETA() != null) {
                    betaFlag = babyInfo.getBETA();
                }

                if (babyInfo.getFIRMWARE() != null) {
                    firmware = babyInfo.getFIRMWARE();
                    // An update is offered only when the device reports "1" and permissionStatus
                    // is 0. The OTA check also needs a known firmwareVersion. Any other value
                    // hides the button and runs checkFirmwareUpdate while firmwareChecked is
                    // false.
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        mBackButton2.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareVersion)) {
                            checkOtaContent(firmwareVersion);
                        }
                    } else {
                        mBackButton2.setVisibility(View.GONE);
                        if (!firmwareChecked) {
                            checkFirmwareUpdate();
                        }
                    }
                }
                // In this branch firmware is overwritten even with null, and the button is only
                // shown, never hidden.
                if (("CHECK_UPDATE").equals(babyInfo.getREQUEST_CMD())) {
                    firmware = babyInfo.getFIRMWARE();
                    if ("1".equals(firmware) && permissionStatus == 0) {
                        mBackButton2.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(firmwareVersion)) {
                            checkOtaContent(firmwareVersion);
                        }
                    }
                }

                // For a sleep mode reply, any value other than "1" also resumes video, on top of
                // the flag reset above.
                if (("SET_SLEEP_MODE").equals(babyInfo.getREQUEST_CMD())) {
                    if (babyInfo.getYSGN() != null) {
                        if ("1".equals(babyInfo.getYSGN())) {
                            showSleepingState();
                        } else {
                            resumeVideo();
                        }
                    }
                }
                //存储命令
                tutkInfoList.add(babyInfo);

                if (babyInfo.getMusicState() != null) {
                    musicAutoPlay = babyInfo.getMusicState();
                    // "1" updates the playing device only when the reported id matches this
                    // camera, or when no id is sent. Any other value resets the player UI and
                    // clears the album.
                    if ("1".equals(musicAutoPlay)) {
                        if (!TextUtils.isEmpty(babyInfo.getDEVID())) {
                            if (camera.getDeviceNickname().equals(babyInfo.getDEVID())) {
                                //当前camera获取到的是播放id正在播放
                                updatePlayingDevice();
                            }
                        } else {
                            updatePlayingDevice();
                        }
                    } else {
                        musicPlayer.setMusicPlaying(false);
                        fmButtonLayout.setVisibility(View.GONE);
                        //FM清空当前播放信息
                        audioPlayer.clearPlayInfo();
                        currentAlbum = "";

                        if (closeView != null) {
                            setIconWidth(closeView, R.dimen.dp_120);
                            closeView.setText(getString(R.string.baby_FM_tips));
                        }
                    }
                }

                // The list is rebuilt from music0 to music5, and empty slots are skipped, so later
                // titles shift down. For example, music0 empty and music1 "A" puts "A" at index 0.
                if (("SET_LULLABY_PLAY").equals(babyInfo.getREQUEST_CMD()) || ("GET_LULLABY_LIST").equals(babyInfo.getREQUEST_CMD())) {
                    if (musicList != null && !musicList.isEmpty()) {
                        musicList.clear();
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic0())) {
                        musicList.add(babyInfo.getMusic0());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic1())) {
                        musicList.add(babyInfo.getMusic1());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic2())) {
                        musicList.add(babyInfo.getMusic2());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic3())) {
                        musicList.add(babyInfo.getMusic3());
                    }

                    if (!TextUtils.isEmpty(babyInfo.getMusic4())) {
                        musicList.add(babyInfo.getMusic4());
                    }
                    if (!TextUtils.isEmpty(babyInfo.getMusic5())) {
                        musicList.add(babyInfo.getMusic5());
                    }

                    if (babyInfo.getCUR_MUSIC() != null) {
                        curMusic = babyInfo.getCUR_MUSIC();
                    }

                    if (babyInfo.getCUR_ALBUM() != null) {
                        curAlbum = babyInfo.getCUR_ALBUM();
                    }

                    if (babyInfo.getCUR_PLAYID() != null) {
                        curPlayId = babyInfo.getCUR_PLAYID();
                    }

                    // The loop does not break, so if the rebuilt list holds the same title twice,
                    // the later index wins. For example, ["A","B","A"] with curMusic "A" ends at
                    // index 2.
                    if (!TextUtils.isEmpty(musicPlayer.getCurMusic())) {
                        if (curMusic != null) {
                            for (int i = 0; i < musicList.size(); i++) {
                                //找到当前播放歌曲的索引
                                if (curMusic.equals(musicList.get(i))) {
                                    musicPlayer.setCurMusic(i);
                                }
                            }
                        }
                    }

                    // setupMusicPlayer runs at most once per fragment instance, on the first
                    // lullaby reply.
                    if (!lullabyRequested) {
                        lullabyRequested = true;
                        setupMusicPlayer();
                    }
                }

                //音量
                if (babyInfo.getVolume() != null) {
                    volume = babyInfo.getVolume();
                    if (musicPlayer != null) {
                        // parseInt throws NumberFormatException for a non-numeric volume, and
                        // nothing in this method catches it.
                        musicPlayer.setCurVolume(Integer.parseInt(volume));
                    }
                }

                if (babyInfo.getCRY_APPEASE() != null) {
                    cryAppease = babyInfo.getCRY_APPEASE();
                }

                if (babyInfo.getRECORDTIME() != null) {
                    recordTime = babyInfo.getRECORDTIME();
                }

                if (babyInfo.getIP_ADDR() != null) {
                    ipAddress = babyInfo.getIP_ADDR();
                }

                if (babyInfo.getRTSP_ADDR() != null) {
                    rtspAddress = babyInfo.getRTSP_ADDR();
                }

                if (babyInfo.getSET_ENCODE_H265() != null) {
                    // Any value other than "1" turns H.265 off.
                    isH265 = babyInfo.getSET_ENCODE_H265().equals("1");
                }

                if (babyInfo.getWIFI_SIGNAL() != null) {
                    wifiSignal = babyInfo.getWIFI_SIGNAL();
                }

                if (babyInfo.getWIFI_SSID() != null) {
                    wifiSsid = babyInfo.getWIFI_SSID();
                }

                if (babyInfo.getSD_STATE() != null) {
                    sdState = babyInfo.getSD_STATE();
                    EventBus.getDefault().post(new KeyValueSlot("sd_state", sdState));
                    // SD states "1" and "2" show the playback button. The title margin or the back
                    // view width then depends on whether permissionStatus is 0.
                    if (("1").equals(sdState) || ("2").equals(sdState)) {
                        mIvPlay.setVisibility(View.VISIBLE);

                        landscapeBackView.setVisibility(View.VISIBLE);

                        if (permissionStatus == 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            titleText.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_20);
                            landscapeBackView.setLayoutParams(layoutParams);
                        }
                    } else {
                        mIvPlay.setVisibility(View.GONE);

                        // With no SD card state match, the back view stays at width dp_45 only
                        // when permissionStatus is non-zero. Otherwise it is removed.
                        if (permissionStatus != 0) {
                            landscapeBackView.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) landscapeBackView.getLayoutParams();
                            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_45);
                            landscapeBackView.setLayoutParams(layoutParams);
                        } else {
                            landscapeBackView.setVisibility(View.GONE);
                        }
                    }
                }

                if (babyInfo.getMAC_ADDR() != null) {
                    macAddress = babyInfo.getMAC_ADDR();
                }
                //帧发送调试信息提示
                if (("TUTK_DBGINFO").equals(babyInfo.getREQUEST_CMD())) {
                    // The toast appears only when both values are non-empty, shown as
                    // "[usage,result]".
                    String tutkDebugCode = babyInfo.getFrameSendResult();
                    String tutkDebugInfo = babyInfo.getBufUsageRate();
                    if (!TextUtils.isEmpty(tutkDebugCode) && !TextUtils.isEmpty(tutkDebugInfo)) {
                        if (activity != null) {
                            ToastUtil.showLongCenter(activity, "[" + tutkDebugInfo + "," + tutkDebugCode + "]");
                        }
                    }
                }

                // Unlike the fields above, an empty string here does not overwrite the stored
                // time.
                if (!TextUtils.isEmpty(babyInfo.getNOTIFY_TIME())) {
                    notifyTime = babyInfo.getNOTIFY_TIME();
                }

                // Posted only for GET_LULLABY_LIST. Either value may come from an earlier reply.
                if (curMusic != null && musicAutoPlay != null && ("GET_LULLABY_LIST").equals(babyInfo.getREQUEST_CMD())) {
                    EventBus.getDefault().post(new LabelPair(musicAutoPlay, curMusic));
                }

                if (babyInfo.getFM_MODE() != null) {
                    audioPlayer.setFmMode(babyInfo.getFM_MODE());
                }

                if (babyInfo.getEND_PLAYTIME() != null) {
                    audioPlayer.setEndPlayTime(babyInfo.getEND_PLAYTIME());
                }
            }
        }
        // Reached only after all handling above. An exception from Gson, parseInt or any call
        // above skips this removal, and the same reply is delivered again on the next
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * isReconnecting allows the camera to be attached only once until it is reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLiveVideo(VisibleFlag event) {
        if (event.isVisible()) {
            if (!isReconnecting) {
                videoView.TK_attachCamera(camera, 0);
                isReconnecting = true;
                hideControls(false, false);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Listeners are registered on every delivery. Removing the sticky event keeps a later
     * registration from adding them again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receivePushMsgCameraObject(KeyValueEntry event) {
        if (event.getKey().equals("camera")) {
            camera = (MyCamera) event.getValue();
            if (camera != null) {
                cameraUid = camera.getIpAddress();
                // 设置帧数据回调
                camera.setFrameListener(this);
                // When muted, layout and connection refresh are skipped, but listeners are still
                // registered.
                if (!isMuted) {
                    if (activity != null) {
                        if (controlsLayout == null) {
                            if (rootView != null) {
                                AspectRatioUtils.setAspectHeight(activity, mTopLayout);
                                AspectRatioUtils.setAspectHeight(activity, mIvMenuSettings);
                            }
                        } else {
                            AspectRatioUtils.setAspectHeight(activity, mTopLayout);
                            AspectRatioUtils.setAspectHeight(activity, mIvMenuSettings);
                        }
                    }
                    refreshConnection(true);
                }
                autoPlayOnResume = true;
                camera.TK_registerIOTCListener(camera.iotcListener);
                camera.TK_registerVideoDataListeners(camera.videoDataListener);
                camera.TK_registerFrameInfoListener(frameInfoListener);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * This sticky event is never removed, so the last state replays on each registration. Failures
     * while updating the stored device are swallowed, so the state is still dispatched.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void receiveTutkConnectMessage(CountHolder event) {
        //获取设备连接状态
        connectionState = event.getCount();
        try {
            if (activity != null) {
                DeviceInfoEntity deviceInfo = DeviceDbUtils.getDevice(activity, camera.getDeviceNickname());
                deviceInfo.deviceId = camera.getDeviceNickname();
                deviceInfo.connectionStatue = connectionState;
                DeviceDbUtils.updateDevice(activity, deviceInfo);
            }
        } catch (Exception e) {
            String err = "获取设备ID出现了异常[" + e.getMessage() + "]";
        }
        if (connectionListener != null) {
            connectionListener.onResolutionSelected(connectionState);
        }
        // Code 3 shows the offline state. Codes 8, 11 and 6, and any negative code, send handler
        // message 9 with a text. Other codes are only stored and forwarded.
        if (3 == connectionState) {
            idleState = false;
            cancelDialog();
            showOfflineState();
        } else if (8 == connectionState || 11 == connectionState || 6 == connectionState || connectionState < 0) {
            Message msg0 = new Message();
            msg0.what = 9;
            Bundle bundle0 = new Bundle();
            bundle0.putString("message", "连接超时，正在尝试重连");
            msg0.setData(bundle0);
            handler.sendMessage(msg0);
        }
    }

    /**
     * Posting from the main thread to a MAIN subscriber runs receiveLiveVideo before post returns,
     * so isReconnecting may already be true by the check below. The sticky event is kept until
     * then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveVideo(ActiveFlag event) {
        if (event.isActive()) {
            EventBus.getDefault().post(new VisibleFlag(true));
        }

        if (isReconnecting) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageEvent(BabyRefreshEvent event) {
        // Settings are reloaded only when the camera and its nickname are known.
        if (event.refresh) {
            if (camera != null && camera.getDeviceNickname() != null) {
                initCameraSettings();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void renameDeviceMessage(TextHolder event) {
        // The new name is set on the camera first, so both text views read it back.
        if (camera != null) {
            camera.setUid(event.getText());
            if (activity != null) {
                titleText.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor_pro));
                subtitleView.setText(camera != null ? camera.getUid() : activity.getString(R.string.baby_monitor));
            }
            // Keeps the name on one line. The selected state lets marquee scrolling run if the
            // layout enables it.
            titleText.setSingleLine(true);
            titleText.setSelected(true);
        }
    }
}
