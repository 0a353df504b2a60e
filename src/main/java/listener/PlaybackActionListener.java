/*
 * An implementing page writes the fourteen abstract handlers. Each of the ten default methods
 * passes its arguments unchanged to one of them, so a view can call either name. Overriding a
 * default replaces that routing for that one event only.
 */
package listener;

import com.bridarex.device.database.VideoEvent;

/**
 * What babypro2's playback page does for its playback view's controls. The view reports some of
 * them under other names; those forward to the page's handler of the same control.
 */
public interface PlaybackActionListener {
    void onVolumeClick();

    void onFullScreenClick(boolean isChecked);

    void onPlayClick();

    void onDateSelected(long timeStamp);

    void onTimeChanged(long timeStamp);

    void onSnapshotClick();

    void onSeek(long time, float timeZoneNumber, boolean isDate, boolean isEventPlay);

    void onSpeedChanged(int speed);

    void onFilterClick();

    void onRecordClick(boolean isRecord);

    void onBackClick();

    void onSettingsClick();

    void onScaleClick();

    void onEventSelected(VideoEvent eventItem);

    /**
     * Play and seek share one signature, so a play request reaches onSeek with the same time, time
     * zone number and both flags.
     */
    default void onPlay(long time, float timeZoneNumber, boolean isDate, boolean isEventPlay) {
        onSeek(time, timeZoneNumber, isDate, isEventPlay);
    }

    default void onDateChanged(long timeStamp) {
        onDateSelected(timeStamp);
    }

    default void onDragTime(long timeStamp) {
        onTimeChanged(timeStamp);
    }

    default void onFullScreenChange(boolean fullScreen) {
        onFullScreenClick(fullScreen);
    }

    default void onBack() {
        onBackClick();
    }

    default void onReconnect() {
        onPlayClick();
    }

    default void onBackToLive() {
        onSettingsClick();
    }

    default void onTakePicture() {
        onSnapshotClick();
    }

    default void onRecordChanged(boolean isRecord) {
        onRecordClick(isRecord);
    }

    default void onVideoScaleClick() {
        onScaleClick();
    }
}
