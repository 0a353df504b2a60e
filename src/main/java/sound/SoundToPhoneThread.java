/*
 * Reports elapsed time to a PlaybackListener from its own thread. It calls onStart once, then
 * onProgress about every second with the milliseconds since run() began, then onStop once when the
 * loop ends. A null listener leaves it a silent timer.
 */
package sound;

import app.camera.stream.PlaybackListener;

/**
 * 录像计时：开始时通知 onStart，之后每秒报告已录时长（毫秒），停止后通知 onStop。
 */
public class SoundToPhoneThread extends Thread {

    public final PlaybackListener listener;
    public volatile boolean running = true;

    public SoundToPhoneThread(PlaybackListener listener) {
        super("ThreadSoundToPhone");
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        if (listener != null) {
            listener.onStart();
        }
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            // running is checked again after the sleep, so no progress is reported once stopping
            // has begun.
            if (running && listener != null) {
                listener.onProgress(System.currentTimeMillis() - start);
            }
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Runs on a pool thread, so stopping goes through the flag, seen within a second.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
    }
}
