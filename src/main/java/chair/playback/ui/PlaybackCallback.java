/*
 * Lets the playback view controller report a reconnect tap and a chosen date to its owner.
 */
package chair.playback.ui;

public interface PlaybackCallback {
    void onReconnectClick();

    void onDateSelected(int[] date);
}
