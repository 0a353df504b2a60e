package com.bridarex.cn.aiothd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.baselib.view.WheelView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import pairing.PairingDevice;
import vendorapi.SmartFrameRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;
import wechat.WeChatApp;

/**
 * The start command: plays the phone for the app under Robolectric. Starts the vendor API
 * stand-in, launches the manifest's launcher Activity (or the screen or ARouter path given as
 * -Dopen=...), and prints what is on the screen; then does each of the -Dsteps=... (separated by
 * ';': "click TEXT-OR-ID", "type ID TEXT", "sms ID PHONE" (types the last SMS code the stand-in sent
 * to PHONE, as the phone that receives it), "back", "wait SECONDS", "allow" / "deny" (the phone's
 * user answers the permission prompt Android shows over the app: all the permissions asked, granted
 * or denied), "device TYPE qr" (a new stand-in device of that type, stubs/pairing, a camera, reads
 * the QR code on the screen) and "device TYPE button" (its pairing button is pressed: it advertises
 * to the phone's Bluetooth scans), "device TYPE measure VALUE" (the user steps on the paired scale),
 * "device TYPE detect KIND" (the bound camera detects KIND now and reports it, README), "longclick
 * TEXT-OR-ID", "pick ID VALUE" (turns a picker wheel to VALUE)) and prints the screen after each.
 * A disabled control ignores a tap; the phone's camera app is a stand-in (takePicture).
 * Run: mvn -q test -Dtest=AppLauncher [-Dopen=...] [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the phone draws and crops real pictures
@Config(qualifiers = "w411dp-h891dp", shadows = {AppLauncher.PhoneMediaScanner.class, AppLauncher.PhoneBack.class,
        com.bridarex.device.ClipTheSameTest.SleepingSystemClock.class, PhoneScreen.class, PhoneSurface.class})
public class AppLauncher {

    /**
     * Back on a phone: Activity.onBackPressed asks the system, which finishes the page through its
     * own finish() (Robolectric's ShadowActivity only marks it finished).
     */
    @Implements(Activity.class)
    public static class PhoneBack extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            realActivity.finish();
        }
    }

    /** The phone's media scanner: as Android's, it puts each file in the gallery and calls back with its content Uri, off the main thread. */
    @Implements(MediaScannerConnection.class)
    public static class PhoneMediaScanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            if (paths != null) {
                new Thread(() -> {
                    for (String path : paths) {
                        Uri uri = PhoneGallery.add(path);
                        if (callback != null) {
                            callback.onScanCompleted(path, uri);
                        }
                    }
                }, "media scanner").start();
            }
        }
    }

    /**
     * The phone's gallery, Android's media store (content://media/external/...): the files the media
     * scanner found and those apps add, a row each (id, path, name, type, folder as its bucket).
     */
    public static class PhoneGallery extends ContentProvider {
        private static final String[] COLUMNS = {"_data", "_display_name", "mime_type", "media_type", "bucket_id",
                "bucket_display_name", "date_added", "datetaken", "duration", "relative_path", "is_pending", "_size"};
        private static final SQLiteDatabase files = SQLiteDatabase.create(null);

        static {
            files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, " + String.join(", ", COLUMNS) + ")");
        }

        /** The file at path, in the gallery: its content Uri, as the scanner gives it. */
        static synchronized Uri add(String path) {
            File file = new File(path);
            try (Cursor known = files.rawQuery("SELECT _id, media_type FROM files WHERE _data = ?", new String[] {path})) {
                if (known.moveToFirst()) {
                    return ContentUris.withAppendedId(collection(known.getString(1)), known.getLong(0));
                }
            }
            String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
            String type = mime == null ? "file" : mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video" : "file";
            ContentValues row = new ContentValues();
            row.put("_data", path);
            row.put("_display_name", file.getName());
            row.put("mime_type", mime);
            row.put("media_type", type);
            row.put("bucket_id", String.valueOf(file.getParent().hashCode()));
            row.put("bucket_display_name", file.getParentFile().getName());
            row.put("date_added", System.currentTimeMillis() / 1000);
            row.put("datetaken", System.currentTimeMillis());
            row.put("_size", file.length());
            return ContentUris.withAppendedId(collection(type), files.insert("files", null, row));
        }

        private static Uri collection(String type) {
            return "file".equals(type) ? MediaStore.Files.getContentUri("external") : Uri.parse("content://media/external/" + type + "/media");
        }

        /** The rows uri names, a collection (images, video, file) or one row of it, and selection: its clause and arguments. */
        private static String where(Uri uri, String selection, String[] args, List<String> whereArgs) {
            List<String> path = uri.getPathSegments();
            String type = path.size() > 1 ? path.get(1) : "file";
            String where = "file".equals(type) ? "1" : "media_type = ?";
            if (!"file".equals(type)) {
                whereArgs.add(type);
            }
            if (!path.isEmpty() && path.get(path.size() - 1).matches("\\d+")) {
                where += " AND _id = ?";
                whereArgs.add(path.get(path.size() - 1));
            }
            whereArgs.addAll(Arrays.asList(args != null ? args : new String[0]));
            return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            return files.query("files", projection, where, whereArgs.toArray(new String[0]), null, null, order);
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(), relative != null ? relative : Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
            Uri added = add(file.getPath());
            update(added, values, null, null);
            return added;
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues known = new ContentValues();
            for (String column : values.keySet()) {
                if (Arrays.asList(COLUMNS).contains(column)) {
                    known.putObject(column, values.get(column));
                }
            }
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            return known.isEmpty() ? 0 : files.update("files", known, where, whereArgs.toArray(new String[0]));
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            try (Cursor rows = query(uri, new String[] {"_data"}, selection, args, null)) {
                while (rows.moveToNext()) {
                    new File(rows.getString(0)).delete();
                }
            }
            List<String> whereArgs = new ArrayList<>();
            String where = where(uri, selection, args, whereArgs);
            return files.delete("files", where, whereArgs.toArray(new String[0]));
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return row.moveToFirst() ? row.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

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

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final List<Screen> stack = new ArrayList<>();
    private CharSequence lastToast;
    /** The Activity the permission prompt is shown over, its request and the permissions asked. */
    private Screen asking;
    private int askCode;
    private String[] asked;
    /** The overlay-permission settings page shown over asking, and the intent that opened it (null: the prompt). */
    private Intent overlayPage;
    /** The stand-in devices the user has in hand, by device type. */
    private final Map<Integer, PairingDevice> devices = new LinkedHashMap<>();
    /** The app's services that run, by class. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int starts;
    private int pushes;
    /** The home screen with the app's widget on it, and the widget's id (0: not placed). */
    private FrameLayout homeScreen;
    private int widgetId;

    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("vendor API stand-in: " + VendorApiServer.shared().url());
        System.out.println("MQTT broker (magic box): " + com.bridarex.magicbox.MagicBoxTestSupport.broker());
    }

    /** What kept a finger from a control on the screens the steps went through (tap, and each step's screen). */
    final Set<String> unreachable = new LinkedHashSet<>();

    @Test
    public void run() throws Exception {
        walk(System.getProperty("open", ""), System.getProperty("steps", ""));
    }

    /** Opens the screen open names (empty: the launcher) and does each of steps. */
    void walk(String open, String steps) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceRadio.adapter(); // the phone's Bluetooth is on
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // and its storage mounted
        for (File storage : new File[] {Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null)}) {
            ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED); // with the files on it
        }
        shadowOf(app.getPackageManager()).installPackage(WeChatApp.packageInfo()); // WeChat is installed
        // Android starts the app's providers with its process (WorkManager starts from androidx.startup's).
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers != null ? providers : new ProviderInfo[0]) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // Robolectric's player reads no file: each plays for 5 s, as the stand-in camera's clips (with no
        // length, a looped player, such as a clip's background music, looped without end at its start).
        Robolectric.buildContentProvider(PhoneGallery.class).create(MediaStore.AUTHORITY); // the phone's gallery
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        PhoneCodecs.install(); // the phone's video decoders, for the cameras' live pictures
        if (open.startsWith("/")) {
            ARouter.getInstance().build(open).navigation(app);
        } else if (open.startsWith("intent:")) {
            // A screen with its extras, as another page starts it (Intent.toUri's form).
            app.startActivity(Intent.parseUri(open, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                perform(step);
                print(step);
                checkControls(step);
            }
        }
    }

    // ── The fingers ──────────────────────────────────────────────────────────

    private void perform(String step) {
        String[] words = step.split("\\s+", 3);
        String rest = step.substring(words[0].length()).trim();
        switch (words[0]) {
            case "click":
            case "longclick": {
                boolean longPress = "longclick".equals(words[0]);
                View view = find(rest);
                while (view != null && !(longPress ? view.isLongClickable() : view.isClickable())
                        && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view == null) {
                    System.out.println("!! nothing to click: " + rest);
                } else if (!view.isEnabled()) {
                    // A phone ignores a tap on a disabled control.
                    System.out.println("-- disabled, the tap does nothing: " + rest);
                } else if (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof AdapterView) {
                    // A list's row: the list takes the tap as a click on that item.
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    if (!longPress) {
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else if (list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
                    }
                } else if (longPress) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                break;
            }
            case "tap": {
                // A finger on the control's centre: Android hands the touch to the view on top there.
                View view = find(rest);
                while (view != null && !view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                String fault = view == null ? "not shown" : unreachable(view, true);
                if (fault != null) {
                    System.out.println("!! can't tap " + rest + ": " + fault);
                    unreachable.add("tap " + rest + ": " + fault);
                    break;
                }
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + view.getWidth() / 2f;
                float y = at[1] + view.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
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
            case "pick": {
                // The user turns the picker until VALUE stands in its middle row.
                View view = words.length > 2 ? find(words[1]) : null;
                List<?> items = wheelItems(view);
                int to = items == null ? -1 : items.indexOf(words[2]);
                if (to < 0) {
                    System.out.println("!! no picker offers: " + rest);
                } else {
                    turn((WheelView) view, to);
                }
                break;
            }
            case "wait":
                settle((long) (Double.parseDouble(rest) * 1000));
                return;
            case "allow":
            case "deny":
                answerPermissions("allow".equals(words[0]));
                break;
            case "push":
                push(rest);
                break;
            case "widget":
                widget(words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
                break;
            case "device": {
                PairingDevice device = devices.computeIfAbsent(Integer.parseInt(words[1]), PairingDevice::new);
                if (step.endsWith(" qr")) {
                    if (!readsTheScreen(device)) {
                        System.out.println("!! the device sees no QR code");
                    }
                } else if (step.endsWith(" button")) {
                    DeviceRadio.pairingButtonPressed(device);
                } else if (words.length == 3 && words[2].startsWith("measure ")) {
                    device.measures(Double.parseDouble(words[2].substring("measure ".length()).trim()));
                } else if (words.length == 3 && words[2].startsWith("detect ")) {
                    String kind = words[2].substring("detect ".length()).trim();
                    if (!device.detect(kind)) {
                        System.out.println("!! the camera detects no " + kind);
                    }
                } else {
                    System.out.println("!! unknown step: " + step);
                }
                break;
            }
            default:
                System.out.println("!! unknown step: " + step);
        }
        settle(1500);
    }

    /** The shown view whose id name or text is key, in the top pop-up or dialog first. */
    private View find(String key) {
        List<View> popups = popups();
        View found = popups.isEmpty() ? null : find(popups.get(popups.size() - 1), key);
        Dialog dialog = topDialog();
        if (found == null && dialog != null) {
            found = find(dialog.getWindow().getDecorView(), key);
        }
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), key);
        }
        return found;
    }

    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        // A label wrapped over lines is read as one line.
        if (key.equals(idName(view))
                || view instanceof TextView && key.equals(((TextView) view).getText().toString().replace("\n", ""))) {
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

    /** The items a picker wheel offers (null: view is none). */
    private static List<?> wheelItems(View view) {
        if (!(view instanceof WheelView)) {
            return null;
        }
        try {
            java.lang.reflect.Field items = WheelView.class.getDeclaredField("items");
            items.setAccessible(true);
            return (List<?>) items.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger drags the wheel, a few pixels at a time, until item to is in the middle, and lets go. */
    private static void turn(WheelView wheel, int to) {
        long now = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moves = 0; wheel.getSelectedIndex() != to && moves < 100000; moves++) {
            // Up brings the later items to the middle.
            y += wheel.getSelectedIndex() < to ? -4 : 4;
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The device's camera held to the screen: it reads the first picture that holds a QR code. */
    private boolean readsTheScreen(PairingDevice camera) {
        List<View> views = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), views);
        }
        for (View view : views) {
            Drawable picture = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            if (picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null
                    && camera.readQrCode(((BitmapDrawable) picture).getBitmap())) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<View> shown) {
        if (view.isShown()) {
            shown.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), shown);
                }
            }
        }
    }

    /**
     * The user's answer to the permission prompt, as Android gives it: the permissions are granted or
     * denied, the Activity gets onRequestPermissionsResult with the results and comes back on top.
     */
    private void answerPermissions(boolean allow) {
        if (asking == null) {
            System.out.println("!! no permission prompt is shown");
            return;
        }
        Screen screen = asking;
        asking = null;
        if (overlayPage != null) {
            answerOverlayPage(screen, allow);
            return;
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        }
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent(REQUEST_PERMISSIONS).putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, results);
        shadowOf(screen.activity()).internalCallDispatchActivityResult("@android:requestPermissions:", askCode,
                Activity.RESULT_OK, answer);
        if (!stack.isEmpty() && screen == stack.get(stack.size() - 1) && !screen.activity().isFinishing()) {
            screen.controller.resume();
        }
    }

    /**
     * The user's answer on the settings page "draw over other apps": the switch set, then back to the
     * app, which gets the page's result as Android gives it (RESULT_CANCELED, no data).
     */
    private void answerOverlayPage(Screen screen, boolean allow) {
        ShadowSettings.setCanDrawOverlays(allow);
        overlayPage = null;
        if (!stack.isEmpty() && screen == stack.get(stack.size() - 1) && !screen.activity().isFinishing()) {
            shadowOf(screen.activity()).internalCallDispatchActivityResult(null, askCode, Activity.RESULT_CANCELED, null);
            screen.controller.resume();
        }
    }

    /**
     * The user taps a push notification: JPush hands its extras (JSON, as the sender set them) to the
     * app's push receiver, the receiver of JPush's RECEIVER_MESSAGE in the manifest.
     */
    private void push(String extras) {
        Application app = RuntimeEnvironment.getApplication();
        // "@TYPE" stands for the id of the stand-in device of that type in hand.
        java.util.regex.Matcher named = java.util.regex.Pattern.compile("@(\\d+)").matcher(extras);
        StringBuffer sent = new StringBuffer();
        while (named.find()) {
            PairingDevice device = devices.get(Integer.parseInt(named.group(1)));
            named.appendReplacement(sent, device != null ? device.deviceId : named.group());
        }
        extras = named.appendTail(sent).toString();
        Intent jpush = new Intent("cn.jpush.android.intent.RECEIVER_MESSAGE").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(jpush, 0);
        if (receivers.isEmpty()) {
            System.out.println("!! the manifest names no JPush receiver");
        }
        pushes++;
        for (ResolveInfo receiver : receivers) {
            app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                    .setClassName(app, receiver.activityInfo.name)
                    .putExtra(JPushInterface.EXTRA_MSG_ID, String.valueOf(pushes))
                    .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, pushes)
                    .putExtra(JPushInterface.EXTRA_EXTRA, extras));
        }
    }

    /**
     * The home-screen widget: "place" puts the app's widget on the home screen as the launcher does
     * (an id bound to the manifest's provider, the provider updated, then its configure Activity
     * opened with that id); "click TEXT-OR-ID" taps a view of the widget.
     */
    private void widget(String what, String key) {
        Application app = RuntimeEnvironment.getApplication();
        if ("place".equals(what)) {
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
            List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
            if (providers.isEmpty()) {
                System.out.println("!! the manifest names no widget");
                return;
            }
            ActivityInfo provider = providers.get(0).activityInfo;
            String configure = null;
            int layout = 0;
            Object meta = provider.metaData == null ? null : provider.metaData.get(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            int xml = meta instanceof Integer ? (Integer) meta
                    : app.getResources().getIdentifier(String.valueOf(meta).replaceFirst("^@(xml/)?", ""), "xml", app.getPackageName());
            try (XmlResourceParser info = app.getResources().getXml(xml)) {
                while (info.next() != XmlResourceParser.END_DOCUMENT) {
                    for (int i = 0; "appwidget-provider".equals(info.getName()) && i < info.getAttributeCount(); i++) {
                        if ("configure".equals(info.getAttributeName(i))) {
                            configure = info.getAttributeValue(i);
                        } else if ("initialLayout".equals(info.getAttributeName(i))) {
                            layout = info.getAttributeResourceValue(i, 0);
                        }
                    }
                }
                widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                        Class.forName(provider.name).asSubclass(AppWidgetProvider.class), layout);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            homeScreen = new FrameLayout(app);
            app.getSystemService(WindowManager.class).addView(homeScreen,
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
            if (configure != null) {
                app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(new ComponentName(app.getPackageName(), configure))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if ("click".equals(what) && widgetId != 0) {
            View view = find(showWidget(), key);
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view == null) {
                System.out.println("!! nothing to click on the widget: " + key);
            } else {
                view.performClick();
            }
        } else {
            System.out.println("!! no widget on the home screen, or unknown step: widget " + what);
        }
    }

    /** The home screen holding the widget's views as they were last updated. */
    private View showWidget() {
        View views = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
        if (views != null && views.getParent() != homeScreen) {
            homeScreen.removeAllViews();
            if (views.getParent() instanceof ViewGroup) {
                ((ViewGroup) views.getParent()).removeView(views);
            }
            homeScreen.addView(views);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return homeScreen;
    }

    /** The services the app started, run as Android runs them: created once, then each start command, destroyed when they stop. */
    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException | NullPointerException e) {
                System.out.println("-- service left to another app: " + start);
                continue;
            }
            Intent intent = start;
            Class<? extends Service> kind = type;
            services.computeIfAbsent(kind, t -> Robolectric.buildService(kind, intent).create()).withIntent(intent).startCommand(0, ++starts);
        }
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
            }
            return stopped;
        });
    }

    // ── The phone: runs the main thread, starts and finishes Activities ─────

    /** Runs the app for about ms of its time, starting what it starts and ending what finishes. */
    private void settle(long ms) throws RuntimeException {
        for (long t = 0; t < ms; t += 100) {
            // A page the step finished gives way to the one under it before any answer comes back.
            startNext();
            endFinished();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startNext();
            endFinished();
            runServices();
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
            if (REQUEST_PERMISSIONS.equals(intent.getAction()) && !stack.isEmpty()) {
                // Android's prompt covers the Activity that asked until the user answers.
                asking = stack.get(stack.size() - 1);
                askCode = next.requestCode;
                asked = intent.getStringArrayExtra(PERMISSION_NAMES);
                asking.controller.pause();
                continue;
            }
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && !stack.isEmpty()) {
                // The phone's settings page for drawing over other apps, answered as the prompt is.
                asking = stack.get(stack.size() - 1);
                askCode = next.requestCode;
                overlayPage = intent;
                asking.controller.pause();
                continue;
            }
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && !stack.isEmpty()) {
                takePicture(stack.get(stack.size() - 1), intent);
                continue;
            }
            if (intent.getComponent() == null) {
                System.out.println("-- left to another app: " + intent);
                continue;
            }
            if (WeChatApp.opens(intent)) {
                // The WeChat app (its stand-in) answers a pay request as WeChat calls the app back.
                Intent back = WeChatApp.answer(intent);
                System.out.println("-- WeChat (stand-in): " + (back != null ? "pay request answered" : "nothing to answer"));
                if (back != null) {
                    RuntimeEnvironment.getApplication().startActivity(back);
                }
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println("!! no such Activity: " + intent.getComponent().getClassName());
                continue;
            }
            if (bringToFront(type, intent)) {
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

    /**
     * The phone's camera app (a plain stand-in): over the page that asked, it takes a picture of one
     * colour, writes it as a JPEG where EXTRA_OUTPUT points and answers RESULT_OK.
     */
    private void takePicture(Screen caller, Intent capture) {
        caller.controller.pause().stop();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(70, 130, 180));
        boolean taken = false;
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            taken = picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            System.out.println("!! the camera app can't write to " + output + ": " + e);
        }
        System.out.println("-- camera app (stand-in): " + (taken ? "picture taken to " + output : "no picture"));
        caller.controller.restart();
        shadowOf(caller.activity()).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        caller.controller.resume();
    }

    /**
     * As Android does for a singleTask Activity, or an intent with FLAG_ACTIVITY_CLEAR_TOP and
     * FLAG_ACTIVITY_SINGLE_TOP: the open instance of type is brought to the front, the screens above
     * it finished, and it gets the intent in onNewIntent. Says whether it did.
     */
    private boolean bringToFront(Class<? extends Activity> type, Intent intent) {
        int flags = intent.getFlags();
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            clearTop |= RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        int at = stack.size() - 1;
        while (at >= 0 && (stack.get(at).activity().getClass() != type || stack.get(at).activity().isFinishing())) {
            at--;
        }
        if (!clearTop || at < 0) {
            return false;
        }
        for (int i = stack.size() - 1; i > at; i--) {
            stack.get(i).activity().finish();
        }
        endFinished();
        Screen screen = stack.get(at);
        screen.controller.pause().newIntent(intent).resume();
        return true;
    }

    /** The user swipes the app away: each page, top first, and each service of the app ends. */
    void close() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause(); // the top page is the one that runs
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.remove(i).controller.stop().destroy();
        }
        services.values().forEach(ServiceController::destroy);
        services.clear();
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

    private Dialog topDialog() {
        List<Dialog> shown = shownDialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The shown dialogs of the page on top, first shown first: those of the pages under it are under its window. */
    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // A dialog is listed once for each show() (a DialogFragment whose onCreateDialog shows its
        // AlertDialog shows it again at onStart): it is one window on the screen.
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            Activity page = dialog.getOwnerActivity();
            for (Context context = dialog.getContext(); page == null && context instanceof ContextWrapper;
                    context = ((ContextWrapper) context).getBaseContext()) {
                page = context instanceof Activity ? (Activity) context : null;
            }
            Activity owner = page;
            boolean open = owner == null || owner == top();
            if (dialog.isShowing() && open) {
                shown.add(dialog);
            }
        }
        return shown;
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
        if (asking != null && overlayPage != null) {
            System.out.println("Settings page, draw over other apps (allow / deny): " + asking.activity().getPackageName());
        } else if (asking != null) {
            System.out.println("Permission prompt (allow / deny): " + String.join(", ", asked));
        }
        for (PairingDevice device : devices.values()) {
            // A frame's pictures: those the server holds for it, and how often the app told it of new ones.
            SmartFrameRoutes.Frame album = device.frame() != null ? SmartFrameRoutes.of(VendorApiServer.shared().store).get(device.deviceId) : null;
            int pictures = album != null ? album.album.size() : 0;
            System.out.println("device " + device.type + ": " + device.state() + (pictures > 0 ? "; pictures for it on the server: "
                    + pictures + ", told of new ones " + device.frame().imageUpdates + " times" : ""));
        }
        for (Dialog dialog : shownDialogs()) {
            System.out.println("Dialog " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
        for (View popup : popups()) {
            System.out.println("Pop-up window");
            print(popup, "  ");
        }
        printOtherWindows();
    }

    /** The pop-up windows (menus, drop-downs) shown over the page on top. */
    private List<View> popups() {
        List<View> shown = new ArrayList<>();
        Activity top = top();
        for (View window : top == null ? List.<View>of() : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewGroup.LayoutParams params = window.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams && window.isShown()
                    && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && ((WindowManager.LayoutParams) params).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && ((WindowManager.LayoutParams) params).token == top.getWindow().getDecorView().getWindowToken()) {
                shown.add(window);
            }
        }
        return shown;
    }

    /** The home screen's widget, and the windows the app added over other apps (a float window). */
    private void printOtherWindows() {
        if (widgetId != 0) {
            System.out.println("Widget on the home screen (widget click TEXT-OR-ID)");
            print(showWidget(), "  ");
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewGroup.LayoutParams params = window.getLayoutParams();
            if (window != homeScreen && params instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                    && ((WindowManager.LayoutParams) params).type != WindowManager.LayoutParams.TYPE_TOAST) {
                System.out.println("Window over other apps " + window.getClass().getSimpleName());
                print(window, "  ");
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
        List<?> items = wheelItems(view);
        if (items != null) {
            int at = ((WheelView) view).getSelectedIndex();
            System.out.println(indent + "WheelView" + (id != null ? " #" + id : "") + " \""
                    + (at < items.size() ? items.get(at) : "") + "\" (pick ID VALUE)");
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            if (view instanceof EditText && text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
        }
        boolean worth = view instanceof TextView && (view instanceof EditText || ((TextView) view).length() > 0
                || id != null) || id != null && (view.isClickable() || view instanceof ImageView);
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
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

    // ── Can a finger reach it ────────────────────────────────────────────────

    /** Notes each control of the top page or dialog that a finger can't reach after step. */
    private void checkControls(String step) {
        Dialog dialog = topDialog();
        List<View> shown = new ArrayList<>();
        if (dialog != null || top() != null) {
            collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), shown);
        }
        for (View view : shown) {
            String fault = idName(view) != null && view.isClickable() ? unreachable(view, false) : null;
            // A control that a list or page can scroll to is reached by scrolling first.
            if (fault != null && !fault.equals("0 px") && !insideScroller(view)) {
                System.out.println("!! " + idName(view) + ": " + fault);
                unreachable.add(top().getClass().getSimpleName() + (dialog != null ? "'s dialog" : "") + ": " + idName(view) + ": " + fault);
            }
        }
    }

    private static boolean insideScroller(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (((View) parent).canScrollVertically(1) || ((View) parent).canScrollVertically(-1)
                    || ((View) parent).canScrollHorizontally(1) || ((View) parent).canScrollHorizontally(-1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What keeps a finger from view: it shows something yet has no size, lies off the screen (scrolled
     * into it first when scroll), or a touch at its centre goes to another view; null: nothing.
     */
    private static String unreachable(View view, boolean scroll) {
        boolean empty = view instanceof TextView ? ((TextView) view).length() == 0 && !(view instanceof EditText)
                : view instanceof ImageView ? ((ImageView) view).getDrawable() == null
                : view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return empty && !scroll ? null : "0 px";
        }
        if (scroll) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        android.graphics.Rect seen = new android.graphics.Rect();
        android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
        if (!view.getGlobalVisibleRect(seen) || !seen.contains(x, y) || x >= screen.widthPixels || y >= screen.heightPixels) {
            return "off the screen";
        }
        view.getLocationInWindow(at);
        View taker = touched(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        boolean listRow = view.getParent() instanceof AdapterView && taker == view.getParent();
        return taker == view || listRow ? null : "a touch goes to " + (taker == null ? "nothing"
                : taker.getClass().getSimpleName() + (idName(taker) != null ? " #" + idName(taker) : ""));
    }

    /** The view that takes a touch at (x, y) of view, as Android hands it on: the top child there that takes it, else view if it is clickable. */
    private static View touched(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float childY = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                View taker = child.getVisibility() == View.VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight() ? touched(child, childX, childY) : null;
                if (taker != null) {
                    return taker;
                }
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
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
