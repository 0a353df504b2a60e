package permission.check;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import x.m_2;

public class PermissionUtils {
    public static boolean isNotificationsEnabled(Context context) {
        return m_2.b(context).a();
    }

    public static PermissionRequester getPermissionRequester(FragmentActivity fragmentActivity) {
        // Each call builds a new requester bound to the given activity.
        return new PermissionRequester(fragmentActivity);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only a result of 0 counts as having the permission.
        return z.a_2.a(context, permission) == 0;
    }
}
