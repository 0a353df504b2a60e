// Stand-in for Toaster (com.hjq.toast, not served): a platform Toast showing the text in the view
// layout that was set, at the gravity that was set. Like the library, it refuses to show before
// init(Application). Only the members the app calls.
package com.hjq.toast;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public final class Toaster {

    private static Application application;
    private static int layoutId;
    private static int gravity;
    private static int xOffset;
    private static int yOffset;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setView(int id) {
        layoutId = id;
    }

    public static void setGravity(int g) {
        setGravity(g, 0, 0);
    }

    public static void setGravity(int g, int x, int y) {
        gravity = g;
        xOffset = x;
        yOffset = y;
    }

    public static void show(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        if (application == null) {
            throw new IllegalStateException("Toaster has not been initialized");
        }
        // Toaster itself can be called from any thread and moves the work to the main thread; this
        // stub builds and shows the Toast on the calling thread, and Toast.makeText throws if that
        // thread has no Looper.
        Toast toast = Toast.makeText(application, text, duration);
        if (layoutId != 0) {
            View view = LayoutInflater.from(application).inflate(layoutId, null);
            TextView message = view.findViewById(android.R.id.message);
            if (message == null) {
                message = firstTextView(view);
            }
            if (message != null) {
                message.setText(text);
            }
            toast.setView(view);
        }
        if (gravity != 0) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.show();
    }

    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
