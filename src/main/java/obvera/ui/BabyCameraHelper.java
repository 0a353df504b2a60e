/*
 * Groups the baby-camera live page's camera control, screen routing and view setup in one shared
 * helper whose only state is the selected quality index. Camera work goes through channel 0 of the
 * passed MyCamera: I/O control commands, audio talk, snapshots and teardown. Routing uses ARouter
 * paths with extras, and the firmware route also passes the camera as a sticky EventBus event. A
 * resolution switch sends the command, updates both quality buttons through setQuality, and
 * reattaches the video view to the camera one second later. Most methods expect non-null views and
 * a non-null camera unless they check for null themselves.
 */
package obvera.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.DalleNex.IOTC.MyCamera;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.baselib.util.ScreenUtils;
import com.blankj.utilcode.util.Utils;
import com.bridarex.baselib.util.SimThumbnailUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.decoding.VideoMonitorDrag;
import com.landador.obvera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

import com.alibaba.android.arouter.launcher.ARouter;

import app.baby.BabyCameraFragment;

import java.util.ArrayList;

import app.reminder.KeyValueRecord;
import app.reminder.SnapshotEvent;


import org.greenrobot.eventbus.EventBus;

public class BabyCameraHelper {

    /**
     * Shared instance built by getInstance; it stays null until the first call, and being public
     * it can also be read or replaced directly.
     */
    public static BabyCameraHelper instance;
    /**
     * Index into qualityLabelIds for the current stream quality. Only setQuality writes it, and
     * before any call it is 0, the super label.
     */
    public int qualityIndex;

    /**
     * Label 0 is the super quality and label 1 is the standard quality; setQuality,
     * setResolutionLabel and the resolution methods pick entries by these positions.
     */
    public final int[] qualityLabelIds = {
            R.string.live_view_stream_quality_super,
            R.string.live_view_stream_quality_standard
    };

    /**
     * Lazily created shared instance.
     */
    public static BabyCameraHelper getInstance() {
        // The outer check skips the lock once the instance exists.
        if (instance == null) {
            synchronized (BabyCameraHelper.class) {
                // A thread that waited on the lock checks again here, so it does not replace an
                // instance another thread made while it waited.
                if (instance == null) {
                    instance = new BabyCameraHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Does nothing when channelLoaded is false. Otherwise the view is detached and then attached
     * to the camera on channel 0, which rebinds it to the camera's current stream;
     * switchResolution calls this after a quality change.
     */
    public static void reattachCamera(boolean channelLoaded, VideoMonitorDrag videoMonitorDrag, MyCamera camera) {
        if (channelLoaded) {
            videoMonitorDrag.TK_deattachCamera();
            videoMonitorDrag.TK_attachCamera(camera, 0);
        }
    }

    /**
     * Opens the music play detail screen. The deviceId extra carries the camera's nickname, not
     * its UID, so camera must be non-null.
     */
    public void navigateToPlayDetail(int permission, String babySpeak, MyCamera camera, String cur_music, ArrayList<String> musicList) {
        ARouter.getInstance()
                .build("/baby/BabyFMPlayDetailActivity")
                .withString("baby_Speak", babySpeak)
                .withInt("permissionStatus", permission)
                .withString("deviceId", camera.getDeviceNickname())
                .withString("cur_music", cur_music)
                .withStringArrayList("musicList", musicList)
                .navigation();
    }

    /**
     * The version strings go in a bundle, while the camera object itself is handed over as a
     * sticky KeyValueRecord under the key "camera".
     */
    public void navigateToFirmwareUpdate(MyCamera curCamera, String ver, String baby_firmware,
                                         String beat) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", curCamera.getDeviceNickname());
        bundle.putString("VER", ver);
        bundle.putString("BEAT", beat);
        bundle.putString("baby_FIRMWARE", baby_firmware);

        // Post the camera as an event
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", curCamera));
        // The sticky event is posted before navigation starts, so it is already held by the bus
        // when the opened screen registers and receives it.
        ARouter.getInstance()
                .build("/baby/BabyFirmwareUpdateNewActivity")
                .with(bundle)
                .navigation();
    }

    /**
     * Same extras and keys as navigateToPlayDetail, sent to the nursery rhymes screen.
     */
    public void navigateToNurseryRhymes(MyCamera curCamera, String babySpeak,
                                        int permissionStatus, String cur_music,
                                        ArrayList<String> musicList) {
        ARouter.getInstance()
                .build("/baby/BabyNurseryRhymesTimeActivity")
                .withString("baby_Speak", babySpeak)
                .withInt("permissionStatus", permissionStatus)
                .withString("deviceId", curCamera.getDeviceNickname())
                .withString("cur_music", cur_music)
                .withStringArrayList("musicList", musicList)
                .navigation();
    }


    /**
     * Only the two permission flags are passed; the playback screen gets no device id from here.
     */
    public void navigateToPlayback(int permissionStatus, int voicePermissionflag) {
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", permissionStatus);
        bundle.putInt("babyVoicePermission", voicePermissionflag);
        ARouter.getInstance()
                .build("/baby/BabyPlayBackActivity")
                .with(bundle)
                .navigation();
    }

    /**
     * Tears the camera session down. Listeners are removed first so no more IOTC, video or frame
     * callbacks reach the page while the channels close. Then audio stops in both directions with
     * its echo canceller, display and channel 0 stop, and the link disconnects. The codec type is
     * reset to 0, and the static enableDebug flag is set for every MyCamera.
     */
    public void stopAllStreams(MyCamera currentCamera) {
        currentCamera.TK_unregisterIOTCListener(currentCamera.iotcListener);
        currentCamera.TK_unregisterVideoDataListeners(currentCamera.videoDataListener);
        currentCamera.TK_unRegisterFrameInfoListener();
        currentCamera.TK_stopSoundToDevice(0);
        currentCamera.TK_stopAcousticEchoCanceler();
        currentCamera.TK_stopSoundToPhone(0);
        currentCamera.TK_stopShow();
        currentCamera.TK_stop(0);
        currentCamera.TK_disconnect();
        currentCamera.setCodecType(0);
        MyCamera.enableDebug = true;
    }

    /**
     * A null activity returns before any view is touched. Zoom is reset first so the enlarged
     * video does not keep the old pan or scale. All three views then fill their parent, the
     * activity is forced to landscape, and FLAG_FULLSCREEN hides the status bar.
     */
    public void enterFullscreen(FragmentActivity activity, ConstraintLayout viewTop, VideoMonitorDrag videoMonitorDrag, ImageView imageViewStatus) {
        if (activity == null) return;

        videoMonitorDrag.resetZoom();

        ViewGroup.LayoutParams topParams = viewTop.getLayoutParams();
        topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewTop.setLayoutParams(topParams);

        ViewGroup.LayoutParams imgParams = imageViewStatus.getLayoutParams();
        imgParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imgParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        imageViewStatus.setLayoutParams(imgParams);

        ViewGroup.LayoutParams videoParams = videoMonitorDrag.getLayoutParams();
        videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoMonitorDrag.setLayoutParams(videoParams);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Reverses enterFullscreen for the top container and the video view: portrait orientation,
     * fullscreen flag cleared, and a 16:9 box as wide as the screen. The null-activity check is
     * the same.
     */
    public void exitFullscreen(FragmentActivity activity, ConstraintLayout viewTop, VideoMonitorDrag videoMonitorDrag) {
        if (activity == null) return;

        videoMonitorDrag.resetZoom();

        ViewGroup.LayoutParams topParams = viewTop.getLayoutParams();
        ViewGroup.LayoutParams videoParams = videoMonitorDrag.getLayoutParams();

        int screenWidth = Utils.getApp().getResources().getDisplayMetrics().widthPixels;
        int videoWidth = Utils.getApp().getResources().getDisplayMetrics().widthPixels;
        // Height is width times 9/16, truncated. Example: widthPixels 1080 gives 1080 * 9 / 16 =
        // 607.5, stored as 607.
        int videoHeight = (int) (videoWidth * 9f / 16);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        topParams.width = screenWidth;
        topParams.height = videoHeight;
        videoParams.width = videoWidth;
        videoParams.height = videoHeight;

        viewTop.setLayoutParams(topParams);
        videoMonitorDrag.setLayoutParams(videoParams);
    }

    /**
     * Returns the index last set by setQuality, 0 before any call.
     */
    public int getQualityIndex() {
        return qualityIndex;
    }

    /**
     * Initialize audio codec settings for the device.
     */
    public void initAudioCodec(MyCamera currentCamera) {
        // Request the device's audio output format
        byte[] getAudioOutFormatReq = AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(0);
        // Sent on channel 0 with the request bytes built for channel 0 just above.
        currentCamera.TK_sendIOCtrlToChannel(0,
                810,
                getAudioOutFormatReq);

        // Set audio input codec
        int inputCodecId = currentCamera.TK_getAudioInputCodecId(0);
        // A negative id means no input codec id was read, so the current setting is left as it is;
        // otherwise the same id is written back to channel 0.
        if (inputCodecId >= 0) {
            currentCamera.TK_setAudioInputCodecId(0, inputCodecId);
        }
    }

    /**
     * Returns at once when isRead is true. Otherwise it shows three pages in this order: the music
     * card with its guide layout above, the nursery rhymes card with its layout below, and the
     * playback card with its layout above. With alwaysShow(false), the label is how the guide
     * library remembers that this guide was already shown.
     */
    public void showGuide(boolean isRead, BabyCameraFragment fragment, CardView cardViewMusic, CardView cardViewNurseryRhymes, CardView cardViewPlayback) {
        if (isRead) return;
        com.app.hubert.guide.NewbieGuide.with(fragment)
                .setLabel("GalraRaGuide")
                .alwaysShow(false)
                .addGuidePage(
                        GuidePage.newInstance().addHighLight(
                                cardViewMusic,
                                HighLight.Shape.ROUND_RECTANGLE,
                                35, 0,
                                new com.app.hubert.guide.model.RelativeGuide(R.layout.baby_view_guide_sleep, Gravity.TOP)
                        )
                )
                .addGuidePage(
                        GuidePage.newInstance().addHighLight(
                                cardViewNurseryRhymes,
                                HighLight.Shape.ROUND_RECTANGLE,
                                35, 0,
                                new com.app.hubert.guide.model.RelativeGuide(R.layout.baby_view_guide1, Gravity.BOTTOM)
                        )
                )
                .addGuidePage(
                        GuidePage.newInstance().addHighLight(
                                cardViewPlayback,
                                HighLight.Shape.ROUND_RECTANGLE,
                                43, 0,
                                new com.app.hubert.guide.model.RelativeGuide(R.layout.baby_view_guide2, Gravity.TOP)
                        )
                )
                .setOnGuideChangedListener(new com.app.hubert.guide.listener.OnGuideChangedListener() {

                    // Both callbacks are empty, so showing or removing the guide triggers nothing
                    // else.
                    @Override
                    public void onShowed(com.app.hubert.guide.core.Controller controller) {
                    }

                    @Override
                    public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                    }
                })
                .show();
    }

    /**
     * Only the fullscreen button's text changes, and qualityIndex is left alone. Values 1920 and
     * 640 both show label 0, 1280 shows label 1, and any other value keeps the current text.
     */
    public void setResolutionLabel(int mCurrentConfigType, ButtonM btFullScreen) {
        switch (mCurrentConfigType) {
            case 1920 -> btFullScreen.setText(qualityLabelIds[0]);
            case 1280 -> btFullScreen.setText(qualityLabelIds[1]);
            case 640 -> btFullScreen.setText(qualityLabelIds[0]);
        }
    }

    /**
     * With a camera, both text views show its UID. Without one, they show two different fixed
     * strings. Single-line plus selected lets a marquee ellipsize scroll, if the view has one.
     */
    public void setTitles(Context context, TextView textViewTitle, TextView textViewDid, MyCamera currentCamera) {


        String displayName = currentCamera != null ? currentCamera.getUid() : context.getString(R.string.baby_monitor);
        textViewTitle.setText(displayName);
        textViewTitle.setSingleLine(true);
        textViewTitle.setSelected(true);


        String did = currentCamera != null ? currentCamera.getUid() : context.getString(R.string.baby_monitor_pro);
        textViewDid.setText(did);
        textViewDid.setSingleLine(true);
        textViewDid.setSelected(true);
    }

    /**
     * Sends an I/O control command to the connected camera device.
     *
     * <p>Encrypts the provided command string and sends it over
     * the IOTC control channel with I/O control type 800.</p>
     *
     * @param data The command string to be sent to the camera.
     */
    public void sendCommand(MyCamera currentCamera, String data) {
        // A null camera sends nothing.
        if (currentCamera != null) {
            // The text is passed through encryptIfEnabled with the camera's IP address, and the
            // result is turned into bytes with the platform's default charset.
            String send_message = EncryptUtils.INSTANCE.encryptIfEnabled(data, currentCamera.getIpAddress(), true);

            // Goes out on channel 0 as I/O control type 800. switchResolution sends strings such
            // as "CHANGE_RESOLUTION,1080" this way.
            currentCamera.TK_sendIOCtrlToChannel(
                    0,
                    800,
                    send_message.getBytes()
            );
        }
    }

    /**
     * index must be 0 or 1. Any other value makes the array lookup throw, after qualityIndex has
     * already been set. Both buttons always end up showing the same label.
     */
    public final void setQuality(ButtonM btFullScreen, ButtonM btSelectQuality, int index) {
        qualityIndex = index;
        btFullScreen.setText(qualityLabelIds[index]);
        btSelectQuality.setText(qualityLabelIds[index]);
    }


    /**
     * All three cards switch together, with enabled, clickable and focusable always set to the
     * same value, so none can be tapped or focused while status is false.
     */
    public void setCardsEnabled(boolean status, CardView cardViewMusic, CardView cardViewNurseryRhymes, CardView cardViewPlayback) {
        if (status) {
            cardViewMusic.setEnabled(true);
            cardViewMusic.setClickable(true);
            cardViewMusic.setFocusable(true);

            cardViewNurseryRhymes.setEnabled(true);
            cardViewNurseryRhymes.setClickable(true);
            cardViewNurseryRhymes.setFocusable(true);

            cardViewPlayback.setEnabled(true);
            cardViewPlayback.setClickable(true);
            cardViewPlayback.setFocusable(true);
        } else {
            cardViewMusic.setEnabled(false);
            cardViewMusic.setClickable(false);
            cardViewMusic.setFocusable(false);

            cardViewNurseryRhymes.setEnabled(false);
            cardViewNurseryRhymes.setClickable(false);
            cardViewNurseryRhymes.setFocusable(false);

            cardViewPlayback.setEnabled(false);
            cardViewPlayback.setClickable(false);
            cardViewPlayback.setFocusable(false);
        }
    }

    /**
     * Sets the width of the image view when the setting is non-zero,
     * otherwise sets the left margin of the text view.
     *
     * @param currentSetting the current setting
     * @param imageView      the view whose width is adjusted
     * @param textView       the text view whose left margin is adjusted
     */
    public void adjustLayoutWidth(int currentSetting, View imageView, TextView textView) {
        // Exactly one view changes: non-zero sets the image width to the dp_20 dimension, and zero
        // sets the text's left margin to the same size. The other view is not reset. Both casts
        // need RelativeLayout parameters, or they throw ClassCastException.
        if (currentSetting != 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = Utils.getApp().getResources().getDimensionPixelSize(R.dimen.dp_20);
            imageView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            params.leftMargin = Utils.getApp().getResources().getDimensionPixelSize(R.dimen.dp_20);
            textView.setLayoutParams(params);
        }
    }

    /**
     * Zero hides the view with GONE, so it takes no space. Non-zero shows it at the dp_45
     * dimension width and needs RelativeLayout parameters.
     */
    public void toggleViewWidth(int currentSetting, View target) {
        if (currentSetting != 0) {
            target.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
            params.width = Utils.getApp().getResources().getDimensionPixelSize(R.dimen.dp_45);
            target.setLayoutParams(params);
        } else {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * "1080" selects index 0 and "360" selects index 1, the same strings switchResolution sends. A
     * null or empty string also selects 0. Any other non-empty string leaves the quality and
     * buttons unchanged.
     */
    public void applyResolutionSetting(ButtonM btFullScreen, ButtonM btSelectQuality, String resolution) {
        if (!TextUtils.isEmpty(resolution)) {
            switch (resolution) {
                case "1080" -> setQuality(btFullScreen, btSelectQuality, 0);
                case "360" -> setQuality(btFullScreen, btSelectQuality, 1);
            }
        } else {
            setQuality(btFullScreen, btSelectQuality, 0);
        }
    }

    /**
     * setSingleLine(true) after setMaxLines(9) leaves the view on one line. Focus and selection
     * are set so the marquee ellipsis scrolls. A null view is ignored.
     */
    public void setMarqueeText(TextView textView) {
        if (textView != null) {
            textView.setMaxLines(9);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setSingleLine(true);
            textView.setSelected(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
        }
    }

    /**
     * value is a dimension resource id, not pixels; it is converted with getDimensionPixelSize.
     * The view needs ConstraintLayout parameters.
     */
    public void setTextViewWidth(TextView textView, int value) {
        if (textView != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            params.width = Utils.getApp().getResources().getDimensionPixelSize(value);
            textView.setLayoutParams(params);
        }
    }

    /**
     * currentCamera must be non-null. Closing only stops sound to the device, while opening
     * changes more than that.
     */
    public void toggleAudioTalk(boolean isOpen, MyCamera currentCamera) {
        if (isOpen) {
            // Start two-way audio with echo cancellation
            byte[] getAudioOutFormatReq = AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
                    .parseContent(0);
            // Opening sends the same channel-0 request as initAudioCodec and then starts the echo
            // canceller.
            currentCamera.TK_sendIOCtrlToChannel(
                    0,
                    810,
                    getAudioOutFormatReq);
            currentCamera.TK_startAcousticEchoCanceler();
            // Any running send to the device is stopped before it is started again, so opening
            // twice does not stack two sends on channel 0.
            currentCamera.TK_stopSoundToDevice(0);
            currentCamera.TK_startSoundToDevice(0, true, 640);

        } else {
            // Close voice talk
            currentCamera.TK_stopSoundToDevice(0);
        }
    }

    /**
     * isRecording is unboxed, so it must not be null. A null camera returns quietly, while an
     * active recording shows a blocking toast and returns, and in both cases nothing is sent.
     */
    public void switchResolution(Context context, MyCamera currentCamera, Boolean isRecording,
                                 int resolution, Handler handler, boolean channelLoaded,
                                 VideoMonitorDrag videoMonitorDrag, ButtonM btFullScreen, ButtonM btSelectQuality) {
        if (currentCamera == null) return;

        if (isRecording) {
            ToastUtil.showTop(context,
                    context.getResources().getString(R.string.live_view_record_resolution_block));
            return;
        }

        // Starts as the FHD wait message; only case 2 replaces it with the SD message.
        int tips = R.string.live_view_switching_to_fhd_please_wait;

        switch (resolution) {
            // Case 0 sends the 1080 command and passes resolution itself, here 0, as the quality
            // index. Case 2 sends the 360 command but maps to index 1, because qualityLabelIds has
            // only two entries.
            case 0 -> {
                sendCommand(currentCamera, "CHANGE_RESOLUTION,1080");
                setQuality(btFullScreen, btSelectQuality, resolution);
            }
            case 2 -> {
                sendCommand(currentCamera, "CHANGE_RESOLUTION,360");
                setQuality(btFullScreen, btSelectQuality, 1);
                tips = R.string.live_view_switching_to_sd_please_wait;
            }
        }


        ToastUtil.showTop(context, context.getResources().getString(tips));
        // Runs 1000 ms later on the handler's thread. channelLoaded is captured now, so a later
        // change to the caller's flag has no effect on this reattach.
        handler.postDelayed(() -> {
            reattachCamera(channelLoaded, videoMonitorDrag, currentCamera);
        }, 1000);
    }


    /**
     * Any exception, a null camera included, is caught and printed, so a failure posts no event
     * and the caller is not told.
     */
    public void saveSnapshot(Context context, MyCamera currentCamera) {
        try {
            // Get snapshot file path
            String snapshotPath = SimThumbnailUtils.getThumbnailFilePath(
                    context,
                    currentCamera.getOnlineStatus(),
                    currentCamera.getDeviceNickname()
            );

            // Capture snapshot from current bitmap and save to file
            boolean success = currentCamera.TK_setSnapshotByCurrentBitmap(
                    0,
                    snapshotPath,
                    Long.MAX_VALUE,
                    false
            );

            // Steps after the capture run only when it succeeded.
            if (success) {
                // Load the saved snapshot
                Bitmap bitmap = BitmapFactory.decodeFile(snapshotPath);

                // The file is decoded before saveThumbnail runs. BitmapFactory.decodeFile returns
                // null when the file cannot be decoded.
                SimThumbnailUtils.saveThumbnail(snapshotPath);

                // Post the snapshot event
                EventBus.getDefault().postSticky(new SnapshotEvent(
                        ScreenUtils.bitmapToPngBytes(bitmap),
                        currentCamera.getIpAddress(),
                        0
                ));
            }
        } catch (Exception e) {
            // Only the stack trace is printed here, and the method returns normally.
            e.printStackTrace();
        }
    }

}
