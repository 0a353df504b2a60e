/*
 * Wraps Activity launches for the app: plain starts go to ActivityUtils, result-aware starts go
 * through a BaseMagicBoxActivity, and system screens are reached by building an Intent and passing
 * it to startIntent. The Bluetooth flow runs from requestBluetoothConnectPermission, which decides
 * between sending the enable request at once or requesting BLUETOOTH_CONNECT first and continuing
 * in onBluetoothPermissionResult.
 */
package com.bridarex.magicbox.utils

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.IntentUtils
import com.bridarex.magicbox.app.BaseMagicBoxActivity

object IntentHelper {

    // Start activity with Bundle data
    @JvmStatic
    fun startActivityWithExtras(bundle: Bundle, destinationClass: Class<out Activity>) {
        ActivityUtils.startActivity(bundle, destinationClass)
    }

    // Start activity without data
    @JvmStatic
    fun startActivityByClass(destinationClass: Class<out Activity>) {
        ActivityUtils.startActivity(destinationClass)
    }


    /**
     * 使用类引用跳转，支持 ActivityResult 回调
     */
    @JvmStatic
    fun startActivityForResult(
        bundle: Bundle,
        destinationClass: Class<out Activity>,
        baseMagicBoxActivity: BaseMagicBoxActivity?,
        listener: BaseMagicBoxActivity.ActivityResultListener?
    ) {
        // When baseMagicBoxActivity is null nothing is launched and the listener is never called.
        baseMagicBoxActivity?.apply {
            val intent = Intent()
            intent.putExtras(bundle)
            // The explicit component uses the host activity as the package context, so the Intent
            // targets destinationClass inside this app.
            intent.component = ComponentName(this, destinationClass)
            launchActivityForResult(intent, listener, null)
        }
    }


    // Start activity with Intent
    @JvmStatic
    fun startIntent(intent: Intent) {
        ActivityUtils.startActivity(intent)
    }

    @JvmStatic
    fun openAppSettings() {
        // Opens the app-details settings screen for this app's own package name.
        val intent = IntentUtils.getLaunchAppDetailsSettingsIntent(Utils.getApp().packageName)
        startIntent(intent)
    }


    fun enableBluetooth() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startIntent(intent)
    }

    @JvmStatic
    fun openLocationSettings() {
        startIntent(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JvmStatic
    fun requestBluetoothConnectPermission(context: FragmentActivity) {
        // From Android 12 (S) the enable request needs the runtime BLUETOOTH_CONNECT permission;
        // on older versions the request is sent directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // If the permission is already held the enable request goes out now; otherwise the
            // result of the permission prompt arrives in onBluetoothPermissionResult.
            if (app.permission.PermissionHelper.hasAllPermissions(context, mutableListOf(Manifest.permission.BLUETOOTH_CONNECT)))
                enableBluetooth()
            else
                app.permission.PermissionHelper.requestPermissionList(context, mutableListOf(Manifest.permission.BLUETOOTH_CONNECT)) { isGranted -> onBluetoothPermissionResult(isGranted) }
        } else enableBluetooth()
    }

    @JvmStatic
    fun onBluetoothPermissionResult(isGranted: Boolean) {
        // A denial ends the flow here with no retry and no message.
        if (isGranted) {
            enableBluetooth()
        }
    }

}
