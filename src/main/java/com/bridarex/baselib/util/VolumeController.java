/*
 * Controls the music stream's volume and mute for a screen while remembering the system volume so
 * it can be put back. State lives in an SPUtils store named by TAG: the saved system volume and a
 * flag saying whether observed volume changes should overwrite it. Methods that change the volume
 * themselves clear the flag first, so their changes are not saved as the system volume, and
 * restoreSystemVolume sets it again. Calls are meant to run as construct (registers the observer,
 * saves the volume, requests focus), then mute calls, then release.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import audio.VolumeObserver;

import com.blankj.utilcode.util.SPUtils;

public class VolumeController implements VolumeObserver.VolumeChangeListener, AudioManager.OnAudioFocusChangeListener {
    public VolumeObserver volumeObserver;
    public AudioManager audioManager;
    /**
     * TAG also names the SPUtils store, so a subclass reads and writes a different store.
     */
    public final String TAG = getClass().getSimpleName();
    public final String systemVolumeKey = "system_volume";
    public final String needSaveKey = "system_volume_need_save";
    /**
     * Holds the last volume seen or set here; the mute and unmute paths read it.
     */
    public int currentVolume = 0;

    public interface MuteStatusListener {
        void onMuteStatusChanged(boolean status, int volume);
    }

    public void release() {
        LogUtils2.debugTagged(TAG, "release");
        restoreSystemVolume();
        setAudioFocus(false);
        if (volumeObserver != null) {
            volumeObserver.unregister();
        }
    }

    public VolumeController(Context context) {
        // initAudio must come first because it assigns audioManager, which the next line uses.
        initAudio(context);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (isNeedSaveSystemVolume()) {
            SPUtils.getInstance(TAG).put(systemVolumeKey, volume);
        }
        currentVolume = volume;
        setAudioFocus(true);
    }

    public final void initAudio(Context context) {
        volumeObserver = new VolumeObserver(context);
        volumeObserver.setVolumeChangeListener(this);
        volumeObserver.register();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    ///////////////////////////////////////

    // 监听系统音量变化
    @Override
    public void onVolumeChanged(int volume) {
        LogUtils2.verboseTagged(TAG, "onVolumeChanged isNeedSaveSystemVolume = " + isNeedSaveSystemVolume());
        if (isNeedSaveSystemVolume()) {
            SPUtils.getInstance(TAG).put(systemVolumeKey, volume);
        }
        currentVolume = volume;
        // Mute status is reported as true only for volume 0.
        boolean status = volume == 0;

        new StringBuilder().append("onVolumeChanged isNeedSaveSystemVolume = ").append(isNeedSaveSystemVolume()).append(" volume = ").append(volume).append("  isMuteStatus = ").append(status);
        if (listener != null) {
            listener.onMuteStatusChanged(status, currentVolume);
        }
    }

    /**
     * An unset flag reads as true, so the first volume seen is saved.
     */
    public boolean isNeedSaveSystemVolume() {
        return SPUtils.getInstance(TAG).getBoolean(needSaveKey, true);
    }

    // 音量恢复到全局
    public void restoreSystemVolume() {
        setNeedSaveSystemVolume(true);
        // Falls back to 0 if no system volume was ever saved. The stream is unmuted before the
        // saved level is set.
        int volume = SPUtils.getInstance(TAG).getInt(systemVolumeKey, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void setDefaultStatusDelayed(boolean status) {
        new StringBuilder().append("setDefaultStatus -> isMuteStatus=").append(status);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the mute is applied 200 ms later.
        new Handler().postDelayed(() -> applyInitialMute(status), 200);
    }

    public final void applyInitialMute(boolean mute) {
        // Clearing the flag first keeps the volume changes made by setMute from being stored as
        // the system volume.
        setNeedSaveSystemVolume(false);
        setMute(mute, true);
    }

    public void restorePagerVolume(boolean isMuteStatus, int volume) {
        new StringBuilder().append("restorePagerVolume -> isMuteStatus=").append(isMuteStatus).append(", volume=").append(volume);
        setNeedSaveSystemVolume(false);
        int maxVolume = getMaxVolume();

        if (isMuteStatus) {
            int adjusted;
            // A volume at the maximum is lowered to 99% of it, floored, e.g. max 15 gives 14. The
            // level is set and then the stream is muted.
            if (volume == maxVolume) {
                adjusted = (int) (maxVolume * 0.99);
            } else {
                adjusted = volume;
            }

            currentVolume = adjusted;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);

            if (volume == 0) {
                // Unmuting at volume 0 uses half the maximum, e.g. max 15 gives 7 by integer
                // division.
                currentVolume = (maxVolume / 2);
            } else {
                currentVolume = volume;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    // 设置是否保存系统音量
    public void setNeedSaveSystemVolume(boolean need) {
        SPUtils.getInstance(TAG).put(needSaveKey, need);
    }

    public void setMuteStatus(boolean isMuteStatus) {
        new StringBuilder().append("setMuteStatus -> isMuteStatus=").append(isMuteStatus);
        setNeedSaveSystemVolume(false);
        setMute(isMuteStatus, false);
    }

    // 设置是否静音
    public final void setMute(boolean isOpenMute, boolean fristEnterPage) {
        LogUtils2.debugTagged(TAG, "setMute -> isOpenMute=" + isOpenMute + ", fristEnterPage=" + fristEnterPage);
        int maxVolume = getMaxVolume();
        if (fristEnterPage) {
            // On first entry the saved system volume seeds currentVolume. The maximum becomes 99%
            // of it, and any other non-zero value is used as is. A saved 0 leaves currentVolume
            // unchanged and sends the listener the requested status with volume 0.
            int volume = SPUtils.getInstance(TAG).getInt(systemVolumeKey, 0);
            if (volume == maxVolume) {
                currentVolume = (int) (maxVolume * 0.99);
            } else if (volume == 0) {
                if (listener != null) {
                    listener.onMuteStatusChanged(isOpenMute, 0);
                }

            } else {
                currentVolume = volume;
            }
        }

        // Muting sets the level and then mutes. Unmuting unmutes first and then sets the level,
        // with 0 raised to half the maximum.
        if (isOpenMute) {
            if (currentVolume == maxVolume) {
                currentVolume = (int) (maxVolume * 0.99);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            if (currentVolume == 0) {
                currentVolume = maxVolume / 2;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public MuteStatusListener listener;

    public void setListener(MuteStatusListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////////

    // 获取焦点
    public boolean focusLost;

    public void setAudioFocus(boolean need) {
        if (need) {
            // Requests permanent focus for the music stream with this object as the listener;
            // abandonAudioFocus drops it through the same listener.
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // All three loss kinds set focusLost, a gain clears it, and other values are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 暂时失去焦点
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // 暂时失去焦点但可以降低音量
            case AudioManager.AUDIOFOCUS_LOSS:
                // 完全失去焦点
                focusLost = true;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // 获得焦点
                if (focusLost) {
                    focusLost = false;
                }
                break;
        }
    }
}
