/*
 * The listener field is also the record of whether the receiver is registered. register attaches
 * the receiver only when no listener is held, so a second register swaps the listener without
 * registering twice. unregister detaches it only while a listener is held. The receiver reads the
 * field on every broadcast, so a swapped listener gets the next event.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen goes on or off and when the user unlocks it (the system's
 * screen broadcasts), from register until unregister.
 */
public class ConfirmDialog {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenStateListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Reads the field once, so an unregister between the null check and the call cannot
            // leave it calling a null listener.
            ScreenStateListener target = listener;
            if (target == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                target.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                target.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                target.onUserPresent();
            }
        }
    };

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void register(ScreenStateListener listener) {
        // A held listener means the receiver is already registered, so only the listener is
        // replaced; with no context there is nothing to register with.
        if (this.listener != null || context == null) {
            this.listener = listener;
            return;
        }
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        // A second unregister, or one before any register, finds no listener and leaves the
        // receiver alone.
        if (listener != null && context != null) {
            context.unregisterReceiver(receiver);
        }
        listener = null;
    }
}
