/*
 * Part of the paired device stand-in (PairingDevice; a device is not rebuilt): what a bound camera
 * reports when it detects something, made at that moment and uploaded as a camera uploads it: its
 * picture of the moment to OSS (a picture of its video's size in one plain colour: a renderer is
 * not rebuilt), and the report to the vendor API's routes that keep them. The kinds:
 * - cry: a BabyCrying event (its picture; its SD card keeps the clip from that second) and a cry in
 *   the sleep report;
 * - fence: an OutOfFence event;
 * - move: a movement in the sleep report;
 * - asleep: the baby falls asleep (the camera notes when); awake: a BabyAwaken event and the sleep,
 *   from falling asleep until now, in the sleep report;
 * - smile: a wonderful moment: its picture and, from a Tencent camera, its clip of the next seconds.
 */
package pairing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tencent.xnet.XP2PCamera;
import com.tutk.IOTC.StandInDevice;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import vendorapi.CameraEventRoutes;
import vendorapi.CloudRoutes;
import vendorapi.OssObjects;
import vendorapi.SleepRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

public final class CameraReports {
    private static final int CLIP_SECONDS = 5;
    /** When each camera (by device id) saw the baby fall asleep. */
    private static final Map<String, String> ASLEEP_SINCE = new HashMap<>();

    private CameraReports() {
    }

    /** Reports what the camera detected now; says what it did, or null for a kind it doesn't know. */
    public static String report(String kind, String deviceId, String userId, XP2PCamera tencent, StandInDevice tutk) {
        long seconds = System.currentTimeMillis() / 1000;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000));
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            switch (kind) {
                case "cry":
                    event(store, deviceId, "BabyCrying", "crying", seconds, time, tencent, tutk);
                    SleepRoutes.of(store).moments.add(new SleepRoutes.Moment(deviceId, time, true));
                    return "reported a cry at " + time;
                case "fence":
                    event(store, deviceId, "OutOfFence", "fence", seconds, time, tencent, tutk);
                    return "reported the baby out of the fence at " + time;
                case "move":
                    SleepRoutes.of(store).moments.add(new SleepRoutes.Moment(deviceId, time, false));
                    return "reported a movement at " + time;
                case "asleep":
                    ASLEEP_SINCE.put(deviceId, time);
                    return "saw the baby fall asleep at " + time;
                case "awake": {
                    event(store, deviceId, "BabyAwaken", "awaken", seconds, time, tencent, tutk);
                    String since = ASLEEP_SINCE.remove(deviceId);
                    if (since != null) SleepRoutes.of(store).sleeps.add(new SleepRoutes.Stretch(deviceId, since, time, 0));
                    return "reported the baby awake at " + time + (since == null ? "" : ", asleep since " + since);
                }
                case "smile": {
                    String name = "moments/" + deviceId + "/" + seconds + "_smile";
                    VendorApiServer.shared().oss.put(OssObjects.BUCKET, name + ".jpg", picture());
                    String video = "";
                    if (tencent != null) {
                        video = name + ".mp4";
                        VendorApiServer.shared().oss.put(OssObjects.BUCKET, video, tencent.clip(CLIP_SECONDS));
                    }
                    CloudRoutes.of(store).moments.add(new CloudRoutes.Moment(deviceId + "-" + seconds, deviceId, userId,
                            name + ".jpg", video, name + ".jpg", "", time));
                    return "uploaded a wonderful moment at " + time;
                }
                default:
                    return null;
            }
        }
    }

    /** The event's row, its picture (the row's name plus ".jpg") and its clip on the camera's card. */
    private static void event(Store store, String deviceId, String type, String word, long seconds, String time,
                              XP2PCamera tencent, StandInDevice tutk) {
        String name = "events/" + deviceId + "/" + seconds + "_" + word;
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, name + ".jpg", picture());
        if (tencent != null) tencent.detect(type, seconds);
        if (tutk != null) tutk.detect(type, seconds);
        CameraEventRoutes.of(store).add(new CameraEventRoutes.Event(deviceId + "-" + seconds + "-" + word, deviceId, type, name, time));
    }

    /** The camera's picture of the moment: JPEG, 1280 x 720. */
    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
