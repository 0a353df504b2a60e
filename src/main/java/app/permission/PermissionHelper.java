/*
 * Checks and requests Android runtime permissions for camera, microphone, location, storage and
 * Bluetooth scanning, and reports the outcome to the caller as a single boolean through
 * ResultCallback. The named and list requests first answer true when everything is already held;
 * otherwise a PermissionUtils requester chain shows a PermissionDialog as the rationale before the
 * system prompt, and a settings dialog when access must be granted by hand. The static
 * dialogShowing flag is shared by requestPermissions, the settings dialog buttons and a lifecycle
 * observer, and keeps a second rationale dialog from opening while one is up.
 */
package app.permission;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;

import androidx.fragment.app.FragmentActivity;

import com.bridarex.baselib.R;
import com.bridarex.baselib.dialog.CommonDialog;

import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import listener.DialogActionListener;
import permission.check.PermissionUtils;

public class PermissionHelper {

    /**
     * Process-wide, not per activity. While true, requestPermissions returns early without calling
     * its callback at all, so that caller gets no answer.
     */
    public static boolean dialogShowing;

    public interface ResultCallback {
        void onResult(boolean allGranted);
    }

    public static boolean hasCameraPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.CAMERA);
    }

    public static void requestCamera(FragmentActivity activity, ResultCallback callback) {
        // When the permission is already granted, the answer is given synchronously before
        // returning; otherwise it arrives later from the requester.
        if (hasCameraPermission(activity)) {
            callback.onResult(true);
            return;
        }
        // Density 0 makes getDrawableForDensity use the current configuration density; the icon,
        // title and explanation feed the rationale and settings dialogs.
        requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_camera),
                activity.getResources().getString(R.string.permission_camera_explain),
                activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_camera
                        , 0, null), Manifest.permission.CAMERA);
    }

    public static boolean hasMicrophonePermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestMicrophone(FragmentActivity activity, ResultCallback callback) {
        if (hasMicrophonePermission(activity)) {
            callback.onResult(true);
            return;
        }
        requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_micro),
                activity.getResources().getString(R.string.permission_micro_explain),
                activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_micro
                        , 0, null), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Both coarse and fine location must be granted; coarse alone counts as missing, and
     * requestLocation then asks for both.
     */
    public static boolean hasLocationPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocation(FragmentActivity activity, ResultCallback callback) {
        if (hasLocationPermission(activity)) {
            callback.onResult(true);
            return;
        }
        requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_location),
                activity.getResources().getString(R.string.permission_location_explain),
                activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_location
                        , 0, null), Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasAllPermissions(Context context, List<String> permissions) {
        // A null or empty list counts as fully granted, so a list request with nothing to ask
        // reports true.
        if (permissions == null || permissions.isEmpty()) {
            return true;
        }
        int count = 0;
        // Counts granted entries and compares the count with the list size, e.g. three permissions
        // with two granted gives 2 != 3, so false; a duplicate entry is checked and counted each
        // time.
        for (int i = 0; i < permissions.size(); i++) {
            if (PermissionUtils.hasPermission(context, permissions.get(i))) {
                count++;
            }
        }
        return count == permissions.size();
    }

    public static void requestBluetoothScan(FragmentActivity activity, ResultCallback callback) {
        // No pre-check here, because requestPermissionListWithRationale makes the
        // hasAllPermissions check itself.
        requestPermissionListWithRationale(activity, activity.getResources().getString(R.string.permission_bluetooth_scan),
                activity.getResources().getString(R.string.permission_bluetooth_scan_explain),
                activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_bluetooth
                        , 0, null), BluetoothPermissions.getPermissions(), callback);
    }


    public static boolean hasStoragePermission(Context context) {
        // API 34 and later accept either full image and video access or the partial user-selected
        // access; API 33 needs both media permissions; older releases need read and write external
        // storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return (PermissionUtils.hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    && PermissionUtils.hasPermission(context, Manifest.permission.READ_MEDIA_VIDEO))
                    || PermissionUtils.hasPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            return PermissionUtils.hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    && PermissionUtils.hasPermission(context, Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            return PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public static void requestStorage(FragmentActivity activity, ResultCallback callback) {
        if (hasStoragePermission(activity)) {
            callback.onResult(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The partial-access permission is requested alongside the two media permissions, to
            // match the either-or check in hasStoragePermission.
            requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_storage),
                    activity.getResources().getString(R.string.permission_storage_explain),
                    activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_storage
                            , 0, null), Manifest.permission.READ_MEDIA_IMAGES
                    , Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    , Manifest.permission.READ_MEDIA_VIDEO);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_storage),
                    activity.getResources().getString(R.string.permission_storage_explain),
                    activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_storage
                            , 0, null), Manifest.permission.READ_MEDIA_IMAGES
                    , Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            requestPermissions(activity, callback, activity.getResources().getString(R.string.permission_storage),
                    activity.getResources().getString(R.string.permission_storage_explain),
                    activity.getResources().getDrawableForDensity(R.drawable.permissionx_ic_storage
                            , 0, null), Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Unlike requestPermissions, this path has no shouldShowRationale check and ignores
     * dialogShowing, and it shows the rationale only when beforeRequest is true, that is, before
     * the system prompt.
     */
    public static void requestPermissionListWithRationale(FragmentActivity activity, String title, String content
            , Drawable icon, List<String> permissions, ResultCallback callback) {
        if (hasAllPermissions(activity, permissions)) {
            callback.onResult(true);
            return;
        }
        PermissionUtils.getPermissionRequester(activity)
                .permissions(permissions)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                    if (beforeRequest) {
                        // A new PermissionDialog is built for each rationale and lists only the
                        // permissions that are still denied.
                        PermissionDialog dialog = new PermissionDialog(activity, R.style.BaseDialogFullStyle);
                        dialog.setContent(content).setPermissions(deniedList).setTitle(title).setIcon(icon);
                        scope.showRequestReasonDialog(dialog);
                    }
                })
                .onForwardToSettings((scope, deniedList) -> {
                    // When the requester forwards to settings, the explanation text is reused as
                    // the settings dialog message.
                    PermissionHelper.showSettingsDialog(activity, content);
                })
                .request((allGranted, grantedList, deniedList) -> {
                    String grantedLog = "grantedList = " + grantedList;
                    String deniedLog = "deniedList = " + deniedList;
                    // Only allGranted reaches the caller; which permissions were granted or denied
                    // is not passed on.
                    callback.onResult(allGranted);
                });
    }

    public static void requestPermissions(FragmentActivity activity, ResultCallback callback, String title, String content
            , Drawable icon, String... permissions) {
        // If shouldShowRationale is true for any permission, only the settings dialog is shown,
        // and the callback is answered with false on this path.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                PermissionHelper.showSettingsDialog(activity, content);
                // The callback fires before the user touches the settings dialog, so access
                // granted there is not reported back, and a new request is needed to see it.
                callback.onResult(false);
                return;
            }
        }
        // The rationale dialog of another request is still up, so this request is dropped.
        if (dialogShowing) {
            return;
        }
        // Clears the flag if the activity is destroyed before a result arrives, so requests from a
        // later activity are not blocked.
        DefaultLifecycleObserver resetOnDestroy = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                PermissionHelper.dialogShowing = false;
            }
        };
        PermissionUtils.getPermissionRequester(activity)
                .permissions(permissions)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> {
                    // Set before the dialog is handed to scope, and cleared in the result handler,
                    // by the settings dialog buttons, or when the activity is destroyed.
                    PermissionHelper.dialogShowing = true;
                    activity.getLifecycle().addObserver(resetOnDestroy);
                    PermissionDialog dialog = new PermissionDialog(activity, R.style.BaseDialogFullStyle);
                    dialog.setContent(content).setPermissions(deniedList).setTitle(title).setIcon(icon);
                    scope.showRequestReasonDialog(dialog);
                })
                .onForwardToSettings((scope, deniedList) -> {
                    PermissionHelper.showSettingsDialog(activity, content);
                })
                .request((allGranted, grantedList, deniedList) -> {
                    // Cleared before the caller runs, so the callback can start another request.
                    PermissionHelper.dialogShowing = false;
                    // Removed once the result arrives, so observers do not pile up on the activity
                    // across requests.
                    activity.getLifecycle().removeObserver(resetOnDestroy);
                    callback.onResult(allGranted);
                });
    }

    public static void requestPermissionList(FragmentActivity activity, List<String> permissions, ResultCallback callback) {
        // Plain request with no rationale or settings dialog, and dialogShowing is left untouched.
        if (hasAllPermissions(activity, permissions)) {
            callback.onResult(true);
            return;
        }
        PermissionUtils.getPermissionRequester(activity)
                .permissions(permissions)
                .request((allGranted, grantedList, deniedList) -> {
                    String grantedLog = "grantedList = " + grantedList;
                    String deniedLog = "deniedList = " + deniedList;
                    callback.onResult(allGranted);
                });
    }

    public static void showSettingsDialog(FragmentActivity activity, String msg) {
        // Both buttons clear dialogShowing and dismiss the dialog; only confirm goes on to the app
        // details screen. The message is the caller's explanation text.
        CommonDialog.getOrCreate(activity).setDialogGravity(Gravity.CENTER).setContent(msg).setButtonsVisible(true, true)
                .setCancelText(activity.getResources().getString(R.string.Cancel))
                .setConfirmText(activity.getResources().getString(R.string.permission_go_open)).setListener(new DialogActionListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        setDialogShowing(false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        setDialogShowing(false);
                        dialog.dismiss();
                        openAppSettings(activity);
                    }
                }).show();
    }

    /**
     * 使Dialog显示状态
     *
     * @param showing dialog是否显示
     */
    public static void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    /**
     * 跳转应用设置
     */
    public static void openAppSettings(Context context) {
        // Targets this app's details page through a package URI. There is no NEW_TASK flag, so a
        // non-activity context makes startActivity fail, and the catch absorbs any such exception.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            String exceptionTag = "跳转到应用设置页面设置权限出现了异常[" + e.getMessage() + "]";
        }
    }

    /**
     * 跳转应用设置
     */
    public static void openAppSettingsNewTask(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets a non-activity context, such as the application context, start the screen;
        // unlike openAppSettings, failures are not caught and reach the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void openBluetoothSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // As in openAppSettingsNewTask, exceptions from startActivity are not caught.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openLocationSettings(Context context) {
        // Same pattern for the location settings screen: a new task, and no exception handling.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
