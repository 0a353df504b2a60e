/*
 * Three static helpers: whether the app's notifications are enabled, a new PermissionX
 * PermissionMediator for an activity, and whether one runtime permission is granted.
 */
package permission.check;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.permissionx.guolindev.PermissionMediator;

public class PermissionUtils {
    public static boolean isNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static PermissionMediator getPermissionRequester(FragmentActivity fragmentActivity) {
        return new PermissionMediator(fragmentActivity);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED yields true; a denied permission returns false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
