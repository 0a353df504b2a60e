package com.bridarex.cn.aiothd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendorapi.Store;
import vendorapi.VendorApiServer;

/**
 * The start command: plays the phone for the app under Robolectric. Starts the vendor API
 * stand-in, launches the manifest's launcher Activity (or the screen or ARouter path given as
 * -Dopen=...), and prints what is on the screen; then does each of the -Dsteps=... (separated by
 * ';': "click TEXT-OR-ID", "type ID TEXT", "sms ID PHONE" (types the last SMS code the stand-in sent
 * to PHONE, as the phone that receives it), "back", "wait SECONDS") and prints the screen after each.
 * Run: mvn -q test -Dtest=AppLauncher [-Dopen=...] [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** A started Activity and what started it, for its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Screen caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private CharSequence lastToast;

    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("vendor API stand-in: " + VendorApiServer.shared().url());
        System.out.println("MQTT broker (magic box): " + com.bridarex.magicbox.MagicBoxTestSupport.broker());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String boxPhone = System.getProperty("magicbox", "");
        if (!boxPhone.isEmpty()) {
            // -Dmagicbox=PHONE: PHONE signed in, with a magic box bound and online (its stand-in).
            com.bridarex.magicbox.MagicBoxTestSupport.boxOnline(AppTestSupport.signedIn(boxPhone, "abc12345"), "MB0001");
            System.out.println("magic box MB0001 online for " + boxPhone);
        }
        String open = System.getProperty("open", "");
        if (open.startsWith("/")) {
            ARouter.getInstance().build(open).navigation(app);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (open.isEmpty()) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty()) {
                    System.out.println("!! the manifest names no launcher Activity; give one with -Dopen=...");
                    return;
                }
                open = found.get(0).activityInfo.name;
            }
            intent.setClassName(app, open.contains(".") ? open : app.getPackageName() + ".activity." + open);
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        settle(3000);
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                perform(step);
                print(step);
            }
        }
    }

    // ── The fingers ──────────────────────────────────────────────────────────

    private void perform(String step) {
        String[] words = step.split("\\s+", 3);
        String rest = step.substring(words[0].length()).trim();
        switch (words[0]) {
            case "click": {
                View view = find(rest);
                while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (view == null) {
                    System.out.println("!! nothing to click: " + rest);
                } else {
                    view.performClick();
                }
                break;
            }
            case "sms": {
                Store store = VendorApiServer.shared().store;
                Store.SmsCode sms;
                synchronized (store) {
                    sms = words.length > 2 ? store.smsCodes.get(words[2]) : null;
                }
                if (sms == null) {
                    System.out.println("!! no SMS to: " + rest);
                    break;
                }
                words = new String[] {"type", words[1], sms.code};
            }
            // falls through: the code is typed as a user reads it off the phone
            case "type": {
                View view = words.length > 1 ? find(words[1]) : null;
                if (view instanceof EditText) {
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                } else {
                    System.out.println("!! no field: " + rest);
                }
                break;
            }
            case "back": {
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (top() != null) {
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "wait":
                settle((long) (Double.parseDouble(rest) * 1000));
                return;
            default:
                System.out.println("!! unknown step: " + step);
        }
        settle(1500);
    }

    /** The shown view whose id name or text is key, in the top dialog first. */
    private View find(String key) {
        Dialog dialog = topDialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), key) : null;
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), key);
        }
        return found;
    }

    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view))
                || view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ── The phone: runs the main thread, starts and finishes Activities ─────

    /** Runs the app for about ms of its time, starting what it starts and ending what finishes. */
    private void settle(long ms) throws RuntimeException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startNext();
            endFinished();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The Activities started since the last look, first started first. */
    private static List<ShadowActivity.IntentForResult> started() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        try {
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            for (Object one; (one = next.invoke(instrumentation)) != null; ) {
                started.add(0, (ShadowActivity.IntentForResult) one);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private void startNext() {
        for (ShadowActivity.IntentForResult next : started()) {
            Intent intent = next.intent;
            if (intent.getComponent() == null) {
                System.out.println("-- left to another app: " + intent);
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println("!! no such Activity: " + intent.getComponent().getClassName());
                continue;
            }
            Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (caller != null && !caller.activity().isFinishing()) {
                caller.controller.pause();
            }
            Screen screen = new Screen(Robolectric.buildActivity(type, intent), intent, next.requestCode, caller);
            stack.add(screen);
            screen.controller.setup();
            if (caller != null && !caller.activity().isFinishing()) {
                caller.controller.stop();
            }
        }
    }

    private void endFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.activity();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                screen.controller.pause();
            }
            screen.controller.stop().destroy();
            ShadowActivity shadow = shadowOf(activity);
            if (screen.requestCode >= 0 && screen.caller != null && stack.contains(screen.caller)) {
                shadowOf(screen.caller.activity()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            Screen newTop = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (wasTop && newTop != null && !newTop.activity().isFinishing()) {
                newTop.controller.restart().resume();
            }
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    private static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    // ── The screen ───────────────────────────────────────────────────────────

    private void print(String after) {
        System.out.println();
        System.out.println("===== after: " + after);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        Activity top = top();
        if (top == null) {
            System.out.println("(no Activity on the screen)");
            return;
        }
        System.out.println("Activity " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    /** Each shown view with a text, a state, or an id that a finger can reach. */
    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            if (view instanceof EditText && text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
        }
        boolean worth = line.length() > 0 && (view instanceof EditText || ((TextView) view).length() > 0
                || id != null) || id != null && (view.isClickable() || view instanceof ImageView);
        if (worth) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
