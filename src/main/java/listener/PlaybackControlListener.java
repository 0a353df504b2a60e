package listener;

import com.bridarex.device.database.VideoEvent;

/**
 * What the playback view asks of its page: mute, full screen, retry, the day and time picked,
 * snapshot, seek, speed, filter, record, back, live, scale and the event picked on the timeline.
 */
public interface PlaybackControlListener {
    void onMuteClick();

    void onFullScreenClick(boolean isFullScreen);

    void onRetryClick();

    void onDateSelected(long seekDay);

    void onTimeChanged(long controlTime);

    void onSnapshotClick();

    void onSeek(long jumpTime, float offset, boolean stopMove, boolean isJumpTime);

    void onSpeedChanged(int speed);

    void onFilterClick();

    void onRecordClick(boolean isRecording);

    void onBackClick();

    void onLiveClick();

    void onScaleClick();

    void onEventSelected(VideoEvent videoEvent);
}
