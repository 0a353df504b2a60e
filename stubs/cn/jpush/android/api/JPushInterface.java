// Stand-in for the JPush SDK (cn.jpush.android), which no registry serves (a push service).
// init() registers this install: it gets a registration id, kept in SharedPreferences, that
// getRegistrationID() reports. Nothing is pushed on its own; a push comes in as a broadcast to the
// app's JPushMessageReceiver with the ACTION_ and EXTRA_ names below, which the push service's side
// (notify, called by the vendor API stand-in) sends to the install it is for.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "cn.jpush.android";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_BADGE = "badge_number";
    /** The action the app's push receiver is declared for in its manifest. */
    private static final String RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    /** This phone's install, once init() has registered it. */
    private static Context installed;
    /** The stand-in writes no log either way. */
    public static void setDebugMode(boolean enable) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registers this install once: a random registration id of 19 hex digits. */
    public static void init(Context context) {
        installed = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REGISTRATION_ID, "").isEmpty()) {
            StringBuilder id = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 19; i++) id.append(Character.forDigit(random.nextInt(16), 16));
            prefs.edit().putString(KEY_REGISTRATION_ID, id.toString()).apply();
        }
    }

    /** Empty until init() has registered the install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setBadgeNumber(Context context, int num) {
        prefs(context).edit().putInt(KEY_BADGE, num).apply();
    }

    /**
     * The push service's side: a notification for the install registrationId (the id the app gave
     * its server) reaches this phone's push receiver as a broadcast; one for another install does not.
     */
    public static void notify(String registrationId, String title, String alert, String extras) {
        Context context = installed;
        if (context == null || registrationId == null || !registrationId.equals(getRegistrationID(context))) {
            return;
        }
        Intent filter = new Intent(RECEIVER_MESSAGE).setPackage(context.getPackageName());
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(filter, 0)) {
            Intent push = new Intent(ACTION_NOTIFICATION_RECEIVED)
                    .setClassName(context.getPackageName(), receiver.activityInfo.name)
                    .putExtra(EXTRA_MSG_ID, String.valueOf(System.currentTimeMillis()))
                    .putExtra(EXTRA_NOTIFICATION_TITLE, title)
                    .putExtra(EXTRA_ALERT, alert)
                    .putExtra(EXTRA_EXTRA, extras);
            new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(push));
        }
    }
}
