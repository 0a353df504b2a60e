/*
 * Wraps a BroadcastReceiver for the volume-changed broadcast. register starts the receiver on the
 * application context, and each matching broadcast passes the current music stream volume to the
 * listener. The registered flag makes repeated register or unregister calls do nothing, so the
 * pair can be called from lifecycle callbacks in any order.
 */
package audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports each change of the media (STREAM_MUSIC) volume while registered.
 */
public class VolumeObserver {

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public final Context context;
    public final AudioManager audioManager;
    public VolumeChangeListener listener;
    public boolean registered;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction()) && listener != null) {
                // The level is read from AudioManager at delivery, not from the intent, so it is
                // the current STREAM_MUSIC volume.
                listener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    };

    public VolumeObserver(Context context) {
        // register and unregister both use this application context, so the two calls always
        // match.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
